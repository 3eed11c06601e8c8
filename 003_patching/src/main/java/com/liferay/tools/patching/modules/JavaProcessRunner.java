/*
 * Launches a separate JVM, using the java binary of the current runtime, with the given arguments
 * and collects its combined output and exit code. runProcess must be called before the getters
 * return anything other than their defaults, an empty string and -1. Nonzero results come either
 * from the child itself or from this class: 1 when reading output failed, 2 when starting or
 * waiting failed.
 */
package com.liferay.tools.patching.modules;

import com.liferay.tools.patching.util.StreamProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * To run a Java class with parameters.
 *
 */
public class JavaProcessRunner {

    public JavaProcessRunner(String... params) {
        this._params = params;
    }

    public String getProcessOutput() {
        return _output;
    }

    public int getProcessResult() {
        return _processResult;
    }

    public void runProcess() {
        List<String> command = new ArrayList<String>();
        command.add(JAVA_BIN);
        command.addAll(Arrays.asList(_params));

        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets the single StreamProcessor thread drain everything, so
        // the child cannot block on a full, unread second pipe.
        pb.redirectErrorStream(true);

        try {
            Process p = pb.start();

            StreamProcessor streamProcessor = new StreamProcessor(p.getInputStream());
            streamProcessor.start();

            _processResult = p.waitFor();

            // Joining after waitFor makes sure the reader has consumed all output before it is
            // fetched.
            streamProcessor.join();

            _output = streamProcessor.getOutput();
            IOException ioe = streamProcessor.getException();

            if (ioe != null) {
                _log.error(ioe, ioe);

                // A read failure replaces the child's real exit code with 1.
                _processResult = 1;
            }
        }
        catch (IOException | InterruptedException e) {
            _log.error(e, e);

            // A failure to start the process, or an interrupt while waiting, is reported as 2.
            _processResult = 2;
        }
    }

    private static Logger _log = Logger.getLogger(JavaProcessRunner.class);

    private String _output = "";
    private String[] _params;
    private int _processResult = -1;

    /**
     * The Java binary path of the running Java process
     */
    public static final String JAVA_BIN = System.getProperty("java.home")
            .concat(File.separator).concat("bin")
            .concat(File.separator).concat("java");

    static {
        _log.debug("Java binary:" + JAVA_BIN);
    }

}
