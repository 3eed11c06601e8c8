package com.liferay.tools.patching;

/**
 * Simple exception class to represent nonspecific exceptions raised while using
 * the Patching Tool.
 */
public final class PatchingException extends Exception {

}
