package com.liferay.tools.patching.config;

/**
 * This exception is thrown when the Patching Tool's profile is not loaded.
 */
public final class ProfileException extends PatchingException {}
