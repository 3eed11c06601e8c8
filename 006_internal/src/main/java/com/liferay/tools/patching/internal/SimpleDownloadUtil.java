/*
 * Fetches files relative to a configurable base URL, either into a local file or into a String.
 * Both public fetch methods create the shared instance lazily on first use. The constructor reads
 * the base URL, user and password from Configuration into static fields. When a user is set, it
 * installs a process-wide Authenticator that answers with those credentials. Data is copied in
 * 1024-byte chunks.
 */
package com.liferay.tools.patching.internal;

import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

public class SimpleDownloadUtil {    
	
    public static File downloadFile(
    		String remoteFileName, File localFile)
    	throws Exception {

        if (_instance == null) {
            init();
        }

        // Remote names carry no leading slash, so a name such as
        // "patching-tool/internal-modules/LATEST.txt" is joined to the prefix with one slash.
        URL url = new URL(_urlPrefix + "/" + remoteFileName);

        FileOutputStream fos = null;
        InputStream is = null;

        try {
            fos = new FileOutputStream(localFile);
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            byte[] buf = new byte[1024];

            int bytesRead;

            while ((bytesRead = is.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }

            is.close();
            fos.close();
            
            return localFile;
        }
        catch (Exception e) {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
            // Deleting the partial file matters because InitUtil.update skips any download whose
            // jar already exists, and it would otherwise reuse a truncated jar.
            localFile.delete();            
            throw e;
        }
    }
    
    public static String getRemoteFileContents(String remoteFileName)
        throws Exception {

        if (_instance == null) {
            init();
        }

        URL url = new URL(_urlPrefix + "/" + remoteFileName);
        ByteArrayOutputStream bos = null;
        InputStream is = null;

        try {
            bos = new ByteArrayOutputStream();
            URLConnection conn = url.openConnection();
            is = conn.getInputStream();
            byte[] buf = new byte[1024];

            int bytesRead;

            while ((bytesRead = is.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
            }

            is.close();
            bos.close();
        }
        catch (Exception e) {
            if (is != null) {
                is.close();
            }
            if (bos != null) {
                bos.close();
            }
            throw e;
        }

        // The body is decoded with the platform default charset and returned as is, including any
        // trailing whitespace.
        return bos.toString();
    }
    
    /**
     * Each call builds a new instance, so the configuration is read again and the static URL and
     * credentials are replaced.
     */
    public static void init() {
        _instance = new SimpleDownloadUtil();
    }
    
    public SimpleDownloadUtil() {
    	
    	_urlPrefix = Configuration.getProperty("download.url", 
    			DEFAULT_URL);

        _user = Configuration.getProperty("download.user", "");
        _password = Configuration.getProperty("download.password", "");

        // Credentials are registered globally for all URL connections
        if (!StringUtil.isNull(_user)) {
            Authenticator.setDefault(
                new Authenticator() {
                    // The user and password are read from the static fields when a connection asks
                    // for them, so a later init also changes the credentials this authenticator
                    // returns.
                    @Override
                    protected PasswordAuthentication
                        getPasswordAuthentication() {

                        return new PasswordAuthentication(
                            _user, _password.toCharArray());
                    }
                });
        }
    } 
        
	/**
	 * Only checked for null to trigger lazy initialization; the data itself lives in the static
	 * fields below.
	 */
	private static SimpleDownloadUtil _instance = null;
    private static String _password;
    private static String _urlPrefix;    
    private static String _user;
    
    /**
     * Used as the base URL when download.url is not configured.
     */
    public static final String DEFAULT_URL =
            "https://files.example/private/ee/fix-packs";

}
