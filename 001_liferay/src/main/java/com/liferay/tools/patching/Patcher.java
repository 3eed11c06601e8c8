/*
 * Command-line entry point of the patching tool. It parses the arguments into a Command, loads the
 * configuration for the chosen profile, looks up the action name in a static registry of
 * PatchingAction classes and runs a fresh instance. Each caught exception becomes a logged message
 * and exit code 1. Names missing from the registry trigger module initialization first, which may
 * register more actions through registerAction before the lookup. On every path, open archives are
 * flushed and unmounted before the code is returned, and main passes that code to System.exit.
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

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Patcher {

    /**
     * Registry from action name to action class, filled by the static block and by registerAction;
     * several names may map to one class, as usage and /? do.
     */
    private static final Map<String, Class<? extends PatchingAction>> _ACTIONS =
            new HashMap<String, Class<? extends PatchingAction>>();


    /**
     * Returns the action's own run result when it completes, or 1 when any exception is caught
     * below.
     */
    public static int doPatch(String[] args) {
        Init.init();

        int code = 0;
        Command command = new Command(args);
        try {
            // A NotConfiguredException or ConfigurationException thrown here or later by the
            // action is logged below and gives code 1.
            Configuration.load(command.getProfile());
            // Built-in names skip module initialization; only an unknown name pays for it, which
            // gives modules a chance to register the action before _invoke checks again.
            if (!_ACTIONS.containsKey(command.getAction())) {
                Init.initModules();
            }
            code = _invoke(command);
        } catch (NotConfiguredException nce) {
            _log.error("The patching tool is not configured yet. Please run with the "
                    + " \"usage\" parameter for more information.");
            code = 1;
            // Fall out of the bottom of the try
        } catch (ConfigurationException ce) {
            _log.error("Problem with the configuration: " + ce.getMessage());
            code = 1;
            // Fall out of the bottom of the try
        } catch (ParameterException pe) {
            _log.error("Unknown action or profile: '" + command.getAction()
                    + "'. "
                    + "Please run with 'help' argument for details.");
            code = 1;
        } catch (RequirementsException pe) {
            _log.error("Please download the necessary patch(es).");
            code = 1;
        } catch (Exception e) {
            // Builds "Error: <message> - <cause message>", leaving out the message when it is null
            // and the cause part when there is no cause; e.g. message "bad zip" with cause "EOF"
            // logs "Error: bad zip - EOF". The stack trace goes to the debug log only.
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
            _log.error("Patching tool stopped because of an exception, please see the logs for details.");
            _log.debug(e, e);
            code = 1;
        } finally {
            // Flush and close the opened archives
            try {
                // Runs on success and failure alike, so archive changes are written out and
                // archives released before returning; a failure here is logged but does not change
                // the return code.
                File.update();
                File.umount();
            } catch (ArchiveException ae) {
                _log.error(ae, ae);
            }
        }
        if (code == 0) {
            if (!command.getAction().equals("version") && _log.isDebugEnabled()) {
                _log.debug("The '" + command.getAction() + "' command has"
                        + " been executed successfully.");
            }
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("The '" + command.getAction() + "' command has failed.");
            }
        }
        return code;
    }

    public static void main(String[] args) {
        System.exit(doPatch(args));
    }

    /**
     * Replaces any class already registered under that name.
     */
    public static void registerAction(String name,
            Class<? extends PatchingAction> action) {
        _ACTIONS.put(name, action);
    }

    private static int _invoke(Command command) throws Exception {
        if (!_ACTIONS.containsKey(command.getAction())) {
            throw new ParameterException();
        }

        Class<? extends PatchingAction> patchingActionClass =
                _ACTIONS.get(command.getAction());
        // Each invocation creates a new instance, so every registered class needs an accessible
        // no-argument constructor.
        PatchingAction action = patchingActionClass.newInstance();

        return action.run(command);
    }

    private static Logger _log = Logger.getLogger(Patcher.class);


    static {
        _ACTIONS.put("agent-install", AgentInstallAction.class);
        _ACTIONS.put("auto-discovery", AutoDiscoveryAction.class);
        _ACTIONS.put("diff", DiffAction.class);
        _ACTIONS.put("help", HelpAction.class);
        _ACTIONS.put("index-info", IndexInfoAction.class);
        _ACTIONS.put("info", InfoAction.class);
        _ACTIONS.put("install", InstallAction.class);
        _ACTIONS.put("list-collisions", ListCollisionsAction.class);
        _ACTIONS.put("list-customizations", ListCustomizationsAction.class);
        _ACTIONS.put("list-plugins", ListPluginsAction.class);
        _ACTIONS.put("revert", RevertAction.class);
        _ACTIONS.put("server-status", ServerStatusAction.class);
        _ACTIONS.put("setup", SetupAction.class);
        _ACTIONS.put("store", StoreAction.class);
        _ACTIONS.put("support-info", SupportInfoAction.class);
        _ACTIONS.put("update-plugins", UpdatePluginsAction.class);
        _ACTIONS.put("version", VersionAction.class);


        _ACTIONS.put("usage", HelpAction.class);
        _ACTIONS.put("/?", HelpAction.class);

        File.setDefaultArchiveDetector(ArchiveDetector.DEFAULT);
    }
}
