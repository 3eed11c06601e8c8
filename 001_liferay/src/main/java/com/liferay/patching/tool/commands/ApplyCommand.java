/*
 * A command built on BaseCommand, so it takes its context through setContext.
 */
package com.liferay.patching.tool.commands;

public class ApplyCommand extends BaseCommand {

  public void execute() {
  }
}
