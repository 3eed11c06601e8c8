package com.liferay.tools.patching.command;

/**
 * The base of the commands that change the installation.
 */
public abstract class AbstractCommand implements Command {
}
