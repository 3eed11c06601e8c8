package com.liferay.tools.patching.init;

import java.lang.reflect.Method;
import java.net.URL;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Initialize Log4j, process the configuration file and initialize the internal modules.
 *
 */
public class Init {

    /**
     * Initialize Log4j from the XML configuration found on the class path
     */
    public synchronized static void init() {
        // Synchronized with this flag so Log4j is configured once, however many callers arrive.
        if (_initialized) {
            return;
        }

        ClassLoader classLoader = Init.class.getClassLoader();

        URL url = classLoader.getResource(_LOG_4J_PATH);
        DOMConfigurator.configure(url);

        _log = Logger.getLogger(Init.class);
        if (_log.isDebugEnabled()) {
            _log.debug("Log4j has been initialized.");
        }

        _initialized = true;
    }

    /**
     * Find and start the internal modules from the class path
     */
    public static void initModules() {
        try {
            // Loaded by name so the internal modules stay optional and any failure is ignored;
            // call init() first, as _log is assigned only there.
            Class<?> modules = Class.forName("com.liferay.tools.patching.internal.InitUtil");
            Method m = modules.getMethod("init");
            m.invoke(modules.newInstance());
            _log.debug("Internal modules had been initialized.");
        }
        catch (Exception e) {
            // internal modules are optional
        }
    }

    private static final String _LOG_4J_PATH = "META-INF/patching-tool-log4j.xml";

    private static Logger _log;

    private static boolean _initialized;
}
