/*
 * Runs the shared install flow. execute first computes the patch sets into the protected fields,
 * then verifies the product and the patching tool version, and only then calls the subclass's
 * doExecute, which can read those fields and call doInstall. doInstall installs the installable
 * patches, optionally inside a temp backup that is restored on failure. Every exception leaving
 * these steps reaches the caller as a CommandException, and out-of-date tool and metadata problems
 * are logged first.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.error.patching.InstallException;
import com.liferay.patching.tool.error.product.InvalidMetaDataException;
import com.liferay.patching.tool.error.product.MissingMetaDataException;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.patching.tool.service.PatchService;
import com.liferay.patching.tool.service.PatchingService;
import com.liferay.patching.tool.service.ProductVerifierService;
import com.liferay.patching.tool.service.ServiceRegistry;
import com.liferay.patching.tool.service.TempBackupService;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseInstallCommand extends BaseCommand {

    /**
     * _initCommand fills these on each execute; they are null before that, so subclasses should
     * read them only inside doExecute.
     */
    protected Set<Patch> availablePatches;
    protected Set<Patch> patchList;
    protected List<String> installedPatches;
    protected Set<Patch> installablePatches;
    protected List<String> fixedIssues;
    protected List<String> regressions;

    public void execute() {
        try {
            _initCommand();

            _verifyProduct();

            validatePatchingTool();

            doExecute();
        } catch (PatchingToolIsOutDatedException ptiude) {
            _log.error(ptiude.getMessage());

            throw new CommandException(ptiude);
        } catch (InvalidMetaDataException imde) {
            _log.error(
                    "Cannot proceed with the install - the following files are " +
                            "present: " + imde.getMessage());

            throw new CommandException(imde);
        } catch (MissingMetaDataException mmde) {
            _log.error(
                    "Cannot proceed with the install - the following files are " +
                            "missing: " + mmde.getMessage());

            throw new CommandException(mmde);
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    protected abstract void doExecute();

    protected void doInstall() {
        // With temp backup on, the bundle is copied first. On InstallException the copy is
        // restored and then deleted, and a new InstallExceptionWithTempBackup is thrown without
        // the original exception, which is only logged at debug level.
        if (ctx.tempBackupEnabled()) {
            _tempBackupService.createTempBackup(ctx);

            try {
                patchingService.installPatches(ctx, installablePatches);
            } catch (InstallException ie) {
                _log.debug(ie);

                _log.error("Installing patches failed! Restoring the bundle from the temp backup...");

                _tempBackupService.revertToTempBackup(ctx);

                _tempBackupService.deleteTempBackup();

                throw new InstallException.InstallExceptionWithTempBackup();
            }
        } else {
            try {
                patchingService.installPatches(ctx, installablePatches);
            } catch (InstallException ie) {
                _log.debug(ie);

                throw ie;
            }
        }
    }

    /**
     * Order matters: installable patches need both the patch list and the installed list,
     * regressions need the product's fixed issues and the installable set, and verification covers
     * only the installable patches in the context's patches folder.
     */
    private void _initCommand() throws InvalidPatchChecksumException, InvalidPatchSignatureException {
        LiferayProduct liferayProduct = ctx.getLiferayProduct();

        availablePatches = _provider.getAvailablePatches(ctx);

        patchList = _patchService.getPatchList(availablePatches);

        installedPatches = liferayProduct.getInstalledPatches();

        installablePatches = _patchService.getInstallablePatches(
                patchList, installedPatches);

        fixedIssues = liferayProduct.getFixedIssues();

        regressions = _patchService.getRegressions(
                fixedIssues, installablePatches);

        _provider.verifyPatches(installablePatches, ctx.getPatchesFolder());
    }

    private void _verifyProduct() {
        _productVerifierService.verifyProduct(ctx);
    }

    /**
     * These field initializers read ServiceRegistry when the command is built, so the registry
     * must be ready before construction. This class makes its own PatchProvider rather than using
     * the context's.
     */
    protected final PatchingService patchingService =
            ServiceRegistry.getPatchingService();
    private static Logger _log = LogManager.getLogger(
            BaseInstallCommand.class);
    private PatchService _patchService = ServiceRegistry.getPatchService();
    private ProductVerifierService _productVerifierService =
            ServiceRegistry.getProductVerifierService();
    private PatchProvider _provider = new PatchProvider();
    private final TempBackupService _tempBackupService =
            ServiceRegistry.getTempBackupService();
}
