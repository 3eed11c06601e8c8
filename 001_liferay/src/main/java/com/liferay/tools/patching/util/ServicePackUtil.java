/*
 * Returns the first Service Pack in the array whose product version equals the product's build
 * number, or null if none matches.
 */
package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.product.Product;

/**
 * Some Service Pack utilities.
 *
 */
public class ServicePackUtil {

	public static Patch getServicePack(Patch[] patches, Product product)
	{
		for (Patch patch : patches) {
			if (patch.isServicePack()&&product.getBuildNumber().equals(patch.getProductVersion())) {
				return patch;
			}
		}

		return null;
	}

}
