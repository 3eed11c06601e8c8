package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.product.PatchingToolProduct;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatchingToolValidatorService {

    /**
     * Method used to compare the version of the currently running Patching Tool
     * against the minimum required version saved for the bundle. The method will try to
     * extract the minimum required Patching Tool version from the patching properties.
     * The comparison is skipped if no valid minimum version is found.
     *
     * @param ctx - {@link Context} object
     */
    public void validateCurrentPatchingToolVersion(Context ctx) {
        // The stored value is the highest version any installed patch required, saved as a decimal
        // string.
        Properties patchingProps = ctx.getPatchingProperties();

        String savedMinimumReq = patchingProps.getProperty("patching.tool.min.version");

        if (StringUtil.isNull(savedMinimumReq)) {
            _log.debug("No patching.tool.min.version property found");

            return;
        }

        // A missing or non-numeric value, including one with surrounding spaces, skips the check
        // rather than failing.
        Integer minPTVer = 0;

        try {
            minPTVer = Integer.valueOf(savedMinimumReq);
        }
        catch (NumberFormatException nfe) {
            _log.debug("The bundle did not provide minimum Patching Tool version");

            return;
        }

        PatchingToolProduct ptProduct = ctx.getPatchingToolProduct();

        Integer currentVersion = ptProduct.getVersion();

        // Only a strictly lower version fails: with "7" saved, version 6 throws and version 7
        // passes.
        if (currentVersion < minPTVer) {
            String msg = "Patching Tool " + ptProduct.getDisplayName() +
                " is outdated. Please update to the latest version.";

            throw new PatchingToolIsOutDatedException(msg);
        }
    }

    private static Logger _log = LogManager.getLogger(PatchingToolValidatorService.class);

}
