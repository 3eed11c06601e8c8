/*
 * Runs the shared revert flow: it verifies the product, checks the patching tool version, then
 * calls the subclass's doRevert, inside a temp backup when the context enables one. Failures reach
 * the caller as CommandException, and metadata problems are first logged at debug level with the
 * listed files.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.patching.RevertException;
import com.liferay.patching.tool.error.product.InvalidMetaDataException;
import com.liferay.patching.tool.error.product.MissingMetaDataException;
import com.liferay.patching.tool.service.ProductVerifierService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.service.TempBackupService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseRevertCommand extends BaseCommand {
    public void execute() {
        try {
            _verifyProduct();

            validatePatchingTool();

            _execute();
        } catch (InvalidMetaDataException imde) {
            _log.debug("Cannot proceed with the revert - the following files are " +
                    "present: " + imde.getMessage());

            throw new CommandException(imde);
        } catch (MissingMetaDataException mmde) {
            _log.debug("Cannot proceed with the revert - the following files are " +
                    "missing: " + mmde.getMessage());

            throw new CommandException(mmde);
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    private void _execute() throws Exception {
        // Any exception from doRevert restores the backup, deletes it and throws a
        // RevertExceptionWithTempBackup built without the original exception; execute then wraps
        // that in CommandException.
        if (ctx.tempBackupEnabled()) {
            _tempBackupService.createTempBackup(ctx);

            try {
                doRevert();
            } catch (Exception e) {
                _log.debug(e);

                _log.error("Reverting patches failed! Restoring the bundle from the temp backup...");

                _tempBackupService.revertToTempBackup(ctx);

                _tempBackupService.deleteTempBackup();

                throw new RevertException.RevertExceptionWithTempBackup();
            }
        } else {
            // Without a backup, an exception from doRevert goes straight to the general catch in
            // execute.
            doRevert();
        }
    }

    protected abstract void doRevert() throws Exception;

    private void _verifyProduct() {
        productVerifierService.verifyProduct(ctx);
    }

    /**
     * This field is protected so subclasses can look up installed hotfixes, and it is read from
     * ServiceRegistry at construction time.
     */
    protected ProductVerifierService productVerifierService =
            ServiceRegistry.getProductVerifierService();
    private static Logger _log = LogManager.getLogger(BaseRevertCommand.class);

    private final TempBackupService _tempBackupService = ServiceRegistry.getTempBackupService();
}
