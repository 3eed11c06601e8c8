/*
 * Prints details about the installed patches in three steps: first an optional refresh of the
 * local cache from the remote server, then a check of the patching tool against the installed
 * patches, and finally a DXPInfo built from the context is shown. The _cacheUpdated flag is the
 * only state carried between these steps. _updateCache sets it and DXPInfoFactory receives it, so
 * the cache update must run before the info model is built.
 */
package com.liferay.patching.tool.commands;

import com.liferay.patching.tool.error.command.CommandException;
import com.liferay.patching.tool.error.patches.PatchingToolIsOutDatedException;
import com.liferay.patching.tool.factory.info.DXPInfoFactory;
import com.liferay.patching.tool.info.DXPInfo;
import com.liferay.patching.tool.net.ProxyManager;
import com.liferay.patching.tool.patches.provider.PatchProvider;
import com.liferay.patching.tool.service.CacheService;
import com.liferay.patching.tool.service.PatchService;
import com.liferay.patching.tool.service.ServiceRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class prints information to the standard output about the installed patches.
 * 
 */
public class InfoCommand extends BaseCommand {

	private static Logger _log = LogManager.getLogger(InfoCommand.class);

	private boolean _cacheUpdated;

	private PatchService _patchService = ServiceRegistry.getPatchService();

	private PatchProvider _provider = new PatchProvider();

	@Override
	public void execute() {
		try {
			_updateCache();

			// An outdated tool only produces a warning, and any other validation failure is logged
			// at debug level, so validation never stops the information from being shown.
			try {
				validatePatchingTool();
			} catch (PatchingToolIsOutDatedException ptiode) {
				_log.info(
					"WARNING: The patches were installed with a newer Patching Tool. This information might be inaccurate.");
			} catch (Exception e) {
				_log.debug(e, e);
			}

			DXPInfo infoModel = DXPInfoFactory.getDXPInfo(ctx, _cacheUpdated);

			infoModel.doShowInfo();
			
		} catch (Exception e) {
			throw new CommandException(e);
		}
	}

	private void _updateCache() {
		ProxyManager proxyManager = new ProxyManager(ctx);
		if (proxyManager.isHTTPsProxySpecified()) {
			_log.debug("HTTPS proxy is used for the connections");
		}

		if (proxyManager.isSOCKSProxySpecified()) {
			_log.debug("SOCKS proxy is used for the connections");
		}

		// Plain HTTP is reported only when neither an HTTPS nor a SOCKS proxy is set.
		if ((!proxyManager.isHTTPsProxySpecified() && !proxyManager.isSOCKSProxySpecified())
			&& proxyManager.isHTTPProxySpecified()) {
			_log.debug("HTTP proxy is used for the connections");
		}

		if (ctx.updateCache()) {
			CacheService cacheService = ServiceRegistry.getCacheService();
			try {
				_cacheUpdated = cacheService.updateCacheFolder(ctx, proxyManager);
			} catch (Exception e) {
				_log.info("Cache cannot be updated: " + e.getMessage());

				_log.debug(e, e);
			}

			// A thrown exception leaves the flag false, so both a failed update and a false result
			// lead to this hint.
			if (!_cacheUpdated) {
				_log.info(
					"You can turn off the cache update from the remote server by setting the \'update.cache\' property to \'false\' in the Patching Tool configuration.");
				_log.warn("Some information will not be available");
			}
		}
	}
}
