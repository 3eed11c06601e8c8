/*
 * Prints the help text the context holds for one named command. If the context throws
 * HelpOutputNotFound, an error naming the command is logged and execute returns normally instead
 * of failing.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.HelpOutputNotFound;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcreteHelpCommand extends BaseCommand {

  public ConcreteHelpCommand(String helpForCommand) {
    _helpForCommand = helpForCommand;
  }

  public void execute() {
    try {
      System.out.println(ctx.getConcreteHelpOutput(_helpForCommand));
    } catch (HelpOutputNotFound honf) {
      _log.error("No help file found for " + _helpForCommand);
    }
  }

  private static Logger _log = LogManager.getLogger(ConcreteHelpCommand.class);
  private String _helpForCommand;
}
