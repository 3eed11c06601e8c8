/*
 * Turns proxy entries from the patching configuration into JVM-wide proxy system properties and a
 * default java.net Authenticator. The has*Proxy checks only test whether a host property exists.
 * The constructor, run once through the synchronized getInstance, applies the HTTP, HTTPS and
 * SOCKS blocks in that order. Because each block writes global state, the settings affect every
 * connection the process opens afterwards.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.config.PatchingConfig;

import java.net.Authenticator;

/**
 * Manages the proxy settings.
 */
public final class ProxySettings {

	/**
	 * Returns true if given properties defines a http proxy.
	 *
	 * @return {@link Boolean}
	 */
	public static boolean hasHttpProxy() {
		if (PatchingConfig.getProperty("proxy.http.host") == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns true if given properties defines a https proxy.
	 *
	 * @return {@link Boolean}
	 */
	public static boolean hasHttpsProxy() {
		if (PatchingConfig.getProperty("proxy.https.host") == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Returns true if given properties defines a socks proxy.
	 *
	 * @return {@link Boolean}
	 */
	public static boolean hasSocksProxy() {
		if (PatchingConfig.getProperty("proxy.socks.host") == null) {
			return false;
		}
		else {
			return true;
		}
	}

	public static String getProxyScheme() {
		// A SOCKS or HTTPS proxy selects https, an HTTP-only setup selects http, and with no proxy
		// configured https is returned as well.
		if (hasHttpsProxy() || hasSocksProxy()) {
			return "https";
		}

		if (hasHttpProxy()) {
			return "http";
		}

		return "https";
	}

	public static synchronized ProxySettings getInstance() {
		if (instance == null) {
			instance = new ProxySettings();
		}

		return instance;
	}

	private static ProxySettings instance = null;

	/**
	 * Reads the properties from the config and sets the proper system
	 * properties.
	 */
	private ProxySettings() {
		if (hasHttpProxy()) {
			System.setProperty("http.proxyHost", PatchingConfig.getProperty(
					"proxy.http.host"));
			// Ports default to 80, 443 and 1080 in the three blocks when the port property is
			// absent.
			System.setProperty("http.proxyPort", PatchingConfig.getProperty(
					"proxy.http.port", "80"));

			boolean hasProxyAuth =
				(PatchingConfig.getProperty("proxy.http.user") == null ? false :
					true);

			if (hasProxyAuth) {
				ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(
						PatchingConfig.getProperty("proxy.http.user"),
						PatchingConfig.getProperty("proxy.http.password"));

				// Authenticator.setDefault replaces any earlier default, so when several blocks
				// define a user only the last one applied (SOCKS over HTTPS over HTTP) keeps its
				// credentials.
				Authenticator.setDefault(proxyAuthenticator);
			}
		}

		if (hasHttpsProxy()) {
			System.setProperty("https.proxyHost", PatchingConfig.getProperty(
					"proxy.https.host"));
			System.setProperty("https.proxyPort", PatchingConfig.getProperty(
					"proxy.https.port", "443"));

			boolean hasProxyAuth =
				(PatchingConfig.getProperty("proxy.https.user") == null ? false :
					true);

			if (hasProxyAuth) {
				ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(
						PatchingConfig.getProperty("proxy.https.user"),
						PatchingConfig.getProperty("proxy.https.password"));

				Authenticator.setDefault(proxyAuthenticator);
			}
		}

		if (hasSocksProxy()) {
			System.setProperty("socksProxyHost", PatchingConfig.getProperty(
					"proxy.socks.host"));
			System.setProperty("socksProxyPort", PatchingConfig.getProperty(
					"proxy.socks.port", "1080"));

			boolean hasProxyAuth =
				(PatchingConfig.getProperty("proxy.socks.user") == null ? false :
					true);

			if (hasProxyAuth) {
				String proxyUser = PatchingConfig.getProperty(
						"proxy.socks.user");
				String proxyPassword = PatchingConfig.getProperty(
						"proxy.socks.password");

				System.setProperty("java.net.socks.username", proxyUser);
				// A missing password becomes an empty string here, and ProxyAuthenticator likewise
				// turns a null password into an empty char array.
				System.setProperty("java.net.socks.password",
						PatchingConfig.getProperty("proxy.socks.password", ""));

				ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(
						proxyUser, proxyPassword);

				Authenticator.setDefault(proxyAuthenticator);
			}
		}
	}

}
