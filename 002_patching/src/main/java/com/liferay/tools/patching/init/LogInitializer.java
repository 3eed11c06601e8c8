/*
 * Configures log4j once from the bundled META-INF/patching-tool-log4j.xml, and can start an
 * internal-module initializer found by reflection.
 */
package com.liferay.tools.patching.init;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class LogInitializer
{
	private static Logger logger;
	private static boolean initialized;
	
	public static synchronized void initialize()
	{
		// The synchronized method and this flag make repeated calls do nothing.
		if (initialized) {
			return;
		}
		DOMConfigurator.configure(LogInitializer.class.getClassLoader().getResource("META-INF/patching-tool-log4j.xml"));
		
		if ((logger = Logger.getLogger(LogInitializer.class)).isDebugEnabled()) {
			logger.debug("Log4j has been initialized.");
		}
		initialized = true;
	}
	
	public static void initInternalModules()
	{
		try
		{
			// The initializer class is looked up at runtime, and its no-argument init runs on a
			// new instance. Any failure is swallowed, including an absent class. initialize must
			// run first because it sets the logger.
			Class<?> initClass = Class.forName("com.liferay.tools.patching.internal.InitUtil");
			initClass.getMethod("init").invoke(initClass.newInstance(), new Object[0]);
			
			logger.debug("Internal modules had been initialized.");
		}
		catch (Exception exception) {}
	}
}
