/*
 * Reads an action name from the command-line arguments, looks it up in a shared table of
 * PatchingAction classes, creates and runs that action, and turns every outcome into an exit code
 * of 0 or 1. doPatch runs Init.init and loads the profile's configuration before dispatching
 * through _invoke. Each failure is logged with a message suited to its exception type. The archive
 * file systems are unmounted whatever happens. The static _ACTIONS table is filled by the static
 * block and can be extended through registerAction; both doPatch and _invoke read it.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.actions.AgentInstallAction;
import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.actions.DiffAction;
import com.liferay.tools.patching.actions.HelpAction;
import com.liferay.tools.patching.actions.IndexInfoAction;
import com.liferay.tools.patching.actions.InfoAction;
import com.liferay.tools.patching.actions.InstallAction;
import com.liferay.tools.patching.actions.ListCollisionsAction;
import com.liferay.tools.patching.actions.ListCustomizationsAction;
import com.liferay.tools.patching.actions.ListPluginsAction;
import com.liferay.tools.patching.actions.ModulesInfoAction;
import com.liferay.tools.patching.actions.PatchingAction;
import com.liferay.tools.patching.actions.RevertAction;
import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.actions.SetupAction;
import com.liferay.tools.patching.actions.StoreAction;
import com.liferay.tools.patching.actions.SupportInfoAction;
import com.liferay.tools.patching.actions.UpdatePluginsAction;
import com.liferay.tools.patching.actions.VersionAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.configuration.NotConfiguredException;
import com.liferay.tools.patching.init.Init;

import java.util.HashMap;
import java.util.Map;

import net.java.truevfs.access.TVFS;
import net.java.truevfs.kernel.spec.FsSyncException;

import org.apache.log4j.Logger;

public class Patcher {

	public static int doPatch(String[] args) {

		Init.init();

		int ret = 0;

		Command cmd = new Command(args);

		try {
			// Configuration comes first, so an unconfigured or broken profile stops the run before
			// any action is looked up; each catch below maps such failures to exit code 1.
			Configuration.load(cmd.getProfile());

			// Module initialization runs only for names absent from the table; _invoke looks the
			// name up again afterwards, so it sees any entry added to _ACTIONS in between.
			if (!_ACTIONS.containsKey(cmd.getAction())) {
				Init.initModules();
			}

			ret = _invoke(cmd);
		}
		catch (NotConfiguredException e) {
			_log.error(
				"The patching tool is not configured yet." +
					" Please run with the  \"usage\" parameter for more " +
						"information.");
			ret = 1;
		}
		catch (ConfigurationException e) {
			_log.error("Problem with the configuration: " + e.getMessage());
			ret = 1;
		}
		catch (ParameterException e) {
			_log.error(
				"Unknown action or profile: '" + cmd.getAction() + "'. " +
					"Please run with 'help' argument for details.");
			ret = 1;
		}
		catch (RequirementsException e) {
			_log.error(
				"Please download the necessary patch(es).");
			ret = 1;
		}

		catch (Exception e) {
			// Builds a line such as "Error: bad entry - unexpected EOF" from a message "bad entry"
			// and a cause message "unexpected EOF"; either part is skipped when absent.
			StringBuilder sb = new StringBuilder(6);
			sb.append("Error: ");
			if (e.getMessage() != null) {
				sb.append(e.getMessage());
			}
			if (e.getCause() != null) {
				sb.append(" ");
				sb.append("-");
				sb.append(" ");
				sb.append(e.getCause().getMessage());
			}
			_log.error(sb.toString());
			_log.error(
				"Patching tool stopped because of an exception, please see " +
					"the logs for details."
					);
			// The stack trace goes only to the debug log, so users see the short lines above.
			_log.debug(e, e);
			ret = 1;
		}

		finally {
			try {
				// Sits in finally so that pending TrueVFS archive changes are committed and
				// unmounted after success or failure alike; a sync error here is only logged and
				// does not change ret.
				TVFS.umount();
			}
			catch (FsSyncException e) {
				_log.error(e, e);
			}
		}

		if (ret == 0) {
			// A successful "version" run gets no success line at debug level.
			if (!cmd.getAction().equals("version")
					&& _log.isDebugEnabled()) {
				_log.debug(
					"The '" + cmd.getAction() + "' command has" +
						" been executed successfully.");
			}
		}

		else {
			if (_log.isDebugEnabled()) {
				_log.debug(
					"The '" + cmd.getAction() + "' command has failed.");
			}

		}

		return ret;
	}

	public static void main(String[] args) {

		// The JVM exit status is doPatch's result: 0 on success, 1 on any handled failure.
		System.exit(doPatch(args));

	}

	public static void registerAction(
		String name, Class<? extends PatchingAction> action) {

		// A name already in the table is replaced, so registering "help" again would override
		// HelpAction and its aliases stay unchanged.
		_ACTIONS.put(name, action);
	}

	private static int _invoke(Command cmd) throws Exception {

		if (!_ACTIONS.containsKey(cmd.getAction())) {
			throw new ParameterException();
		}

		Class<? extends PatchingAction> patchingActionClass = _ACTIONS.get(
			cmd.getAction()
			);

		// Each run gets a fresh instance made through the no-argument constructor; instantiation
		// errors reach doPatch's generic catch.
		PatchingAction action = patchingActionClass.newInstance();

		return action.run(cmd);

	}

	/**
	 * Maps each accepted action name to the class that performs it; several names may share one
	 * class.
	 */
	private static final Map<String, Class<? extends PatchingAction>>
					_ACTIONS =
						new HashMap<String, Class<? extends PatchingAction>>();

	private static Logger _log = Logger.getLogger(Patcher.class);

	static {
		_ACTIONS.put("agent-install", AgentInstallAction.class);
		_ACTIONS.put("auto-discovery", AutoDiscoveryAction
			.class);
		_ACTIONS.put("diff", DiffAction.class);
		_ACTIONS.put("help", HelpAction.class);
		_ACTIONS.put("index-info", IndexInfoAction.class);
		_ACTIONS.put("info", InfoAction.class);
		_ACTIONS.put("install", InstallAction.class);
		_ACTIONS.put("list-collisions", ListCollisionsAction
			.class);
		_ACTIONS.put(
				"list-customizations",
				ListCustomizationsAction.class);
		_ACTIONS.put("list-plugins", ListPluginsAction.class);
		_ACTIONS.put("modules-info", ModulesInfoAction.class);
		_ACTIONS.put("revert", RevertAction.class);
		_ACTIONS.put("server-status", ServerStatusAction.class);
		_ACTIONS.put("setup", SetupAction.class);
		_ACTIONS.put("store", StoreAction.class);
		_ACTIONS.put("support-info", SupportInfoAction.class);
		_ACTIONS.put("update-plugins", UpdatePluginsAction
			.class);
		_ACTIONS.put("version", VersionAction.class);

		// "usage" and "/?" are aliases for help.
		_ACTIONS.put("usage", HelpAction.class);
		_ACTIONS.put("/?", HelpAction.class);
	}

}
