/*
 * Helps with installations whose patching data is shipped separately, as described by a separation
 * descriptor XML file. validateSeparation blocks every command except setup and info on a
 * separated binary product. getSeparation loads the descriptor into a Separation, and
 * getSeparationWarningMsg turns that into the message telling the user where to put the data.
 * constructPatchingFilePath builds the location of the matching data zip inside the patches
 * folder.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.Separation;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.exceptions.ProductConsistencyException;
import com.liferay.tools.patching.exceptions.SeparationException;
import com.liferay.tools.patching.kernel.StringBundler;
import com.liferay.tools.patching.product.BinaryProduct;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides utility methods to manage the separation descriptor file.
 */
public class SeparationUtil {

    /**
     * For a patches folder "/p" and the name "x", the result is
     * "/p/liferay-patching-files-x.zip/", ending in a slash so it can be used as a prefix for
     * entries inside the zip.
     */
    public static String constructPatchingFilePath(String separationName) {
        StringBundler sb = new StringBundler(6);

        sb.append(Configuration.getPatchesFolder());
        sb.append("/");
        sb.append("liferay-patching-files-");
        sb.append(separationName);
        sb.append(".zip");
        sb.append("/");

        return sb.toString();
    }

    /**
     * Gets the instance of the Separation object using the Separation Descriptor file
     *
     * @param product the Product instance
     * @return the Separation object
     * @throws Exception the exception
     */
    public static Separation getSeparation(BinaryProduct product) throws Exception {
        Separation separation = null;

        // Returns null when the product is not separated, so callers must check for null before
        // using the result.
        if (product.isSeparated()) {
            try {
                separation = new Separation(product.getSeparatedXMLFile());
            } catch (SeparationException se) {
                _log.error(
                        "Problem with the separator descriptor file: " + product.getSeparatedXMLFile().getCanOrAbsPath());

                // The descriptor path is logged first, then the SeparationException is rethrown so
                // the caller still sees the failure.
                throw se;
            }
        } else {
            _log.debug("Separation descriptor is not available: " + product.getSeparatedXMLFile().getCanOrAbsPath());
        }

        return separation;
    }

    public static String getSeparationWarningMsg(Separation separation) {
        String msg =
                "Please copy the liferay-patching-files-" + separation.getName() + ".zip file into ";

        // Official separations point the user to the Customer Portal download; other separations
        // ask for the zip to be copied in.
        if (separation.isOfficial()) {
            msg =
                    "Please download the '" + separation.getName() + "' Patching Data file from the Customer " + "Portal to ";
        }

        StringBundler sb = new StringBundler(3);

        sb.append("This installation does not include data for patching. ");
        sb.append(msg);
        sb.append("the \"patches\" folder and run patching-tool setup.");

        return sb.toString();
    }

    /**
     * Throws an exception if the installation has not done the separation in case the command needs it.
     */
    public static void validateSeparation(Command command) throws Exception {
        // Source products are never checked, so every command is allowed on them.
        if (ProductUtil.isSourceProduct()) {
            return;
        }

        List<String> allowedActions = Arrays.asList("setup", "info");

        BinaryProduct product = (BinaryProduct) ProductUtil.getProduct();

        // setup and info still work on a separated product, since setup is the step the warning
        // message asks the user to run.
        if (!allowedActions.contains(command.getAction()) && product.isSeparated()) {
            String msg = getSeparationWarningMsg(getSeparation(product));

            throw new ProductConsistencyException(msg);
        }
    }

    private static Logger _log = Logger.getLogger(SeparationUtil.class);

}
