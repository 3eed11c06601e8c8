package com.liferay.tools.patching;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A tool home in a temporary folder: its lib/ links the jars of the home that
 * the build leaves (system property tool.home), and the programs run in it in
 * a separate JVM, as a user runs them.
 */
public class ToolHome {

	public ToolHome(Path dir) throws IOException {
		_dir = dir;

		Path lib = Files.createDirectories(dir.resolve("lib"));

		File[] jars = Paths.get(
			System.getProperty("tool.home"), "lib").toFile().listFiles();

		for (File jar : jars) {
			if (jar.isFile()) {
				Files.createSymbolicLink(lib.resolve(jar.getName()), jar.toPath());
			}
		}
	}

	public Path getDir() {
		return _dir;
	}

	/**
	 * Runs java -jar lib/patching-tool.jar with the given arguments.
	 */
	public Result run(String... args) throws Exception {
		List<String> command = new ArrayList<>(
			Arrays.asList(_java(), "-jar", "lib/patching-tool.jar"));

		command.addAll(Arrays.asList(args));

		return exec(command);
	}

	/**
	 * Runs the main class from lib/patching-tool.jar with the given arguments.
	 */
	public Result runClass(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<>(
			Arrays.asList(_java(), "-cp", "lib/patching-tool.jar", mainClass));

		command.addAll(Arrays.asList(args));

		return exec(command);
	}

	/**
	 * Runs a script of stubs/ (python3 for .py, else bash) in the home.
	 */
	public Result stub(String script, String... args) throws Exception {
		List<String> command = new ArrayList<>(
			Arrays.asList(
				script.endsWith(".py") ? "python3" : "bash",
				Paths.get("stubs", script).toAbsolutePath().toString()));

		command.addAll(Arrays.asList(args));

		return exec(command);
	}

	public Result exec(List<String> command) throws Exception {
		ProcessBuilder processBuilder = new ProcessBuilder(command);

		processBuilder.directory(_dir.toFile());
		processBuilder.redirectErrorStream(true);

		Path output = Files.createTempFile("tool-output", ".txt");

		processBuilder.redirectOutput(output.toFile());

		Process process = processBuilder.start();

		if (!process.waitFor(180, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
		}

		String out = new String(
			Files.readAllBytes(output), StandardCharsets.UTF_8);

		Files.delete(output);

		return new Result(process.exitValue(), out);
	}

	/**
	 * Starts on 127.0.0.1 an HTTP proxy that asks for its credentials (407),
	 * then passes on the server's request for credentials (401); the headers
	 * with credentials that reach it are added to received.
	 */
	public static HttpServer startChallengingProxy(List<String> received)
		throws IOException {

		HttpServer server = HttpServer.create(
			new InetSocketAddress("127.0.0.1", 0), 0);

		server.createContext(
			"/",
			exchange -> {
				Headers headers = exchange.getRequestHeaders();

				for (String name :
						Arrays.asList("Proxy-Authorization", "Authorization")) {

					if (headers.containsKey(name)) {
						received.add(name + ": " + headers.getFirst(name));
					}
				}

				if (headers.containsKey("Proxy-Authorization")) {
					exchange.getResponseHeaders().add(
						"WWW-Authenticate", "Basic realm=\"server\"");
					exchange.sendResponseHeaders(401, -1);
				}
				else {
					exchange.getResponseHeaders().add(
						"Proxy-Authenticate", "Basic realm=\"proxy\"");
					exchange.sendResponseHeaders(407, -1);
				}

				exchange.close();
			});

		server.start();

		return server;
	}

	public static class Result {

		public Result(int exit, String out) {
			this.exit = exit;
			this.out = out;
		}

		@Override
		public String toString() {
			return "exit " + exit + ":\n" + out;
		}

		public final int exit;
		public final String out;

	}

	private static String _java() {
		return Paths.get(
			System.getProperty("java.home"), "bin", "java").toString();
	}

	private final Path _dir;

}
