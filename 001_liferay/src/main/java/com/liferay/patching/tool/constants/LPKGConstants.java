/*
 * Holds lowercase, hyphenated metadata key names for packages: title, description, version,
 * category, icon URL, bundles, context names and remote app id.
 */
package com.liferay.patching.tool.constants;

public class LPKGConstants {

    public static final String BUNDLES = "bundles";

    public static final String CATEGORY = "category";

    public static final String CONTEXT_NAMES = "context-names";

    public static final String DESCRIPTION = "description";

    public static final String ICON_URL = "icon-url";

    public static final String REMOTE_APP_ID = "remote-app-id";

    public static final String TITLE = "title";

    public static final String VERSION = "version";
}
