/*
 * Commands take a Context through setContext and then run through execute.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.context.Context;

public interface Command {
  public void execute();

  public void setContext(Context ctx);
}
