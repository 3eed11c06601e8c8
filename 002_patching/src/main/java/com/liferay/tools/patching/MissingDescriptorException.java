package com.liferay.tools.patching;

/**
 * Simple exception class to represent the case when the mandatory elements are
 * missing from the patch descriptor.
 */
public final class MissingDescriptorException
	extends DescriptorException {

}
