/*
 * Hands a path and the command's context to the auto-discovery service, wrapping any failure in
 * CommandException.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.service.AutoDiscoveryService;
import com.liferay.patching.tool.service.ServiceRegistry;

public class AutoDiscoveryCommand extends BaseCommand {

  /**
   * With no path given, discovery starts at "../", which resolves against the working directory.
   */
  public AutoDiscoveryCommand() {
    _path = "../";
  }

  public AutoDiscoveryCommand(String path) {
    _path = path;
  }

  public void execute() {
    AutoDiscoveryService autoDiscoveryService = ServiceRegistry.getAutoDiscoveryService();

    try {
      autoDiscoveryService.doAutoDiscovery(_path, ctx);
    } catch (Exception e) {
      throw new CommandException(e);
    }
  }

  private String _path;
}
