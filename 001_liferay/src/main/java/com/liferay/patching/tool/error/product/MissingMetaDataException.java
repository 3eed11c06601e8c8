/*
 * Unchecked; the message is the list's toString, e.g. "[a.txt, b.txt]", and a null list throws
 * NullPointerException.
 */
package com.liferay.patching.tool.error.product;

import java.util.List;

@SuppressWarnings("serial")
public class MissingMetaDataException extends RuntimeException {

	public MissingMetaDataException(List<String> missingFiles) {
		super(missingFiles.toString());
	}

}
