/*
 * Copies proxy settings from Configuration into the JVM system properties that java.net reads, for
 * HTTP, HTTPS and SOCKS in that order. When a user is configured, it installs a default
 * Authenticator holding that user's credentials. All of this happens once, in the private
 * constructor that getInstance triggers on its first call. The configuration must therefore be
 * loaded before then. Authenticator.setDefault replaces a JVM-wide value, so when several proxy
 * kinds have users, the last one set wins: SOCKS over HTTPS over HTTP.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.configuration.Configuration;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyManager {
    /**
     * Default ports, used when a host is configured without a port.
     */
    public final static String HTTP_DEFAULT_PORT = "80";

    public final static String HTTPS_DEFAULT_PORT = "443";
    public final static String SOCKS_DEFAULT_PORT = "1080";

    public final static String HTTP_PROTOCOL = "http";
    /**
     * These names are the standard JDK networking properties, so setting them redirects every URL
     * connection the JVM opens.
     */
    public final static String HTTP_PROXY_HOST = "http.proxyHost";

    public final static String HTTP_PROXY_PASSWORD = "http.proxyPassword";

    public final static String HTTP_PROXY_PORT = "http.proxyPort";
    public final static String HTTP_PROXY_USER = "http.proxyUser";

    public final static String HTTPS_PROTOCOL = "https";
    public final static String HTTPS_PROXY_HOST = "https.proxyHost";
    public final static String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
    public final static String HTTPS_PROXY_PORT = "https.proxyPort";
    public final static String HTTPS_PROXY_USER = "https.proxyUser";
    public final static String SOCKS_PROXY_HOST = "socksProxyHost";
    /**
     * The JDK's SOCKS support reads this property and the user property below for SOCKS5 username
     * authentication.
     */
    public final static String SOCKS_PROXY_PASSWORD = "java.net.socks.password";
    public final static String SOCKS_PROXY_PORT = "socksProxyPort";
    public final static String SOCKS_PROXY_USER = "java.net.socks.username";
    /**
     * Created lazily by getInstance and never reset.
     */
    private static ProxyManager _instance = null;

    /**
     * Being synchronized, concurrent first calls still build one instance and run initProxy only
     * once.
     */
    public static synchronized ProxyManager getInstance() {
        if (_instance == null) {
            _instance = new ProxyManager();
        }

        return _instance;
    }

    /**
     * With only an HTTP host configured the result is "http"; with an HTTPS or SOCKS host, or with
     * no proxy at all, it is "https".
     */
    public static String getProtocol() {
        return (isHTTPsProxySpecified() || isSOCKSProxySpecified()) ? "https"
                : (isHTTPProxySpecified()) ? "http" : "https";
    }

    public static boolean isHTTPAuthenticationNeeded() {
        return Configuration.getProperty("proxy.http.user") != null;
    }

    public static boolean isHTTPProxySpecified() {
        return Configuration.getProperty("proxy.http.host") != null;
    }

    public static boolean isHTTPsAuthenticationNeeded() {
        return Configuration.getProperty("proxy.https.user") != null;
    }

    public static boolean isHTTPsProxySpecified() {
        return Configuration.getProperty("proxy.https.host") != null;
    }

    public static boolean isSOCKSAuthenticationNeeded() {
        return Configuration.getProperty("proxy.socks.user") != null;
    }

    public static boolean isSOCKSProxySpecified() {
        return Configuration.getProperty("proxy.socks.host") != null;
    }

    /**
     * Inner class, so it can only be built inside a ProxyManager, here from initProxy.
     */
    public class ProxyAuthenticator extends Authenticator {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Only a proxy gets the credentials: an HTTP(S) proxy asks as a PROXY requestor, a
            // SOCKS proxy through the SOCKS5 protocol; other servers that ask get none.
            if (getRequestorType() != RequestorType.PROXY
                    && !"SOCKS5".equals(getRequestingProtocol())) {
                return null;
            }

            // The same credentials object answers every accepted request.
            return this._passwordAuthentication;
        }

        private PasswordAuthentication _passwordAuthentication;

        /**
         * A missing password becomes an empty array, because PasswordAuthentication copies the
         * array it is given and would fail on null.
         */
        private ProxyAuthenticator(String user, String password) {
            this._passwordAuthentication = new PasswordAuthentication(user,
                    (password == null) ? new char[0] : password.toCharArray());
        }
    }

    protected void initProxy() {
        if (isHTTPProxySpecified()) {
            System.setProperty(HTTP_PROXY_HOST,
                    Configuration.getProperty("proxy.http.host"));
            // For example, proxy.http.host set without proxy.http.port yields http.proxyPort "80".
            System.setProperty(HTTP_PROXY_PORT,
                    Configuration.getProperty("proxy.http.port",
                            HTTP_DEFAULT_PORT));

            if (isHTTPAuthenticationNeeded()) {
                Authenticator
                        .setDefault(new ProxyAuthenticator(Configuration.getProperty("proxy.http.user"),
                                Configuration.getProperty("proxy.http.password")));
            }
        }

        if (isHTTPsProxySpecified()) {
            System.setProperty(HTTPS_PROXY_HOST,
                    Configuration.getProperty("proxy.https.host"));
            System.setProperty(HTTPS_PROXY_PORT,
                    Configuration.getProperty("proxy.https.port",
                            HTTPS_DEFAULT_PORT));

            // If an HTTP user was also set, this replaces that authenticator, leaving only HTTPS
            // credentials for HTTP proxies too.
            if (isHTTPsAuthenticationNeeded()) {
                Authenticator
                        .setDefault(new ProxyAuthenticator(Configuration.getProperty("proxy.https.user"),
                                Configuration.getProperty("proxy.https.password")));
            }
        }

        if (isSOCKSProxySpecified()) {
            System.setProperty(SOCKS_PROXY_HOST,
                    Configuration.getProperty("proxy.socks.host"));
            System.setProperty(SOCKS_PROXY_PORT,
                    Configuration.getProperty("proxy.socks.port",
                            SOCKS_DEFAULT_PORT));

            if (isSOCKSAuthenticationNeeded()) {
                String user = Configuration.getProperty("proxy.socks.user");
                String password = Configuration.getProperty("proxy.socks.password");

                // The user is non-null here because the guard above checked it.
                System.setProperty(SOCKS_PROXY_USER, user);
                // The "" default matters because System.setProperty rejects a null value.
                System.setProperty(SOCKS_PROXY_PASSWORD,
                        Configuration.getProperty("proxy.socks.password", ""));

                // Passes the raw password, possibly null; the constructor turns null into an empty
                // array.
                Authenticator.setDefault(new ProxyAuthenticator(user, password));
            }
        }

    }

    /**
     * Private, so getInstance is the only way to create an instance and run the setup.
     */
    private ProxyManager() {
        this.initProxy();
    }

}
