/*
 * Copies proxy settings from a Context and, in the constructor, applies them to the whole JVM.
 * Host and port go into the standard http, https and socks system properties, and a user name
 * installs a ProxyAuthenticator as the default Authenticator. Because these settings are global,
 * they affect every connection the process opens afterwards. getProtocol and getCompleteURL choose
 * the URL scheme from which proxies are set.
 */
package com.liferay.patching.tool.net;

import com.liferay.patching.tool.context.Context;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyManager {

	public ProxyManager(Context ctx) {
		_proxyHttpUser = ctx.getProxyHTTPUser();
		_proxyHttpHost = ctx.getProxyHTTPHost();
		_proxyHttpPassword = ctx.getProxyHTTPPassword();
		_proxyHttpsUser = ctx.getProxyHTTPSUser();
		_proxyHttpsHost = ctx.getProxyHTTPSHost();
		_proxyHttpsPassword = ctx.getProxyHTTPSPassword();
		_proxySocksUser = ctx.getProxySocksUser();
		_proxySocksHost = ctx.getProxySocksHost();
		_proxySocksPassword = ctx.getProxySocksPassword();
		_proxyHttpPort = ctx.getProxyHTTPPort();
		_proxyHttpsPort = ctx.getProxyHTTPSPort();
		_proxySocksPort = ctx.getProxySocksPort();

		initProxy();
	}

	/**
	 * Hands one fixed pair of user name and password to proxy authentication requests.
	 */
	public class ProxyAuthenticator extends Authenticator {

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// Only a proxy gets the credentials: an HTTP(S) proxy asks as a PROXY requestor, a
			// SOCKS proxy through the SOCKS5 protocol; other servers that ask get none.
			if ((getRequestorType() != RequestorType.PROXY) &&
				!"SOCKS5".equals(getRequestingProtocol())) {

				return null;
			}

			return _passwordAuthentication;
		}

		/**
		 * A null password becomes an empty char array, so the array passed to
		 * PasswordAuthentication is never null.
		 */
		private ProxyAuthenticator(String user, String password) {
			_passwordAuthentication = new PasswordAuthentication(
				user, (password == null) ? new char[0] : password.toCharArray());
		}

		private PasswordAuthentication _passwordAuthentication;

	}

	public String getCompleteURL(String url) {
		return getProtocol().concat(url);
	}

	/**
	 * Returns "http" only when an HTTP proxy is set and neither an HTTPS nor a SOCKS proxy is.
	 * Every other case, including no proxy at all, gives "https".
	 */
	public String getProtocol() {
		if (isHTTPsProxySpecified() || isSOCKSProxySpecified()) {
			return "https";
		}
		else if (isHTTPProxySpecified()) {
			return "http";
		}
		
		return "https";
	}

	/**
	 * Authentication counts as needed whenever a user is set, even when the password is null.
	 */
	public boolean isHTTPAuthenticationNeeded() {
		if (_proxyHttpUser != null) {
			return true;
		}

		return false;
	}

	public boolean isHTTPProxySpecified() {
		if (_proxyHttpHost != null) {
			return true;
		}

		return false;
	}

	public boolean isHTTPsAuthenticationNeeded() {
		if (_proxyHttpsUser != null) {
			return true;
		}

		return false;
	}

	public boolean isHTTPsProxySpecified() {
		if (_proxyHttpsHost != null) {
			return true;
		}

		return false;
	}

	public boolean isSOCKSAuthenticationNeeded() {
		if (_proxySocksUser != null) {
			return true;
		}

		return false;
	}

	public boolean isSOCKSProxySpecified() {
		if (_proxySocksHost != null) {
			return true;
		}

		return false;
	}

	/**
	 * Each setDefault call replaces the previous Authenticator, so with several authenticated
	 * proxies the last one applied wins: SOCKS over HTTPS, and HTTPS over HTTP. A set host needs a
	 * non-null port, because System.setProperty rejects null values.
	 */
	protected void initProxy() {
		if (isHTTPProxySpecified()) {
			System.setProperty("http.proxyHost", _proxyHttpHost);
			System.setProperty("http.proxyPort", _proxyHttpPort);

			if (isHTTPAuthenticationNeeded()) {
				Authenticator.setDefault(
					new ProxyAuthenticator(_proxyHttpUser, _proxyHttpPassword));
			}
		}

		if (isHTTPsProxySpecified()) {
			System.setProperty("https.proxyHost", _proxyHttpsHost);
			System.setProperty("https.proxyPort", _proxyHttpsPort);

			if (isHTTPsAuthenticationNeeded()) {
				Authenticator.setDefault(
					new ProxyAuthenticator(
						_proxyHttpsUser, _proxyHttpsPassword));
			}
		}

		if (isSOCKSProxySpecified()) {
			System.setProperty("socksProxyHost", _proxySocksHost);
			System.setProperty("socksProxyPort", _proxySocksPort);

			if (isSOCKSAuthenticationNeeded()) {
				// SOCKS credentials go into the java.net.socks properties as well as into the
				// Authenticator. The password must be non-null here for the same reason as the
				// port.
				System.setProperty("java.net.socks.username", _proxySocksUser);
				System.setProperty(
					"java.net.socks.password", _proxySocksPassword);

				Authenticator.setDefault(
					new ProxyAuthenticator(
						_proxySocksUser, _proxySocksPassword));
			}
		}
	}

	private String _proxyHttpHost;
	private String _proxyHttpPassword;
	private String _proxyHttpPort;
	private String _proxyHttpsHost;
	private String _proxyHttpsPassword;
	private String _proxyHttpsPort;
	private String _proxyHttpsUser;
	private String _proxyHttpUser;
	private String _proxySocksHost;
	private String _proxySocksPassword;
	private String _proxySocksPort;
	private String _proxySocksUser;

}
