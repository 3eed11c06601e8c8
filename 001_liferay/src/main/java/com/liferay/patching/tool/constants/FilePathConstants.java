/*
 * Holds relative paths of text files under output, for custom messages and help. The concrete help
 * template carries a {0} placeholder, so substituting a name such as apply yields
 * output/help/help-apply.output.
 */
package com.liferay.patching.tool.constants;

public abstract class FilePathConstants {

	// Custom Messages

	public static final String DOWNGRADE_WARNING_OUTPUT = "output/downgrade-warning.output";

	public static final String INDEX_INFO_HEADER_OUTPUT = "output/index-info-header.output";

	public static final String LESS_FIX_OUTPUT = "output/less-fix.output";

	public static final String LESS_FIX_INFO_OUTPUT = "output/less-fix-info.output";

	// Help

	public static final String CONCRETE_HELP_OUTPUT_TEMPLATE = "output/help/help-{0}.output";

	public static final String HELP_OUTPUT = "output/help/help-general.output";
}
