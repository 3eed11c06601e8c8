package com.liferay.patching.tool.backup;

import com.liferay.patching.tool.catalogue.BackupCatalogue;
import com.liferay.patching.tool.service.ServiceRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Keeps the original files that an install replaces or removes, in a zip. Each file is stored
 * under its key, the file's patch path, for example "WAR_PATH/WEB-INF/web.xml" or
 * "<lpkg>/<jar>/<entry>". A key is saved once: the first original stays until a revert takes it
 * out.
 */
public class Backup {

	public Backup(String zipPath) {
		_zipPath = zipPath;
	}

	/**
	 * The list is the live key list: callers that restore a file remove its key from it.
	 */
	public List<String> asList() {
		return _keys;
	}

	public BackupCatalogue asCatalogue() {
		return new BackupCatalogue(asList());
	}

	public void close() throws IOException {
		_zipFileSystem.close();
	}

	public void deleteBackupZip() throws IOException {
		Files.deleteIfExists(Paths.get(_zipPath));
	}

	/**
	 * The path is relative, so its toString() is the key again.
	 */
	public Path getPathInZip(String key) {
		return _zipFileSystem.getPath(key);
	}

	public Path getPathInZip(String archive, String entry) {
		return _zipFileSystem.getPath(archive, entry);
	}

	/**
	 * Creates the zip if it is missing and lists the files it already holds.
	 */
	public void open() throws IOException, URISyntaxException {
		_zipFileSystem = ServiceRegistry.getFileService().getFileSystem(
			_zipPath);

		Path root = _zipFileSystem.getPath("/");

		_keys = new ArrayList<>();

		try (Stream<Path> paths = Files.walk(root)) {
			paths.filter(
				Files::isRegularFile
			).forEach(
				path -> _keys.add(root.relativize(path).toString())
			);
		}
	}

	/**
	 * Reads the current entry of the stream, which stays open. Returns false when the key is
	 * already saved.
	 */
	public boolean save(InputStream inputStream, String key)
		throws IOException {

		if (_keys.contains(key)) {
			return false;
		}

		Files.copy(inputStream, _createParentDirectories(key));

		_keys.add(key);

		return true;
	}

	/**
	 * The source may be in any file system. Returns false when it does not exist or the key is
	 * already saved.
	 */
	public boolean save(Path source, Path key) throws IOException {
		String keyString = key.toString();

		if (!Files.exists(source) || _keys.contains(keyString)) {
			return false;
		}

		Files.copy(source, _createParentDirectories(keyString));

		_keys.add(keyString);

		return true;
	}

	private Path _createParentDirectories(String key) throws IOException {
		Path path = getPathInZip(key);

		Path parent = path.getParent();

		if (parent != null) {
			Files.createDirectories(parent);
		}

		return path;
	}

	private List<String> _keys;
	private FileSystem _zipFileSystem;
	private final String _zipPath;

}
