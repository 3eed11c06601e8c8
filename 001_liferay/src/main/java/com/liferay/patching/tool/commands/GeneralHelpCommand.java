/*
 * Prints the context's general help text. A missing help text is logged as an error, and execute
 * still returns normally.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.HelpOutputNotFound;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeneralHelpCommand extends BaseCommand {

  public void execute() {
    try {
      System.out.println(ctx.getGeneralHelpOutput());
    } catch (HelpOutputNotFound honf) {
      _log.error("No general help file found");
    }
  }

  private static Logger _log = LogManager.getLogger(
    GeneralHelpCommand.class);
}
