/*
 * Runs the packaged tool end to end through ToolHome, which links the build's lib jars into a new
 * temporary home for each test and starts java -jar in a separate JVM. The tests check the help
 * text and the version line against the jar's manifest.
 */
package com.liferay.tools.patching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program, started as a user starts it from the tool home.
 */
public class PatcherIT {

	@Test
	public void testHelp() throws Exception {
		ToolHome toolHome = new ToolHome(_dir);

		ToolHome.Result result = toolHome.run("help");

		// Passing result.toString() as the message puts the exit code and all captured output into
		// any failure report.
		assertEquals(0, result.exit, result.toString());
		assertTrue(
			result.out.startsWith("Usage: java -jar lib/patching-tool.jar"),
			result.toString());
		assertTrue(result.out.contains("  agent-install "), result.toString());

		// Help with a command name prints that command's usage instead of the general one.
		result = toolHome.run("help", "install");

		assertEquals(0, result.exit, result.toString());
		assertTrue(
			result.out.startsWith("Usage: [profile] install [-force]"),
			result.toString());
	}

	@Test
	public void testVersion() throws Exception {
		String version;

		// The expected version comes from the manifest of the jar in the build's tool home, so the
		// test needs no fixed value.
		try (JarFile jarFile = new JarFile(
				Paths.get(System.getProperty("tool.home"), "lib", "patching-tool.jar").toFile())) {

			version = jarFile.getManifest().getMainAttributes().getValue(
				"Patching-Tool-Version");
		}

		ToolHome.Result result = new ToolHome(_dir).run("version");

		assertEquals(0, result.exit, result.toString());
		// The trailing newline makes the version fill the rest of the line, so manifest version
		// 7.1 would not pass on output 7.10.
		assertTrue(
			result.out.startsWith("Patching-tool version: " + version + "\n"),
			result.toString());
	}

	@TempDir
	private Path _dir;

}
