/*
 * Checks whether the java.version property of the running JVM begins with "11".
 */
package com.liferay.tools.patching.util;

public class SysUtil {

    public static boolean isJDK11() {
        String versionString = System.getProperty("java.version");

        return versionString.startsWith("11");
    }

}
