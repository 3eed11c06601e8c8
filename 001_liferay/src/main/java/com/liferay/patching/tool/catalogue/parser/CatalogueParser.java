/*
 * Turns flat lists of changed paths into catalogue entries by matching the substrings ".lpkg",
 * ".jar" and ".war" and by counting ".jar". Paths outside LPKGs split into plain files and archive
 * contents, while paths inside an LPKG are grouped per LPKG and then per archive. Grouping uses
 * HashMaps, so the order of grouped entries follows hashing, not input order.
 */
package com.liferay.patching.tool.catalogue.parser;

import com.liferay.patching.tool.catalogue.model.CatalogueArchiveChange;
import com.liferay.patching.tool.catalogue.model.CatalogueLPKGChange;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CatalogueParser {

	public List<CatalogueLPKGChange> getLPKGChanges(List<String> changePaths) {
		List<CatalogueLPKGChange> catalogueLPKGChanges = new ArrayList<>();

		// Paths ending in ".lpkg" stand for the whole LPKG and become entries flagged to restore
		// as a file; they are not merged with entries built below for the same LPKG, so one name
		// can appear twice.
		List<String> lpkgFileChanges = changePaths.stream()
			.filter(changePath -> changePath.endsWith(".lpkg"))
			.collect(Collectors.toList());

		lpkgFileChanges.forEach(
			lpkg -> {
				CatalogueLPKGChange catalogueLPKGChange = new CatalogueLPKGChange(
					lpkg, true);

				catalogueLPKGChanges.add(catalogueLPKGChange);
			});

		List<String> lpkgSaves = changePaths.stream()
			.filter(
				changePath -> changePath.contains(".lpkg") &&
					!changePath.endsWith(".lpkg"))
			.collect(Collectors.toList());

		Map<String, List<String>> lpkgMap = new HashMap<>();

		lpkgSaves.forEach(
			line -> {
				int idx = line.indexOf(".lpkg");
				// idx + 5 keeps everything up to and including ".lpkg", so
				// "x/y.lpkg/c.jar/E.class" groups under "x/y.lpkg".
				String lpkgName = line.substring(0, idx + 5);

				List<String> list = lpkgMap.get(lpkgName);

				if (list == null) {
					list = new ArrayList<>();
					list.add(line);

					lpkgMap.put(lpkgName, list);
				}
				else {
					list.add(line);
				}
			});

		for (Map.Entry<String, List<String>> lpkgEntry : lpkgMap.entrySet()) {
			CatalogueLPKGChange catalogueLPKGChange = new CatalogueLPKGChange(
				lpkgEntry.getKey());

			List<String> lpkgList = lpkgEntry.getValue();

			// Archive contents are a ".jar" with something after it, a path with two or more
			// ".jar" such as "y.lpkg/a.jar/lib/b.jar", or anything below a ".war".
			List<String> archives = lpkgList.stream()
				.filter(
					path -> path.contains(".jar") &&
						(!path.endsWith(".jar") ||
							StringUtil.countMatches(path, ".jar") > 1) ||
						path.contains(".war") && !path.endsWith(".war"))
				.collect(Collectors.toList());

			Map<String, List<String>> archivesMap = new HashMap<>();

			archives.forEach(
				archive -> {
					int archiveIdx = archive.indexOf(".jar");
					int warIdx = archive.indexOf(".war/");

					// A ".war/" earlier than the first ".jar" wins, so
					// "y.lpkg/w.war/WEB-INF/lib/b.jar" files "WEB-INF/lib/b.jar" under "w.war".
					if (archiveIdx == -1 || warIdx != -1 && warIdx < archiveIdx) {
						archiveIdx = warIdx;
					}

					int lpkgidx = archive.indexOf(".lpkg");

					// Skips ".lpkg" plus one separator character. The example gives archive
					// "c.jar" and class path "E.class". The first ".jar" or ".war" wins.
					String archiveName = archive.substring(
						lpkgidx + 6, archiveIdx + 4);

					String classPath = archive.substring(archiveIdx + 5);

					List<String> list = archivesMap.get(archiveName);

					if (list == null) {
						list = new ArrayList<>();
						list.add(classPath);

						archivesMap.put(archiveName, list);
					}
					else {
						list.add(classPath);
					}
				});

			for (Map.Entry<String, List<String>> archiveEntry :
					archivesMap.entrySet()) {

				CatalogueArchiveChange catalogueArchiveChange =
					new CatalogueArchiveChange(
						archiveEntry.getKey(), archiveEntry.getValue());

				catalogueLPKGChange.addArchive(catalogueArchiveChange);
			}

			// Plain LPKG entries are paths with neither suffix, a single jar not inside a war, or
			// a path ending ".war"; "y.lpkg/d.txt" and "y.lpkg/c.jar" both land here.
			List<String> files = lpkgList.stream()
				.filter(
					path -> !path.contains(".jar") && !path.contains(".war") ||
						path.endsWith(".jar") &&
							StringUtil.countMatches(path, ".jar") == 1 &&
							!path.contains(".war/") ||
						path.endsWith(".war"))
				.collect(Collectors.toList());

			files.forEach(file -> catalogueLPKGChange.addFile(file));

			catalogueLPKGChanges.add(catalogueLPKGChange);
		}

		return catalogueLPKGChanges;
	}

	/**
	 * Each jar or war path outside any LPKG becomes its own entry, named by the full path, with no
	 * inner files; nothing is grouped or deduplicated.
	 */
	public List<CatalogueArchiveChange> getNewArchivesChanges(
		List<String> changePaths) {

		List<CatalogueArchiveChange> catalogueArchiveChanges =
			new ArrayList<>();

		changePaths.stream().forEach(
			path -> {
				if (!path.contains(".lpkg") &&
					(path.endsWith(".jar") || path.endsWith(".war"))) {

					catalogueArchiveChanges.add(
						new CatalogueArchiveChange(
							path, Collections.emptyList()));
				}
			});

		return catalogueArchiveChanges;
	}

	public List<CatalogueLPKGChange> getNewArchivesLPKGChanges(
		List<String> changePaths) {

		List<CatalogueLPKGChange> catalogueLPKGChanges = new ArrayList<>();

		Map<String, List<String>> lpkgMap = new HashMap<>();

		// Matches the suffix "lpkg" without the dot; each match is listed with the
		// remove-as-a-whole flag left at true.
		List<String> lpkgsOnly = changePaths.stream().filter(
			path -> path.endsWith("lpkg")).collect(Collectors.toList());

		lpkgsOnly.forEach(
			lpkg -> {
				CatalogueLPKGChange lpkgChange = new CatalogueLPKGChange(lpkg);

				catalogueLPKGChanges.add(lpkgChange);
			}
		);

		changePaths.stream().forEach(
			path -> {
				if (!path.endsWith(".jar") && !path.endsWith(".war")) {
					return;
				}

				if (!path.contains(".lpkg")) {
					return;
				}

				// An archive inside an LPKG already listed whole is dropped so it gets no second,
				// partial entry; the test is a plain substring match.
				boolean partOfAWholeRemovableLPKG = lpkgsOnly.stream().anyMatch(
					lpkg -> path.contains(lpkg)
				);

				if (partOfAWholeRemovableLPKG) {
					return;
				}

				// ".jar" is searched first and ".war" only when there is none, unlike
				// getLPKGChanges, which compares their positions.
				int archiveIdx = path.indexOf(".jar");

				if (archiveIdx == -1) {
					archiveIdx = path.indexOf(".war");
				}

				int lpkgidx = path.indexOf(".lpkg");

				String lpkgName = path.substring(0, lpkgidx + 5);

				// For "m/n.lpkg/p.jar" this yields LPKG "m/n.lpkg" and archive "p.jar"; a repeated
				// path adds the same archive name twice.
				String archiveName = path.substring(lpkgidx + 6,
					archiveIdx + 4);

				List<String> list = lpkgMap.get(lpkgName);

				if (list == null) {
					list = new ArrayList<>();
					list.add(archiveName);

					lpkgMap.put(lpkgName, list);
				}
				else {
					list.add(archiveName);
				}
			});

		for (Map.Entry<String, List<String>> lpkgEntry : lpkgMap.entrySet()) {
			String lpkgName = lpkgEntry.getKey();

			CatalogueLPKGChange lpkgChange = new CatalogueLPKGChange(lpkgName);

			// These LPKGs only gain some archives, so they are marked not to be removed as a
			// whole.
			lpkgChange.setRemoveitAsAWhole(false);

			List<String> archives = lpkgEntry.getValue();

			archives.forEach(
				archive -> lpkgChange.addArchive(
					new CatalogueArchiveChange(archive, Collections.emptyList())
				)
			);

			catalogueLPKGChanges.add(lpkgChange);
		}

		return catalogueLPKGChanges;
	}

	public List<CatalogueArchiveChange> parseArchiveChanges(
		List<String> changePaths) {

		List<CatalogueArchiveChange> catalogueArchivesListChange =
			new ArrayList<>();

		// Keeps non-LPKG paths that point inside a jar or war: "lib/a.jar/com/X.class" and
		// "lib/a.jar/lib/b.jar" qualify, while "lib/a.jar" and "w.war" are left to
		// parseFileChanges.
		List<String> archiveList = changePaths.stream().filter(
			changePath -> (!changePath.endsWith(".jar") ||
					changePath.endsWith(".jar") &&
						StringUtil.countMatches(changePath, ".jar") >= 2) &&
				!changePath.endsWith(".war") &&
				!changePath.contains(".lpkg") &&
				(changePath.contains(".jar") || changePath.contains(".war"))
		).collect(Collectors.toList());

		Map<String, List<String>> archiveMap = new HashMap<>();

		archiveList.forEach(
			archive -> {
				// The first ".jar" takes priority over ".war" regardless of position.
				int archiveIdx = archive.indexOf(".jar");

				if (archiveIdx == -1) {
					archiveIdx = archive.indexOf(".war");
				}

				// The archive name keeps its full leading path: "lib/a.jar/com/X.class" gives
				// "lib/a.jar" and class path "com/X.class".
				String archiveName = archive.substring(0, archiveIdx + 4);

				String classPath = archive.substring(archiveIdx + 5);

				List<String> list = archiveMap.get(archiveName);

				if (list == null) {
					list = new ArrayList<>();

					list.add(classPath);

					archiveMap.put(archiveName, list);
				}
				else {
					list.add(classPath);
				}
			});

		for (Map.Entry<String, List<String>> archiveEntry :
				archiveMap.entrySet()) {

			CatalogueArchiveChange catalogueArchiveChange =
				new CatalogueArchiveChange(
					archiveEntry.getKey(), archiveEntry.getValue());

			catalogueArchivesListChange.add(catalogueArchiveChange);
		}

		return catalogueArchivesListChange;
	}

	/**
	 * Plain files outside LPKGs: paths with no ".jar" that are not inside a war, or a single jar
	 * itself such as "lib/a.jar".
	 */
	public List<String> parseFileChanges(List<String> changePaths) {
		// Mirrors parseArchiveChanges: "lib/a.jar" stays here while "lib/a.jar/lib/b.jar" goes
		// there, and "w.war" stays here while "w.war/x.jsp" goes there.
		return changePaths.stream()
			.filter(
				changePath -> (!changePath.contains(".jar") &&
					(!changePath.contains(".war") ||
						changePath.endsWith(".war")) ||
					changePath.endsWith(".jar") &&
						StringUtil.countMatches(changePath, ".jar") == 1) &&
				!changePath.contains(".lpkg")
			).collect(Collectors.toList());
	}
}
