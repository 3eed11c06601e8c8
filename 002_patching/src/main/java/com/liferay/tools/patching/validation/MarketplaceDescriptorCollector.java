/*
 * During construction, loads every file in the collection whose path ends in
 * liferay-marketplace.properties, in any case, as Properties. Each result is keyed by the file's
 * canonical-or-absolute path. A file that fails to load is logged, and a file that yields no
 * entries is not stored.
 */
package com.liferay.tools.patching.validation;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;

public class MarketplaceDescriptorCollector {
	private static Logger logger = Logger.getLogger(MarketplaceDescriptorCollector.class);
	private Collection files;
	private Map<String, Properties> propertiesByPath = new HashMap<>();
	
	public MarketplaceDescriptorCollector(Collection files)
	{
		if (!files.isEmpty()) {
			this.files = files;
		} else {
			this.files = Collections.emptyList();
		}
		loadProperties();
	}
	
	public final Map<String, Properties> getPropertiesByPath()
	{
		return this.propertiesByPath;
	}
	
	private void loadProperties()
	{
		// The collection is raw, so any element that isn't a TFile makes this loop throw
		// ClassCastException.
		for (TFile source : (Collection<TFile>) this.files)
		{
			if (!source.getCanOrAbsPath().toLowerCase().endsWith("liferay-marketplace.properties")) {
				continue;
			}
			Properties properties = new Properties();
			// The stream is closed by try-with-resources even when loading fails.
			try (InputStream stream = new TFileInputStream(source.toString()))
			{
				properties.load(stream);
			}
			catch (Exception exception)
			{
				logger.error("Problem during loading the properties file: " + source);
				logger.debug(exception);
			}
			// A load that fails partway still stores the entries read before the error.
			if (!properties.isEmpty()) {
				this.propertiesByPath.put(source.getCanOrAbsPath(), properties);
			}
		}
	}
}
