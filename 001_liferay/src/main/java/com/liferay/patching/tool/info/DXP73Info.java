package com.liferay.patching.tool.info;

import com.liferay.patching.tool.context.Context;
import com.liferay.tools.patching.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This DXPInfo provide the information for the DXP 7.3 installations.
 *
 */
public class DXP73Info extends AbstractDXPInfo {

	public DXP73Info(Context ctx, boolean cacheUpdated) {
		super(ctx, cacheUpdated);
	}

	@Override
	public void printProductInformation() {
		productInfoHeader();
		_printServicePackInformation();
		productInfoFooter();
	}

	/**
	 * If any installed ID starts with "sp" or "u", the last such entry names the version and nothing
	 * more is printed. For example, "sp2" gives "SP2" and "u5" gives "Update 5".
	 */
	private void _printServicePackInformation() {
		if (!installedPatches.isEmpty()) {
			String foundBase = "";

			for (String patch: installedPatches) {
				if (patch.startsWith("sp")) {
					foundBase = patch.toUpperCase();
				}
				else if (patch.startsWith("u")) {
					String numberOnly = patch.substring(1);

					foundBase = "Update " + numberOnly;
				}
			}

			if (!StringUtil.isNull(foundBase)) {
				_log.info("  * product version: " + "7.3 DXP " + foundBase);

				return;
			}
		}

		// Zero means unknown. Both values stay 0 when the cache was not updated or the lookup
		// fails, and are then shown as "Not available".
		int availableSP = 0;
		int installableSP = 0;

		// Service pack versions are only looked up when the cache was updated
		if (cacheUpdated) {
			try {
				availableSP =
					patchService.getServicePackVersionByProduct(
						liferayProduct, ctx.getPatchingInfo());
				installableSP =
					patchService.getServicePackVersionByPatches(
						patchList, liferayProduct, ctx.getPatchingInfo());
			}
			catch (Exception e) {
				_log.debug(
					"Cannot determine service pack version: " +
					e.getMessage(), e);
			}
		}

		_log.info("  * service pack version:");
		_log.info("    - available SP version: " +
				(availableSP > 0 ? availableSP : "Not available"));
		_log.info("    - installable SP version: " +
				(installableSP > 0 ? installableSP : "Not available"));
	}

	private static Logger _log = LogManager.getLogger(
		DXP73Info.class);

}
