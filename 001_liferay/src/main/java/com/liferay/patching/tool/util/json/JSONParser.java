/*
 * Turns the JSON text of patch metadata files into Java lists, model objects and a flat key-value
 * map. Each public method parses one JSON string with org.json and hands the root object or array
 * to private readers. Those readers build up the result as they go, or write into one shared
 * HashMap under dotted keys such as "patch.id" or under plain keys such as "jar_files". Any
 * required key that is absent fails the whole parse. Optional keys are skipped with a debug log
 * entry.
 */
package com.liferay.patching.tool.util.json;

import com.liferay.patching.tool.error.DocumentationFileParseException;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.patches.model.JarFileChangeEntry;
import com.liferay.patching.tool.patches.model.LPKGChangeEntry;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.patching.tool.util.ArchiveVersionUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	/**
	 * Expects a top-level JSON array and returns each element's toString form, in array order.
	 */
	public List<String> parseBackupCatalogue(String jsonFileContent) {
		return _readJsonArrayAsList(jsonFileContent);
	}

	/**
	 * Strips versions by default, so checksum entries are keyed by version-free archive names.
	 */
	public List<FileChecksum> parseChecksum(String jsonFileContent) {
		return parseChecksum(jsonFileContent, true);
	}

	/**
	 * The root must be a JSON array of objects, each with "file" and "checksum"; malformed text
	 * throws a JSONException from the JSONArray constructor.
	 */
	public List<FileChecksum> parseChecksum(
		String jsonFileContent, boolean noVersions) {

		JSONArray documentationRoot = new JSONArray(jsonFileContent);

		return _readFileChecksums(documentationRoot, noVersions);
	}

	/**
	 * The root must be a JSON object; everything read from it lands in one map, which callers read
	 * by string key.
	 */
	public Map<String, Object> parseDocumentation(String jsonFileContent) {
		JSONObject documentationRoot = new JSONObject(jsonFileContent);

		return _parseDocumentation(documentationRoot);
	}

	/**
	 * Parsed the same way as the backup catalogue and the new-files list: a flat array of strings.
	 */
	public List<String> parseNewArchives(String jsonFileContent) {
		return _readJsonArrayAsList(jsonFileContent);
	}

	public List<String> parseNewFiles(String jsonFileContent) {
		return _readJsonArrayAsList(jsonFileContent);
	}

	/**
	 * Each element of the root array must itself be a two-element array holding the old name and
	 * then the new name.
	 */
	public List<RenamesListEntry> parseRenamesListDocumentation(
		String jsonFileContent) {

		JSONArray documentationRoot = new JSONArray(jsonFileContent);

		return _parseRenamesList(documentationRoot);
	}

	/**
	 * Each section is fetched with getJSONObject or getJSONArray, which throw JSONException when
	 * the key is absent or has the wrong type. So "patch", "build", "fixed-issues",
	 * "patching-tool", "files" and "file-checksums" are all required, and the first missing one
	 * stops the parse with nothing returned.
	 */
	private Map<String, Object> _parseDocumentation(JSONObject rootObject) {
		Map<String, Object> documentationMap = new HashMap<>();

		// Patch

		JSONObject patchObject = rootObject.getJSONObject("patch");

		_readPatchAttributes(documentationMap, patchObject);

		// Build

		JSONObject buildObject = rootObject.getJSONObject("build");

		_readBuildAttributes(documentationMap, buildObject);

		// Fixed-issues

		JSONArray fixedIssuesJSONArray = rootObject.getJSONArray(
			"fixed-issues");

		_readFixedIssues(documentationMap, fixedIssuesJSONArray);

		// Patching Tool Metadata

		JSONObject patchingToolObject = rootObject.getJSONObject(
			"patching-tool");

		_readPatchingToolMetaData(documentationMap, patchingToolObject);

		// File Changes

		_readFileChanges(documentationMap, rootObject);

		// Checksum file checksums

		JSONObject fileChecksumsJSONObject = rootObject.getJSONObject(
			"file-checksums");

		_readChecksumFileChecksums(documentationMap, fileChecksumsJSONObject);

		return documentationMap;
	}

	/**
	 * Any failure on an element is wrapped in DocumentationFileParseException; no partial list is
	 * returned. That covers an element that is not an array, or an index out of range when an
	 * element has fewer than two entries.
	 */
	private List<RenamesListEntry> _parseRenamesList(JSONArray rootArray) {
		List<RenamesListEntry> renamesListEntries = new ArrayList<>();

		try {
			rootArray.forEach(
				item -> {
					JSONArray line = (JSONArray)item;

					// Elements after index 1 are ignored; numbers are accepted and turned into
					// text through toString.
					String oldName = line.get(0).toString();
					String newName = line.get(1).toString();

					renamesListEntries.add(
						new RenamesListEntry(oldName, newName));
				});

			return renamesListEntries;
		}
		catch (Exception e) {
			_log.debug(e, e);
			_log.debug("Cannot parse the renames list");

			throw new DocumentationFileParseException(e);
		}
	}

	/**
	 * Writes the "build." keys; only "id" and "date" may be missing or fail without ending the
	 * parse.
	 */
	private void _readBuildAttributes(
		Map<String, Object> dataMap, JSONObject buildObject) {

		try {
			dataMap.put("build.id", buildObject.getString("id"));
		}
		catch (JSONException jsone) {
			_log.debug("Build Id is not present");
		}

		// Unlike the id, these two keys are required, so a missing one throws JSONException to the
		// caller.
		dataMap.put("build.git-revision", buildObject.getString("git-revision"));
		dataMap.put("build.name", buildObject.getString("name"));

		// The "date" key itself must be present, because getString runs before the ParseException
		// guard.
		String buildDateAsAString = buildObject.getString("date");
		// Parses RFC 1123 style text such as "Tue, 05 Mar 2019 10:15:30 GMT". Day and month names
		// are matched against the default locale.
		DateFormat inputFormat = new SimpleDateFormat(
			"E, dd MMM yyyy HH:mm:ss z");

		Date buildDate = null;

		try {
			buildDate = inputFormat.parse(buildDateAsAString);

			dataMap.put("build.date", buildDate);
		}
		catch (ParseException pe) {
			_log.debug(pe, pe);
			_log.debug("Cannot parse the build date");
		}
	}

	/**
	 * Stores the checksum of the main file as a single FileChecksum under "main-checksum",
	 * unchanged by any version stripping.
	 */
	private void _readChecksumFileChecksums(
		Map<String, Object> dataMap, JSONObject fileChecksumsJSONObject) {

		String file = fileChecksumsJSONObject.getString("file");
		String checksum = fileChecksumsJSONObject.getString("checksum");

		dataMap.put("main-checksum", new FileChecksum(file, checksum));
	}

	/**
	 * Splits the "files" section three ways, into LPKG changes, JAR changes and other files; all
	 * three sub-keys are required.
	 */
	private void _readFileChanges(
		Map<String, Object> dataMap, JSONObject rootObject) {

		JSONObject filesJsonObject = rootObject.getJSONObject("files");

		// LPKG files changes

		JSONArray lpkgJsonArray = filesJsonObject.getJSONArray("lpkg_files");

		_readLPKGFileChanges(dataMap, lpkgJsonArray);

		// JAR file changes

		JSONArray jarFileChangesJsonArray = filesJsonObject.getJSONArray(
			"jar_files");

		_readJarFileChanges(dataMap, jarFileChangesJsonArray);

		// Other files changes

		JSONObject otherFilesChangesJsonObject = filesJsonObject.getJSONObject(
			"other_files");

		_readOtherFilesChanges(dataMap, otherFilesChangesJsonObject);
	}

	private List<FileChecksum> _readFileChecksums(
		JSONArray fileChecksumsJSONArray, boolean noVersions) {

		List<FileChecksum> fileChecksums = new ArrayList<FileChecksum>();

		fileChecksumsJSONArray.forEach(
			object -> {
				JSONObject actualObject = (JSONObject)object;

				String file = actualObject.getString("file");
				String checksum = actualObject.getString("checksum");

				// When noVersions is set and ArchiveVersionUtil reports a versioned archive name,
				// the name is replaced by what removeVersion returns before it is stored.
				if (noVersions && ArchiveVersionUtil.versionedArchive(file)) {
					file = ArchiveVersionUtil.removeVersion(file);
				}

				fileChecksums.add(
					new FileChecksum(file, checksum));
			});

		return fileChecksums;
	}

	/**
	 * Issue entries are kept as their toString text, in order, under "fixed-issues".
	 */
	private void _readFixedIssues(
		Map<String, Object> dataMap, JSONArray fixedIssuesJSONArray) {

		List<String> fixedIssuesList = new ArrayList<String>();

		fixedIssuesJSONArray.forEach(
			issue -> {
				fixedIssuesList.add(issue.toString());
			});

		dataMap.put("fixed-issues", fixedIssuesList);
	}

	/**
	 * The entries are built in array order by _readJarFileEntry, and a failure in any one of them
	 * aborts the whole list.
	 */
	private void _readJarFileChanges(
		Map<String, Object> dataMap, JSONArray jarFilesJsonArray) {

		List<JarFileChangeEntry> jarFileEntries = new ArrayList<>();

		jarFilesJsonArray.forEach(
			object -> {
				JSONObject actualObject = (JSONObject)object;

				JarFileChangeEntry entry = _readJarFileEntry(actualObject);

				jarFileEntries.add(entry);
			});

		dataMap.put("jar_files", jarFileEntries);
	}

	/**
	 * The reads for "old_name" and "change_type" sit outside any try, so a missing key there
	 * surfaces as a plain JSONException. The later keys are wrapped in
	 * DocumentationFileParseException instead. All five keys are required even when their arrays
	 * are empty.
	 */
	private JarFileChangeEntry _readJarFileEntry(JSONObject jarEntryObject) {
		String oldJarName = jarEntryObject.getString("old_name");
		String changeType = jarEntryObject.getString("change_type");

		// The empty default is never returned, because a missing "new_name" throws before the
		// constructor is reached.
		String newJarName = "";

		try {
			newJarName = jarEntryObject.getString("new_name");
		}
		catch (JSONException jsone) {
			_log.debug(jsone, jsone);
			_log.debug("Missing 'new_new' name attribute for " + oldJarName);

			throw new DocumentationFileParseException(jsone);
		}

		JSONArray removed = null;

		List<String> removedFiles = new ArrayList<String>();

		try {
			removed = jarEntryObject.getJSONArray("removed");

			removed.forEach(
				file -> {
					removedFiles.add(file.toString());
				});
		}
		catch (JSONException jsone) {
			_log.debug(jsone, jsone);
			_log.debug("Missing 'removed' attribute for " + oldJarName);

			throw new DocumentationFileParseException(jsone);
		}

		JSONArray added = null;

		List<String> addedFiles = new ArrayList<String>();

		try {
			added = jarEntryObject.getJSONArray("added");

			added.forEach(
				file -> {
					addedFiles.add(file.toString());
				});
		}
		catch (JSONException jsone) {
			_log.debug(jsone, jsone);
			_log.debug("Missing 'added' attribute for " + oldJarName);

			throw new DocumentationFileParseException(jsone);
		}

		JSONArray modified = null;

		List<String> modifiedFiles = new ArrayList<String>();

		try {
			modified = jarEntryObject.getJSONArray("modified");

			modified.forEach(
				file -> {
					modifiedFiles.add(file.toString());
				});
		}
		catch (JSONException jsone) {
			_log.debug(jsone, jsone);
			_log.debug("Missing 'modified' attribute for " + oldJarName);

			throw new DocumentationFileParseException(jsone);
		}

		return new JarFileChangeEntry(
			oldJarName, newJarName, changeType, addedFiles, modifiedFiles,
			removedFiles);
	}

	/**
	 * Shared by the three flat-list parsers; an empty array yields an empty list.
	 */
	private List<String> _readJsonArrayAsList(String jsonFileContent) {
		JSONArray doc = new JSONArray(jsonFileContent);

		List<String> fileList = new ArrayList<>();

		doc.forEach(
			row -> {
				fileList.add(row.toString());
			});

		return fileList;
	}

	/**
	 * Builds one LPKGChangeEntry for each element, picking the fields to read from "change_type".
	 * A "removed" entry needs only path and type. An "added" entry also needs "modified_jars" and
	 * "added_files". Any other value needs all four arrays.
	 */
	private void _readLPKGFileChanges(
		Map<String, Object> dataMap, JSONArray lpkgFilesJsonArray) {

		List<LPKGChangeEntry> lpkgFileEntries = new ArrayList<>();

		lpkgFilesJsonArray.forEach(
			object -> {
				JSONObject actualObject = (JSONObject)object;

				String lpkgPath = actualObject.getString("path");
				String changeType = actualObject.getString("change_type");

				if (changeType.equals("removed")) {
					LPKGChangeEntry newEntry = new LPKGChangeEntry(
						lpkgPath, changeType);

					lpkgFileEntries.add(newEntry);

					// Returning from the lambda only ends work on this element, acting like
					// continue; iteration goes on with the next one.
					return;
				}
				else if (changeType.equals("added")) {
					JSONArray addedJarJSONArray = null;

					List<JarFileChangeEntry> jarFileEntries = new ArrayList<>();

					try {
						// For an added LPKG, the JARs it contains are still listed under
						// "modified_jars" and parsed with the same JAR entry reader.
						addedJarJSONArray = actualObject.getJSONArray(
							"modified_jars");

						addedJarJSONArray.forEach(
							entry -> {
								JSONObject jarEntryObject = (JSONObject)entry;

								JarFileChangeEntry jarFileChangeEntry =
									_readJarFileEntry(jarEntryObject);

								jarFileEntries.add(jarFileChangeEntry);
							});
					}
					catch (JSONException jsone) {
						_log.debug(jsone, jsone);
						_log.debug(
							"Missing 'modified_jars' attribute for " +
								lpkgPath);

						throw new DocumentationFileParseException(jsone);
					}

					JSONArray addedFiles = null;

					List<String> addedFilesList = new ArrayList<String>();

					try {
						addedFiles = actualObject.getJSONArray("added_files");

						addedFiles.forEach(
							file -> {
								addedFilesList.add(file.toString());
							});
					}
					catch (JSONException jsone) {
						_log.debug(jsone, jsone);
						_log.debug(
							"Missing 'added_files' attribute for " + lpkgPath);

						throw new DocumentationFileParseException(jsone);
					}

					// An added LPKG gets empty lists for modified and removed files;
					// Collections.emptyList is immutable, so callers must not add to those two
					// lists.
					LPKGChangeEntry newEntry = new LPKGChangeEntry(
						lpkgPath, changeType, jarFileEntries, addedFilesList,
						Collections.emptyList(), Collections.emptyList());

					lpkgFileEntries.add(newEntry);

					return;
				}

				// Reached for every change type other than "removed" and "added", such as a
				// modification.
				JSONArray modifiedJarJSONArray = null;

				List<JarFileChangeEntry> jarFileEntries = new ArrayList<>();

				try {
					modifiedJarJSONArray = actualObject.getJSONArray(
						"modified_jars");

					// Errors thrown by _readJarFileEntry are already
					// DocumentationFileParseException, so they pass through the JSONException
					// catch below unchanged.
					modifiedJarJSONArray.forEach(
						entry -> {
							JSONObject jarEntryObject = (JSONObject)entry;

							JarFileChangeEntry jarFileChangeEntry =
								_readJarFileEntry(jarEntryObject);

							jarFileEntries.add(jarFileChangeEntry);
						});
				}
				catch (JSONException jsone) {
					_log.debug(jsone, jsone);
					_log.debug(
						"Missing 'modified_jars' attribute for " + lpkgPath);

					throw new DocumentationFileParseException(jsone);
				}

				JSONArray modifiedFiles = null;

				List<String> modifiedFilesList = new ArrayList<String>();

				try {
					modifiedFiles = actualObject.getJSONArray("modified_files");

					modifiedFiles.forEach(
						file -> {
							modifiedFilesList.add(file.toString());
						});
				}
				catch (JSONException jsone) {
					_log.debug(jsone, jsone);
					_log.debug(
						"Missing 'modified_files' attribute for " + lpkgPath);

					throw new DocumentationFileParseException(jsone);
				}

				JSONArray removedFiles = null;

				List<String> removedFilesList = new ArrayList<String>();

				try {
					removedFiles = actualObject.getJSONArray("removed_files");

					removedFiles.forEach(
						file -> {
							removedFilesList.add(file.toString());
						});
				}
				catch (JSONException jsone) {
					_log.debug(jsone, jsone);
					_log.debug(
						"Missing 'removed_files' attribute for " + lpkgPath);

					throw new DocumentationFileParseException(jsone);
				}

				JSONArray addedFiles = null;

				List<String> addedFilesList = new ArrayList<String>();

				try {
					addedFiles = actualObject.getJSONArray("added_files");

					addedFiles.forEach(
						file -> {
							addedFilesList.add(file.toString());
						});
				}
				catch (JSONException jsone) {
					_log.debug(jsone, jsone);
					_log.debug(
						"Missing 'added_files' attribute for " + lpkgPath);

					throw new DocumentationFileParseException(jsone);
				}

				LPKGChangeEntry newEntry = new LPKGChangeEntry(
					lpkgPath, changeType, jarFileEntries, addedFilesList,
					modifiedFilesList, removedFilesList);

				lpkgFileEntries.add(newEntry);
			});

		dataMap.put("lpkg_changes", lpkgFileEntries);
	}

	/**
	 * These lists go into the top-level map keys "removed_files", "modified_files" and
	 * "added_files". The three arrays are required, and a missing one throws JSONException.
	 */
	private void _readOtherFilesChanges(
		Map<String, Object> dataMap, JSONObject otherFilesChangesJsonObject) {

		// Removed files

		JSONArray removedFilesJsonArray = otherFilesChangesJsonObject.
			getJSONArray("removed_files");

		List<String> removedFilesList = new ArrayList<String>();

		removedFilesJsonArray.forEach(
			path -> {
				removedFilesList.add(path.toString());
			});

		dataMap.put("removed_files", removedFilesList);

		// Modified files

		JSONArray modifiedFilesJsonArray = otherFilesChangesJsonObject.
			getJSONArray("modified_files");

		List<String> modifiedFilesList = new ArrayList<String>();

		modifiedFilesJsonArray.forEach(
			path -> {
				modifiedFilesList.add(path.toString());
			});

		dataMap.put("modified_files", modifiedFilesList);

		// Added files

		JSONArray addedFilesJsonArray = otherFilesChangesJsonObject.
			getJSONArray("added_files");

		List<String> addedFilesList = new ArrayList<String>();

		addedFilesJsonArray.forEach(
			path -> {
				addedFilesList.add(path.toString());
			});

		dataMap.put("added_files", addedFilesList);
	}

	/**
	 * Writes the "patch." keys. "built-for", "id", "name", "type", "product" and "rank" are
	 * required; the others are optional.
	 */
	private void _readPatchAttributes(
		Map<String, Object> dataMap, JSONObject patchObject) {

		dataMap.put("patch.built-for", patchObject.getString("built-for"));
		dataMap.put("patch.id", patchObject.getString("id"));
		dataMap.put("patch.name", patchObject.getString("name"));
		dataMap.put("patch.type", patchObject.getString("type"));

		try {
			dataMap.put(
				"patch.customer-ticket",
				patchObject.getString("customer-ticket"));
		}
		catch (JSONException jsone) {
			_log.debug("No 'customer-ticket' attribute found");
		}

		try {
			// Uses get rather than getString, so the stored value is whatever JSON type the
			// document holds, such as a string or a JSONObject.
			dataMap.put("patch.requirements", patchObject.get("requirements"));
		}
		catch (JSONException jsone) {
			_log.debug("No 'requirements' attribute found");
		}

		try {
			dataMap.put("patch.component", patchObject.getString("component"));
		}
		catch (JSONException jsone) {
			_log.debug("No 'component' attribute found");
		}

		dataMap.put("patch.product", patchObject.getString("product"));

		// Only a missing "version" key is tolerated. A non-numeric string such as "7a" throws
		// NumberFormatException out of this method.
		try {
			String version = patchObject.getString("version");

			// Stored as an Integer, so "12" becomes 12 and callers can compare it numerically.
			dataMap.put("patch.version", Integer.parseInt(version));
		}
		catch (JSONException jsone) {
			_log.debug("No 'version' attribute found");
		}

		dataMap.put("patch.rank", patchObject.getString("rank"));
	}

	private void _readPatchingToolMetaData(
		Map<String, Object> dataMap, JSONObject patchingToolObject) {

		// Both keys are required here. The version text must parse as an int, or
		// NumberFormatException reaches the caller.
		String ptVersion = patchingToolObject.getString("version");

		dataMap.put("patching-tool.version", Integer.parseInt(ptVersion));

		dataMap.put(
			"patching-tool.incompatible-version-message",
			patchingToolObject.getString("incompatible-version-message"));
	}

	/**
	 * Debug-level logging used by every reader for missing optional keys and for parse failures.
	 */
	private static Logger _log = LogManager.getLogger(JSONParser.class);
}
