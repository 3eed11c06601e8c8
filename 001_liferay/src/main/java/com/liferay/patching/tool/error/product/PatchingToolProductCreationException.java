/*
 * Concrete unchecked subtype of the abstract ProductCreationException; message only.
 */
package com.liferay.patching.tool.error.product;

@SuppressWarnings("serial")
public class PatchingToolProductCreationException extends ProductCreationException {

	public PatchingToolProductCreationException(String msg) {
		super(msg);
	}

}
