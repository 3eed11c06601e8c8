/*
 * Contract for checking a patch: verify throws InvalidPatchSignatureException or
 * InvalidPatchChecksumException when its signature or a file checksum fails.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.error.patches.InvalidPatchChecksumException;
import com.liferay.patching.tool.error.patches.InvalidPatchSignatureException;
import com.liferay.patching.tool.patches.Patch;

public interface VerifierService {

	public void verify(Patch patch, String patchesFolderPath)
		throws InvalidPatchChecksumException, InvalidPatchSignatureException;

}
