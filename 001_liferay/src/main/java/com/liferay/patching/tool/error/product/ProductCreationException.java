/*
 * Abstract, so only its subtypes are thrown; unchecked, message only.
 */
package com.liferay.patching.tool.error.product;

@SuppressWarnings("serial")
public abstract class ProductCreationException extends RuntimeException {

	public ProductCreationException(String msg) {
		super(msg);
	}

}
