package com.liferay.patching.tool.cli;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.factory.command.AbstractCommandFactory;

import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Starts the command line: [profile] command [params]. Exits with 1 after printing the message of
 * an error, else with 0.
 */
public class PatchingTool {

  public static void main(String[] args) {
    CLICommand cliCommand = new CLICommand(args);

    Context ctx = new Context(cliCommand.getProfile());

    if (ctx.isDebugLoggingEnabled()) {
      Configurator.setRootLevel(Level.DEBUG);
    }

    // The factory swaps "help" in this list for the command word, so the command gets the same
    // list.
    List<String> params = cliCommand.getParams();

    int exitCode = 0;

    try {
      Command command = AbstractCommandFactory.getCommandFactory(
        cliCommand.getCommandName(), params).getCommand(params);

      command.setContext(ctx);

      command.execute();
    } catch (RuntimeException re) {
      Throwable error = re;

      if ((re instanceof CommandException) && (re.getCause() != null)) {
        error = re.getCause();
      }

      _log.error(error.getMessage());
      _log.debug(re, re);

      exitCode = 1;
    }

    System.exit(exitCode);
  }

  private static Logger _log = LogManager.getLogger(PatchingTool.class);

}
