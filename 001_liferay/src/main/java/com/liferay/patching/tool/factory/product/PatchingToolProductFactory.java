/*
 * Reads the patching tool's own version from the manifest of patching-tool.jar in a home folder
 * and returns it as a PatchingToolProduct. By default the folder is "lib", relative to the working
 * directory.
 */
package com.liferay.patching.tool.factory.product;

import com.liferay.patching.tool.error.product.PatchingToolProductCreationException;
import com.liferay.patching.tool.product.PatchingToolProduct;

import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class PatchingToolProductFactory {

	public static PatchingToolProduct getProduct() {
		return _getProduct("lib");
	}

	public static PatchingToolProduct getProduct(String homeFolder) {
		return _getProduct(homeFolder);
	}

	private static PatchingToolProduct _getProduct(String homeFolder) {

		String patchingToolVersionValue = "-1";
		String patchingToolVersionDisplayValue = "";
		Integer patchingToolVersion = 1;

		String jarFilePath = homeFolder + "/patching-tool.jar";

		try (JarFile jarFile = new JarFile(jarFilePath)) {
			Manifest mf = jarFile.getManifest();

			Attributes attr = mf.getMainAttributes();

			patchingToolVersionValue = attr.getValue("Patching-Tool-Version");
			// The version attribute must be an integer. A missing or non-numeric value fails
			// parsing and, like any other error here, is rethrown as a creation exception that
			// keeps only its message.
			patchingToolVersion = Integer.parseInt(patchingToolVersionValue);

			patchingToolVersionDisplayValue = attr.getValue(
				"Patching-Tool-Version-Display-Name");

		}
		catch (Exception e) {
			throw new PatchingToolProductCreationException(e.getMessage());
		}

		return new PatchingToolProduct(
			patchingToolVersion, patchingToolVersionDisplayValue);

	}

}
