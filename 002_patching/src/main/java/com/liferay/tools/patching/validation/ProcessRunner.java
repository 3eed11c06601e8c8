/*
 * Starts a child JVM using the running JRE's java binary with the given arguments. The child's
 * error stream is merged into its output, which a StreamGobbler thread collects while run waits
 * for exit. Afterwards getOutput and getExitCode give the result. The exit code is -1 before run,
 * 1 when reading the output failed, and 2 when starting or waiting failed.
 */
package com.liferay.tools.patching.validation;

import com.liferay.tools.patching.file.StreamGobbler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessRunner {
  /**
   * Built from java.home, so the child runs on the same Java installation; e.g. /usr/lib/jvm/jre
   * gives /usr/lib/jvm/jre/bin/java.
   */
  private static String javaBinary = System.getProperty("java.home")
    .concat(File.separator).concat("bin").concat(File.separator).concat("java");
  private static Logger logger = Logger.getLogger(ProcessRunner.class);
  private String[] arguments;
  private String output = "";
  private int exitCode = -1;
  
  static
  {
    logger.debug("Java binary:" + javaBinary);
  }
  
  public ProcessRunner(String... arguments)
  {
    this.arguments = arguments;
  }
  
  public final String getOutput()
  {
    return this.output;
  }
  
  public final int getExitCode()
  {
    return this.exitCode;
  }
  
  public final void run()
  {
    List<String> command;
    (command = new ArrayList<String>()).add(javaBinary);
    command.addAll(Arrays.asList(this.arguments));
    ProcessBuilder processBuilder;
    (processBuilder = new ProcessBuilder(command))
      .redirectErrorStream(true);
    try
    {
      Process process = processBuilder.start();
      StreamGobbler streamGobbler;
      (streamGobbler = new StreamGobbler(process
        .getInputStream())).start();
      this.exitCode = process.waitFor();
      // Joining after the exit ensures the gobbler has read everything before the output is taken.
      streamGobbler.join();
      this.output = streamGobbler.getOutput();
      IOException exception;
      if ((exception = streamGobbler.getException()) != null)
      {
        logger.error(exception, exception);
        this.exitCode = 1;
      }
    }
    catch (IOException|InterruptedException exception)
    {
      logger.error(exception, exception);
      // The output stays "" when starting fails.
      this.exitCode = 2;
    }
  }
}
