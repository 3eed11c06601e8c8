package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.product.BinaryPathTranslator;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.PathTranslator;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.product.SourcePathTranslator;
import com.liferay.tools.patching.product.SourceProduct;

/**
 * Utility methods for the product.
 *
 */
public class ProductUtil {

	/**
	 * Loads the configuration and returns the build number.
	 *
	 * @param command the Command referring to the environment
	 * @return the build number
	 * @throws Exception if the build number cannot be established
	 */
	public static int getPortalBuildNumber(Command command) throws Exception {
		// Loads the profile's configuration first. verifyOSGiDependencies is false here. A build
		// number that is not numeric throws NumberFormatException.
		Configuration.load(command.getProfile());
		Product product = getProduct(false);

		return Integer.parseInt(product.getBuildNumber());
	}

	/**
	 * Returns a Product with a backup of key product files.
	 *
	 * @return Product
	 * @throws ConfigurationException if the configuration has any problem
	 */
	public static Product getProduct() throws ConfigurationException {
		return getProduct(true);
	}

	/**
	 * Returns a Product with a backup of key product files.
	 *
	 * @param verifyOSGiDependencies if it should verify the OSGi dependencies
	 * @return Product
	 * @throws ConfigurationException if the configuration has any problem
	 */
	public static Product getProduct(boolean verifyOSGiDependencies) throws ConfigurationException {
		// The product is cached. Once it is built, the argument and later configuration changes
		// are ignored until reset().
		if (_product != null) {
			return _product;
		}

		// Only "binary" or "source" is accepted. Any other value, including a missing property,
		// throws ConfigurationException.
		String patchingType = Configuration.getProperty("patching.mode");

		if ("binary".equals(patchingType)) {
			_product = new BinaryProduct(verifyOSGiDependencies);
			_translator = new BinaryPathTranslator();
			((BinaryProduct)_product).setJDKVersion(
				Configuration.getProperty("jdk.version"));
		}
		else if ("source".equals(patchingType)) {
			_product = new SourceProduct();
			_translator = new SourcePathTranslator();
		}
		else {
			throw new ConfigurationException(
				patchingType +
				" patching.mode is not valid. Please use binary or source.");
		}

		return _product;
	}

	/**
	 * Returns the path translator for the current Product.
	 *
	 * @return PathTranslator based on patching mode
	 * @throws ConfigurationException if the configuration has any problem
	 */
	public static PathTranslator getTranslator() throws ConfigurationException {
		// Building the product here also sets _translator, and it verifies OSGi dependencies.
		if (_product == null) {
			getProduct();
		}

		return _translator;
	}

	/**
	 * Checks if the format is binary.
	 *
	 * @return true if the format is binary, false otherwise
	 * @throws ConfigurationException if the configuration has any problem
	 */
	public static boolean isBinaryProduct() throws ConfigurationException {
		if (_product == null) {
			getProduct();
		}

		return _product instanceof BinaryProduct;
	}

	/**
	 * Checks if the format is source.
	 *
	 * @return true if the format is source, false otherwise
	 * @throws ConfigurationException if the configuration has any problem
	 */
	public static boolean isSourceProduct() throws ConfigurationException {
		// Any product that is not binary counts as source.
		return !isBinaryProduct();
	}

	/**
	 * Resets the current product to be used again
	 */
	public static void reset() {
		// Only _product is cleared. The next getProduct replaces _translator, and getTranslator
		// triggers that because it checks _product.
		_product = null;
	}

	private static Product _product;
	private static PathTranslator _translator;

}
