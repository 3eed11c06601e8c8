package com.liferay.tools.patching;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Creates a {@link PasswordAuthentication} for the proxy server.
 */
public final class ProxyAuthenticator extends Authenticator {

	private PasswordAuthentication passwordAuthentication;

	ProxyAuthenticator(
			String proxyUser, String proxyPassword) {

		passwordAuthentication = new PasswordAuthentication(proxyUser,
				proxyPassword == null ? new char[0]
						: proxyPassword.toCharArray());
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication() {
		// Only a proxy gets the credentials: an HTTP(S) proxy asks as a PROXY
		// requestor, a SOCKS proxy through the SOCKS5 protocol.
		if (getRequestorType() != RequestorType.PROXY
				&& !"SOCKS5".equals(getRequestingProtocol())) {
			return null;
		}

		return passwordAuthentication;
	}

}
