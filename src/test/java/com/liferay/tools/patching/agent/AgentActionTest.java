/*
 * Checks that the agent's premain runs the jar at lib/patching-tool.jar under patching.tool.home
 * with the agent-install command. It builds that jar in a temporary home, with FakeTool as its
 * only class and as Main-Class. It then sets the system properties and captures System.out while
 * premain runs, and expects FakeTool's echo in that output.
 */
package com.liferay.tools.patching.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AgentActionTest {

	/**
	 * Stands in for the tool's jar: says what it was asked to do.
	 */
	public static class FakeTool {

		public static void main(String[] args) {
			// Joining the arguments with spaces lets the assertion see exactly which command
			// premain passed.
			System.out.println("tool ran: " + String.join(" ", args));
		}

	}

	@Test
	public void testPremainRunsAgentInstallInHome(@TempDir Path home)
		throws Exception {

		Path lib = Files.createDirectories(home.resolve("lib"));

		Manifest manifest = new Manifest();

		Attributes attributes = manifest.getMainAttributes();

		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.put(Attributes.Name.MAIN_CLASS, FakeTool.class.getName());

		// The binary name becomes a resource path, e.g.
		// com/liferay/tools/patching/agent/AgentActionTest$FakeTool.class, which is read from the
		// test classpath into the jar.
		String entry = FakeTool.class.getName().replace('.', '/') + ".class";

		try (OutputStream out = Files.newOutputStream(
				lib.resolve("patching-tool.jar"));
			JarOutputStream jar = new JarOutputStream(out, manifest);
			InputStream in = FakeTool.class.getClassLoader(
				).getResourceAsStream(entry)) {

			jar.putNextEntry(new JarEntry(entry));
			in.transferTo(jar);
		}

		System.setProperty("patching.tool.home", home.toString());
		System.setProperty("patching.tool.agent.properties", "nohalt");

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream stdout = System.out;

		System.setOut(new PrintStream(output, true, "UTF-8"));

		try {
			// Calls premain directly with empty agent arguments and no Instrumentation instance.
			AgentAction.premain("", null);
		}
		finally {
			// Restored in finally, so a failing premain leaves no redirected output or properties
			// for other tests in the JVM.
			System.setOut(stdout);
			System.clearProperty("patching.tool.home");
			System.clearProperty("patching.tool.agent.properties");
		}

		assertTrue(
			output.toString("UTF-8").contains("tool ran: agent-install"),
			output.toString("UTF-8"));
	}

}
