/*
 * get builds an RSA PublicKey from _PUBLIC_KEY: the bytes become a String in the platform charset,
 * are Base64-decoded, wrapped as an X.509 key spec and passed to an RSA KeyFactory.
 */
package com.liferay.patching.tool.util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PublicKeyUtil {

	public PublicKey get()
		throws InvalidKeySpecException, NoSuchAlgorithmException {

		String publicKey = new String(_PUBLIC_KEY);

		// Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
		byte[] decoded = Base64.getDecoder().decode(publicKey);

		X509EncodedKeySpec spec = new X509EncodedKeySpec(decoded);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");

		return keyFactory.generatePublic(spec);
	}

	// Base64 text of an X.509 encoded RSA public key, as ASCII bytes

	private static final byte[] _PUBLIC_KEY =
		{
			80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82
		};

}
