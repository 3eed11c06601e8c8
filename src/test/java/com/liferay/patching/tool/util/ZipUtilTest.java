/*
 * Builds a zip holding a JSON entry and a nested jar, then drives ZipUtil's read and copy methods
 * against it, including a missing entry and a class stored inside the nested jar. Afterwards it
 * scans the process's open file descriptors and requires that none of them still points at either
 * archive.
 */
package com.liferay.patching.tool.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading or copying an entry of a patch leaves no archive open, found or not.
 */
public class ZipUtilTest {

	@Test
	public void testArchivesAreClosed() throws Exception {
		// The inner jar is built only in memory, so outer.zip is the sole archive on disk; its
		// bytes become the lib/inner.jar entry.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();

		try (ZipOutputStream zip = new ZipOutputStream(jar)) {
			_put(zip, "c/D.class", "class".getBytes());
		}

		Path outer = _dir.resolve("outer.zip");

		try (ZipOutputStream zip = new ZipOutputStream(
				Files.newOutputStream(outer))) {

			_put(zip, "checksums.json", "{}".getBytes());
			_put(zip, "lib/inner.jar", jar.toByteArray());
		}

		ZipUtil zipUtil = new ZipUtil();
		File file = _dir.resolve("copy").toFile();

		assertEquals(
			"{}", zipUtil.getFileContentInZIP(outer.toString(), "checksums.json"));
		// A missing entry yields null, and the descriptor scan below still requires the archive to
		// be closed on that path.
		assertNull(zipUtil.getFileContentInZIP(outer.toString(), "none.json"));

		zipUtil.copyFileInZIPtoFile(outer.toString(), "checksums.json", file);
		// The entry path runs through the nested jar, lib/inner.jar inside outer.zip and then
		// c/D.class inside it; this copy replaces the JSON just written to file, so the file then
		// reads "class".
		zipUtil.copyClassFileInZIPToFile(
			outer.toString(), "lib/inner.jar/c/D.class", file);

		assertEquals("class", Files.readString(file.toPath()));

		zipUtil.copyClassFileInZIPToGivenFolder(
			outer.toString(), "lib/inner.jar/c/D.class", file.getPath());

		List<String> open;

		// On Linux each entry of /proc/self/fd is a symbolic link to whatever that descriptor has
		// open; links that cannot be read become empty strings, which the name filter then drops.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			open = fds.map(
				fd -> {
					try {
						return Files.readSymbolicLink(fd).toString();
					}
					catch (Exception e) {
						return "";
					}
				}
			).filter(
				link -> link.contains("outer.zip") || link.contains("inner.jar")
			).collect(
				Collectors.toList()
			);
		}

		assertTrue(open.isEmpty(), open.toString());
	}

	private void _put(ZipOutputStream zip, String name, byte[] bytes)
		throws Exception {

		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	@TempDir
	private Path _dir;

}
