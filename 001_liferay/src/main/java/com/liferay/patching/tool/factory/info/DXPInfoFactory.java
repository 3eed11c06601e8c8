/*
 * Picks the DXP info implementation that matches the installed portal's build number, which it
 * reads through the context's Liferay product, and passes on the patching flag.
 */
package com.liferay.patching.tool.factory.info;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.info.DXP73Info;
import com.liferay.patching.tool.info.DXP74Info;
import com.liferay.patching.tool.info.DXPInfo;
import com.liferay.patching.tool.product.LiferayProduct;

public class DXPInfoFactory {

	public static DXPInfo getDXPInfo(
		Context context, boolean prepareForPatching) throws Exception {

		LiferayProduct liferayProduct = context.getLiferayProduct();

		String buildNumber = liferayProduct.getBuildNumber();

		// Only the exact build numbers 7310 and 7413 are recognised. Any other value, such as
		// 7412, ends in an exception that names it.
		switch (buildNumber) {
			case "7310": {
				return new DXP73Info(context, prepareForPatching);
			}
			case "7413": {
				return new DXP74Info(context, prepareForPatching);
			}
			default: {
				throw new Exception(
					"Invalid Liferay-Portal-Build-Number found in " +
						"portal-impl.jar/META-INF/MANIFEST.MF: " + buildNumber);
			}
		}
	}

}
