/*
 * Runs the base install flow, then calls doInstall directly.
 */
package com.liferay.patching.tool.commands;

public class ForceInstallCommand extends BaseInstallCommand {
  public void doExecute() {
    doInstall();
  }
}
