/*
 * Returns a new ModulesInfoCommand on every call. The argument list is never read, so options have
 * no effect.
 */
package com.liferay.patching.tool.factory.command.concrete;

import com.liferay.patching.tool.commands.Command;
import com.liferay.patching.tool.commands.ModulesInfoCommand;
import com.liferay.patching.tool.factory.command.CommandFactory;

import java.util.List;

public class ModulesInfoCommandFactory implements CommandFactory {

    @Override
    public Command getCommand(final List<String> args) {
        return new ModulesInfoCommand();
    }

}
