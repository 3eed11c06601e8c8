/*
 * Launches the Patching Tool's agent-install command in a separate JVM before the portal starts,
 * and echoes that process's output on this VM's console. premain first reads the comma-separated
 * agent flags into the shared static fields _debug and _haltOnFailure. It then picks a working
 * folder from patching.tool.home, or from two folders above the agent jar. It runs
 * lib/patching-tool.jar there and prints the child's stdout, then its buffered stderr. A positive
 * exit value, or 2 on an IOException and 3 on an interruption, goes to _exit, which stops the VM
 * unless nohalt was given.
 */
package com.liferay.tools.patching.agent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;

/**
 * Java agent class to be executed before a regular Liferay Portal startup which
 * starts the Patching Tool <code>agent-install</code> command into a separate
 * JVM.
 *
 */
public class AgentAction {

    /**
     * Default JVM options to use on the separate JVM;
     */
    public static final String DEFAULT_JVM_OPTS = "-Xmx1024m -Xms512m";

    /**
     * Premain method required by Java's Instrumentation and called at VM
     * startup. This method starts a separate JVM to properly run the Patching
     * Tool install command.
     *
     * @param   agentArgs   Java agent arguments
     * @param   instr       Java Instrumentation object
     */
    public static void premain(String agentArgs, Instrumentation instr) {
        System.out.println("=======================================");
        System.out.println("Liferay Patching Startup Agent starts");
        System.out.println();
        // Must run before any _debug call, since it sets the flags that _debug and _exit read.
        _parseProperties();
        String baseFolder = System.getProperty("patching.tool.home", "");
        _debug("patching.tool.home system property: " + baseFolder);

        // patching.tool.home is optional
        if (baseFolder.length() == 0) {
            try {
                URL rootPath = AgentAction.class.getProtectionDomain()
                        .getCodeSource().getLocation();
                String agentJar = URLDecoder.decode(rootPath.getPath(),
                        "UTF-8");
                _debug("patching-tool-agent.jar path: " + agentJar);
                File agentJarFile = new File(agentJar);
                if (!agentJarFile.exists()) {
                    _debug("Couldn't find patching tool jar file here: "
                            + agentJar);
                }
                // The home is the jar's grandparent, so /opt/pt/lib/patching-tool-agent.jar gives
                // /opt/pt. Any exception here is printed and baseFolder stays empty.
                File patchingToolHome =
                        agentJarFile.getParentFile().getParentFile();
                if (patchingToolHome.exists()
                        && patchingToolHome.isDirectory()) {
                    baseFolder = patchingToolHome.getCanonicalPath();
                } else {
                    _debug("Home folder doesn't seem to be a directory.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        _debug("Base path: " + baseFolder);

        String javaBin = System.getProperty("java.home")
                    + File.separator + "bin" + File.separator + "java";
        _debug("Java binary: " + javaBin);

        int exit = 0;
        try {
            String jvmOpts =
                    System.getProperty("patching.tool.agent.jvm.opts",
                            DEFAULT_JVM_OPTS);
            // Runtime.exec with a single string splits it on whitespace, so jvmOpts may hold
            // several options; the default gives "…/java -Xmx1024m -Xms512m -jar
            // lib/patching-tool.jar agent-install".
            String cmd = javaBin + " " + jvmOpts
                    + " -jar lib/patching-tool.jar "
                    + "agent-install";

            _debug("Command to execute: " + cmd);
            BufferedReader input;
            InputStreamReader isr;
            // Executes command
            System.out.println("Executing Patching Tool in a separate JVM:");
            // The empty array gives the child an empty environment, and baseFolder as working
            // directory makes the relative lib/patching-tool.jar path resolve.
            Process p = Runtime.getRuntime().exec(cmd, new String[0],
                    new File(baseFolder));
            ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
            // Stderr is read on its own thread into memory while this thread reads stdout, so the
            // child cannot stall on a full error pipe.
            Thread errDrain = _drain(p.getErrorStream(), errBuf);
            isr = new InputStreamReader (p.getInputStream(), "UTF-8");
            input = new BufferedReader(isr);
            try {
                int c;
                while ((c = input.read()) != -1) {
                    System.out.print((char) c);
                }

                input.close();
                // Waiting for the drain thread ensures the whole stderr buffer is complete before
                // it is replayed after the stdout text.
                errDrain.join();
                isr = new InputStreamReader(
                        new ByteArrayInputStream(errBuf.toByteArray()), "UTF-8");
                input = new BufferedReader(isr);
                while ((c = input.read()) != -1) {
                    System.out.print((char) c);
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
                if (isr != null) {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }

            // The child's exit value decides below whether this VM may halt; 0 lets portal startup
            // continue.
            exit = p.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            exit = 2;
        } catch (InterruptedException e) {
            e.printStackTrace();
            exit = 3;
        }
        if (exit > 0) {
            _exit(exit);
        }
        System.out.println("=======================================");
    }

    /**
     * Both flags are set by _parseProperties from patching.tool.agent.properties.
     */
    private static boolean _debug = false;
    private static boolean _haltOnFailure = false;

    private static Thread _drain(
            final InputStream in, final ByteArrayOutputStream out) {
        // Bytes are copied one at a time until end of stream; a read error silently ends the copy
        // with whatever was buffered.
        Thread thread = new Thread(() -> {
            try {
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
            } catch (IOException e) {
                // do nothing
            }
        });
        // A daemon thread cannot keep the VM alive if the child never closes its error stream.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void _debug(String str) {
        if (_debug) {
            System.out.println("DEBUG: " + str);
        }
    }

    private static void _exit(int exit) {
        // With nohalt set this returns and premain carries on, so the portal starts despite the
        // failure.
        if (_haltOnFailure) {
            System.out.println("Patching Tool agent halts the VM with "
                    + "exit value " + exit);
            System.out.println("If you wish to continue, add nohalt to "
                    + "the patching.tool.agent.properties "
                    + "system properties.");
            System.exit(exit);
        }
    }

    private static void _parseProperties() {
        String properties = System
                .getProperty("patching.tool.agent.properties", "")
                .toLowerCase(new Locale("en", "US"));
        // Entries are not trimmed, so "Debug,NOHALT" lowercases to [debug, nohalt] and sets both
        // flags, while "debug, nohalt" leaves " nohalt" unmatched. An absent property yields [""],
        // so debug stays off and halting stays on.
        String[] props = properties.split(",");
        _debug = Arrays.asList(props).contains("debug");
        _haltOnFailure = !Arrays.asList(props).contains("nohalt");
    }
}
