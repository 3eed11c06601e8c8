/*
 * Concrete unchecked subtype of the abstract ProductCreationException; message only.
 */
package com.liferay.patching.tool.error.product;

@SuppressWarnings("serial")
public class LiferayProductCreationException extends ProductCreationException {

	public LiferayProductCreationException(String msg) {
		super(msg);
	}

}
