/*
 * Keeps a local copy of patching-tool-info.xml in a cache folder under the working directory.
 * updateCacheFolder creates the folder, then _updatePatchingInformationXML asks the server with an
 * If-Modified-Since check and downloads the file only on HTTP 200. Timeouts and connection errors
 * are logged with hints and rethrown.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.context.Context;
import com.liferay.patching.tool.net.ProxyManager;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of this service is to access data files that are updated
 * periodically, like patching-tool-info.xml.
 *
 */
public class CacheService {

	/**
	 * Returns true once the file is current or downloaded, and other failures propagate. A
	 * ConnectException whose message contains 407, such as the "Unexpected response code: 407"
	 * raised below, gets a proxy authentication hint.
	 */
	public boolean updateCacheFolder(Context ctx, ProxyManager proxyManager)
		throws Exception {

		File folder = new File(
			System.getProperty("user.dir") + "/" + "cache");

		_initCacheFolder(folder);

		try {
			_updatePatchingInformationXML(
				ctx, proxyManager, _getPatchingInfoXMLFile());
			return true;
		} catch (SocketTimeoutException ste) {
			_log.warn(
				"Connection timeout. More than " + ctx.getConnectionTimeout() + "ms elapsed.");
			_log.info("You can specify the connection timeout by setting the 'connection.timeout' property in the Patching Tool configuration");

			throw ste;
		} catch (ConnectException ce) {
			String msg = ce.getMessage();
			if (msg.contains(String.valueOf(HttpURLConnection.HTTP_PROXY_AUTH))) {
				_log.warn(
					"HTTP Status-Code 407: Proxy Authentication Required.\r\n" +
						"Set the proxy authentication parameters in the Patching Tool" +
						"configuration");
			}
			
			throw ce;
		}
		
	}

	private File _getPatchingInfoXMLFile() {
		return new File(
			System.getProperty("user.dir") + "/" + "cache" +
				"/" + "patching-tool-info.xml");
	}

	/**
	 * Creates any missing parent folders too, and a failure to create them surfaces as
	 * IOException.
	 */
	private void _initCacheFolder(File folder) throws IOException {
		if (!folder.exists()) {
			_log.debug(
				"Cache folder does not exist. " +
				"\r\n  * Creating: " + folder.getCanonicalPath());

			if (!folder.mkdirs()) {
				throw new IOException("\r\n  *  Unable to create the cache folder: " + folder);
			}
		}
	}

	/**
	 * In development mode an existing file is kept without contacting the server. Otherwise the
	 * file's modification time becomes the If-Modified-Since value, and -1 is used when no file
	 * exists yet.
	 */
	private void _updatePatchingInformationXML(Context ctx,
		ProxyManager proxyManager, File patchingInfoXML) throws Exception {

		long localLastModified = -1;

		// Check if needs to be overwritten

		if (patchingInfoXML.exists()) {

			if (ctx.developmentMode()) {
				// Do not download the items file again in development mode

				return;
			}

			localLastModified = patchingInfoXML.lastModified();
		}

		String urlPrefix = "://downloads.example/public/support/";

		// The URL has no scheme; the proxy manager completes it.

		String urlWithoutProtocol = urlPrefix.concat(
			"patching-tool-info.xml");

		String completeURL = proxyManager.getCompleteURL(urlWithoutProtocol);

		URL url = new URL(completeURL);

		HttpURLConnection httpCon =
			(HttpURLConnection)url.openConnection();

		try {
			// Set If-Modified-Since request field to skip downloading the file if
			// not modified.

			httpCon.setIfModifiedSince(localLastModified);

			// Set the connection timeout and read timeout values

			httpCon.setConnectTimeout(ctx.getConnectionTimeout());
			// The same context value, in milliseconds, bounds both connecting and reading.
			httpCon.setReadTimeout(ctx.getConnectionTimeout());


			int responseCode = httpCon.getResponseCode();

			// A 200 response triggers a separate download of the same URL through FileService. The
			// Last-Modified header is only checked for logging.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				long remoteLastModified = httpCon.getHeaderFieldDate(
					"Last-Modified", 0);

				if (remoteLastModified == 0) {
					_log.debug("Last-Modified field is missing or malformed");
				}

				FileService fileService = ServiceRegistry.getFileService();

				fileService.downloadFile(completeURL, patchingInfoXML);
			}
			else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				_log.debug(patchingInfoXML.getCanonicalPath() + " is up to date.");
			} else {
				// Any status other than 200 or 304 becomes a ConnectException carrying the code,
				// which updateCacheFolder inspects.
				throw new java.net.ConnectException(
					"Unexpected response code: " + responseCode);
			}
		} finally {
			// Disconnect runs on every path, including after the download and when an exception is
			// thrown.
			httpCon.disconnect();
		}
	}

	private static Logger _log = LogManager.getLogger(CacheService.class);

}
