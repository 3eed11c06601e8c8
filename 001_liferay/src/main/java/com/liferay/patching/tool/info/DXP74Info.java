/*
 * Prints DXP 7.4 product information: the shared header and footer around a product version line
 * derived from the installed patch IDs.
 */
package com.liferay.patching.tool.info;

import com.liferay.patching.tool.context.Context;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This DXPInfo provide the information for the DXP 7.4 installations.
 *
 */
public class DXP74Info extends AbstractDXPInfo {

	public DXP74Info(Context ctx, boolean cacheUpdated) {
		super(ctx, cacheUpdated);
	}

	@Override
	public void printProductInformation() {
		productInfoHeader();
		_printProductInformation();
		productInfoFooter();
	}

	private void _printProductInformation() {
		// With no installed IDs the product is GA1. Otherwise the last ID starting with "u" gives
		// the update number, so "u12" prints "Update 12". If no ID starts with "u", no version
		// line is printed.
		if (installedPatches.isEmpty()) {
			_log.info("  * product version: " + "7.4 DXP GA1 ");
		}
		else {
			String foundUpdate = "";

			for (String patch: installedPatches) {
				if (patch.startsWith("u")) {
					foundUpdate = patch;
				}
			}

			if (!StringUtil.isNull(foundUpdate)) {
				String updateNumber = foundUpdate.substring(1);

				_log.info("  * product version: "
						  + "7.4 DXP Update " + updateNumber);
			}
		}
	}

	private static Logger _log = LogManager.getLogger(
		DXP74Info.class);

}
