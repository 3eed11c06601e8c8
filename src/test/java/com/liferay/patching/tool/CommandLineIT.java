package com.liferay.patching.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.tools.patching.ToolHome;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The newer command line, started as a user starts it from the tool home.
 */
public class CommandLineIT {

	@Test
	public void testHelpForOneCommand() throws Exception {
		ToolHome.Result result = new ToolHome(_dir).runClass(
			_MAIN, "install", "help");

		assertEquals(0, result.exit, result.toString());
		assertTrue(result.out.startsWith("install [force]"), result.toString());
	}

	@Test
	public void testVersion() throws Exception {
		ToolHome.Result result = new ToolHome(_dir).runClass(_MAIN, "version");

		assertEquals(0, result.exit, result.toString());
		assertTrue(
			result.out.matches("Patching-tool version: \\S+\\R"),
			result.toString());
	}

	private static final String _MAIN =
		"com.liferay.patching.tool.cli.PatchingTool";

	@TempDir
	private Path _dir;

}
