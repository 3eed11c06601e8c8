/*
 * Stores the Context that subclasses read and checks the patching tool version against it;
 * setContext must run before execute, because ctx starts out null.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.service.ServiceRegistry;

public abstract class BaseCommand implements Command {
  @Override
  public void setContext(Context ctx) {
    this.ctx = ctx;
  }

  protected void validatePatchingTool() {
    ServiceRegistry.getPatchingToolValidatorService().validateCurrentPatchingToolVersion(ctx);
  }

  protected Context ctx = null;
}
