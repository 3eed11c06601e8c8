/*
 * Hex conversion helpers and SHA256withRSA verification of content against a signature and public
 * key.
 */
package com.liferay.patching.tool.util;

import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class SignatureUtil {

	public String byteArrayToHexString(byte[] bytes) {
		String arrayString = Arrays.toString(Hex.encodeHex(bytes));

		// Arrays.toString yields "[1, f, a, 0]" for bytes 0x1f 0xa0; dropping the brackets and
		// each ", " leaves "1fa0".
		return arrayString.substring(1, arrayString.length() - 1).replaceAll(
			", ", "");
	}

	public byte[] hexStringToByteArray(String hexString)
		throws DecoderException {

		return Hex.decodeHex(hexString.toCharArray());
	}

	public void verify(byte[] content, byte[] signature, PublicKey publicKey)
		throws InvalidPatchSignatureException {

		try {
			Signature sig = Signature.getInstance("SHA256withRSA");

			sig.initVerify(publicKey);

			sig.update(content);

			// Every failure, a mismatch or an error such as an unusable key, reaches the caller as
			// InvalidPatchSignatureException.
			if (!sig.verify(signature)) {
				throw new InvalidPatchSignatureException();
			}
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
	}

}
