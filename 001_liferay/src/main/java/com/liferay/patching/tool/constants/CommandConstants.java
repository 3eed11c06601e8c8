/*
 * Names each command as a lowercase string constant, with multi-word names joined by hyphens, as
 * in auto-discovery and server-status. Because the class is abstract it cannot be instantiated
 * directly, so its members are read statically.
 */
package com.liferay.patching.tool.constants;

public abstract class CommandConstants {

    public static final String APPLY = "apply";

    public static final String AUTO_DISCOVERY = "auto-discovery";

    public static final String FIXED_ISSUES = "fixed-issues";

    public static final String HELP = "help";

    public static final String INDEX_INFO = "index-info";

    public static final String INFO = "info";

    public static final String INSTALL = "install";

    public static final String MODULES_INFO = "modules-info";

    public static final String REVERT = "revert";

    public static final String SERVER_STATUS = "server-status";

    public static final String SETUP = "setup";

    public static final String SUPPORT_INFO = "support-info";

    public static final String VERSION = "version";

}
