package com.liferay.tools.patching;

/**
 * Simple exception class to represent an exception raised from a tool computing
 * task in the Patching Tool.
 */
public final class ToolException extends Exception {

}
