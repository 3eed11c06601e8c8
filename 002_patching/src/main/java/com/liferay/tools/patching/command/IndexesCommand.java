/*
 * Reports the SQL for the indexes that available patches would add. execute loads the patching
 * configuration, reads and validates the patches folder, prints a header resource, then logs the
 * indexes/add.indexes.sql of each qualifying patch.
 */
package com.liferay.tools.patching.command;

import lombok.SneakyThrows;

import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.ProgressPrinter;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class IndexesCommand
    implements Command {

    private static Logger log = Logger.getLogger(IndexesCommand.class);

    public IndexesCommand() {

    }

    /**
     * Lists the add.indexes.sql content of every status-0 patch, the status InfoCommand prints as
     * "Will be installed.", each under a "# <name>:" header. Other patches are skipped, and a
     * single '#' line is logged when no patch has the file. Always returns 0.
     */
    @SneakyThrows
    @Override
    public final int execute(final com.liferay.tools.patching.Command opts) {
        PatchingConfig.ensureLoaded();
        log.debug("Loading product and patch information...");

        final PatchConfig config = PatchUtils.getConfig();
        // Patches come from the configured patches folder and pass through validatePatches before
        // the loop tests their status.
        final FixPack[] patches = PatchResolver.validatePatches(PatchResolver.loadPatchDirectory(PatchingConfig.getPatchesFolderPath(), config));
        ProgressPrinter.printMessage("content/index-info-header.txt");
        // Records whether any patch had the file, so the fallback line is logged only when none
        // did.
        boolean foundAnyAdds = false;
        for (final FixPack patch : patches) {
            if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                // The path is resolved inside each patch; a patch without this file is skipped
                // with nothing logged.
                final TFile file = patch.resolveFile("indexes/add.indexes.sql");
                if (file.exists()) {
                    foundAnyAdds = true;
                    log.info("# " + patch.getName() + ":");
                    final String content = FileUtil.readFileToString(file);
                    log.info(content);
                }
            }
        }
        if (!foundAnyAdds) {
            log.info("# There were no indexes added by the available patches.");
        }
        return 0;
    }
}
