package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.util.OutputUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for patch installation.
 *
 */
public class InstallCommand extends BaseInstallCommand {

	private static Logger _log = LogManager.getLogger(InstallCommand.class);

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * Before installing, it is checked whether the given patches would revert
	 * some previous fixes and whether the given patches have all been installed
	 * before. If some patch has not been installed yet, the installation runs.
	 * </p>
	 *
	 * <p>
	 * Printing an appropriate user statement to the standard output is also a part
	 * of the check.
	 * </p>
	 */
	@Override
	public void doExecute() {

		if (!_canInstall(installablePatches, installedPatches, regressions)) {
			return;
		}

		doInstall();
	}

	private boolean _canInstall(Set<Patch> installablePatches, List<String> installedPatches, List<String> regressions) {

		// Regressions are checked before anything else, so any regression stops the install. If
		// the explanation file cannot be printed, this is only logged at debug level.
		if (!regressions.isEmpty()) {
			_log.info("Running install would revert some of the previous fixes");

			_log.info("Installation process is stopped");

			try {
				OutputUtil.println();

				OutputUtil.printFile("output/less-fix.output");
			} catch (IOException ioe) {
				_log.debug(ioe, ioe);
			}

			return false;
		}

		// This sorts the caller's list in place so that the joined list in the message below is in
		// order.
		Collections.sort(installedPatches);

		// Install runs when at least one installable patch id is missing from installedPatches. An
		// empty installable set makes allMatch true, so nothing is installed.
		boolean runInstall = !installablePatches.stream().allMatch(patch -> installedPatches.contains(patch.getId()));

		if (!runInstall) {
			// The "no patches" message appears only when nothing is installed. Otherwise the
			// installed ids are listed.
			if (installedPatches.isEmpty()) {
				_log.info("There are no patches available to install");
			} else {
				String merged = String.join(", ", installedPatches);

				_log.info("The system already has the available patches installed (" + merged + ")");
			}
		}

		return runInstall;
	}
}
