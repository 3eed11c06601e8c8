/*
 * Compares two patching-tool store folders and reports how they differ. The report is either the
 * files modified, added and deleted, or the LPE issue names listed in each store's
 * fixed-issues.txt. runDiff validates the option combination and records the two folder names in
 * static fields. With one argument it first runs 'store update _current' and then compares the
 * given folder against that store. The static fields baseFolder, comparedFolder and collidingFiles
 * are shared by runDiff and the helpers, so runDiff must set them before checkFoldersExist or any
 * print helper runs. Section headings go to the logger, while diffs, file contents and names go to
 * standard output.
 */
package com.liferay.tools.patching.command;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.ParameterException;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.PatchingException;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.file.DiffUtil;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.StoreUtil;
import com.liferay.tools.patching.util.SetUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class DiffCommand implements Command {
	private static Logger log = Logger.getLogger(DiffCommand.class);
	/**
	 * A line separator followed by the bullet, so every section heading built with it after the
	 * first one starts on a new line.
	 */
	private static final String bulletPrefix = StringPool.LINE_SEPARATOR.concat("  * ");
	/**
	 * Store folder names for the current run, written only by runDiff; the one-argument form sets
	 * comparedFolder to '_current'.
	 */
	private static String baseFolder;
	private static String comparedFolder;
	/**
	 * Paths the report is limited to, where null means no limit; only the collisions option fills
	 * it, and the constructor resets it to null.
	 */
	private static Set collidingFiles;

	@Override
	public final int execute(com.liferay.tools.patching.Command opts) {
		return runDiff(opts);
	}

	@SneakyThrows
	private static int runDiff(final com.liferay.tools.patching.Command options) {
		final String[] knownOptions = {
			"full", "collisions", "source", "files", "fixed-issues"
		};
		// These five names are the only option keywords that the checks in this method test with
		// isSetKeyword.
		options.setReservedKeywords(knownOptions);
		
		try {
			if (options.isSetKeyword("full") && options.isSetKeyword("collisions")) {
				throw new PatchingException();
			}
			// && binds tighter than ||, so this rejects any two of source, files and fixed-issues
			// given together; for example, source with files returns 4.
			if (options.isSetKeyword("source") && options.isSetKeyword("files") || 
				options.isSetKeyword("files") && options.isSetKeyword("fixed-issues") || options.isSetKeyword("source") && options.isSetKeyword("fixed-issues")) 
			{
				throw new PatchingException();
			}
			if (options.isSetKeyword("collisions") && options.isSetKeyword("fixed-issues")) {				
				throw new PatchingException();
			}
			
		} catch (PatchingException e) {
			log.error("Inadequate argument(s) for the diff command.");
			log.info("Please run 'help diff' command for the usage.");
			return 4;
		}
		
		try {
			final String[] arguments = options.getParameters();
			// One argument compares that folder with a freshly updated '_current' store. Two
			// arguments compare the given folders but are refused with collisions, so collisions
			// needs the one-argument form.
			if (arguments.length == 1) {
				DiffCommand.baseFolder = arguments[0];
				DiffCommand.comparedFolder = "_current";
				// Runs before checkFoldersExist, so the '_current' store checked there is the one
				// just written.
				StoreCommand.runStore(new com.liferay.tools.patching.Command(new String[] { options.getProfile(), "store", "update", "_current" }), true);
				checkFoldersExist();
			}
			else if (arguments.length == 2 && !options.isSetKeyword("collisions")) {
				DiffCommand.baseFolder = arguments[0];
				DiffCommand.comparedFolder = arguments[1];
				checkFoldersExist();
			}
			else {
				log.error("Inadequate argument(s) for the diff command.");
				log.info("Please run 'help diff' command for the usage.");
				throw new ParameterException();
			}
		}
		catch (Exception e2) {
			return 1;
		}
		
                
		if (options.isSetKeyword("collisions") && !options.isSetKeyword("fixed-issues")) {
			PatchingConfig.ensureLoaded();
			final PatchConfig patchConfig = PatchUtils.getConfig();
			// Any config type other than PortalPatcher returns 2 before collidingFiles is set.
			if (!(patchConfig instanceof PortalPatcher)) {
				log.error("You can only run the 'diff collisions' command on binary products.");
				return 2;
			}
			log.debug("Verifying changes in colliding files...");
			DiffCommand.collidingFiles = DiffUtil.buildDiffAndSrcPaths();
		}
                                
		if (options.isSetKeyword("fixed-issues")) {
			try {
				// Each store's fixed-issues.txt sits at the root of its store folder; if either
				// file is missing, the FileNotFoundException is caught below as an IOException and
				// 3 is returned.
				final TFile baseStoreFile = new PTFile(StoreUtil.buildStorePath(DiffCommand.baseFolder, null)).getFile();
				final TFile comparedStoreFile = new PTFile(StoreUtil.buildStorePath(DiffCommand.comparedFolder, null)).getFile();
				final String baseStorePath = baseStoreFile + "/fixed-issues.txt";
				final String comparedStorePath = comparedStoreFile + "/fixed-issues.txt";
				final TFile baseFile = new PTFile(baseStorePath).getFile();
				final TFile comparedFile = new PTFile(comparedStorePath).getFile();
				if (!baseFile.exists() || !comparedFile.exists()) {
					log.error("Unable to load store documentation.");
					throw new FileNotFoundException();
				}
				final String baseIssues = FileUtil.readFileToString(baseFile).trim();
				final String comparedIssues = FileUtil.readFileToString(comparedFile).trim();
				// The trimmed text is split on commas, so 'LPE-1,LPE-2' gives the two entries
				// LPE-1 and LPE-2, and a repeated name becomes one set element.
				final Set baseIssuesSet = new HashSet<String>(Arrays.asList(baseIssues.split(",")));
				final Set comparedIssuesSet = new HashSet<String>(Arrays.asList(comparedIssues.split(",")));
				logLpesIncluded(DiffCommand.baseFolder, DiffCommand.comparedFolder);
				// Three reports follow: names only in base, names only in compared (the same call
				// with arguments swapped), then names in both.
				log.info(joinLpesOnlyInFirst(collectLpes(baseIssuesSet), collectLpes(comparedIssuesSet)));
				log.info("");
				logLpesIncluded(DiffCommand.comparedFolder, DiffCommand.baseFolder);
				log.info(joinLpesOnlyInFirst(collectLpes(comparedIssuesSet), collectLpes(baseIssuesSet)));
				log.info("");
				log.info("LPEs included in both '" + DiffCommand.baseFolder + "' and '" + DiffCommand.comparedFolder + "': ");
				log.info(joinLpesInBoth(collectLpes(baseIssuesSet), collectLpes(comparedIssuesSet)));
				return 0;
			}
			catch (IOException e3) {
				return 3;
			}
		}
		else {
			log.debug("Verifying changes...");
			final boolean showFilenamesOnly = options.isSetKeyword("files");
			
			final TFile baseStore = new PTFile(StoreUtil.buildStorePath(DiffCommand.baseFolder, null)).getFile();
			final TFile comparedStore = new PTFile(StoreUtil.buildStorePath(DiffCommand.comparedFolder, null)).getFile();
			
			final String[] baseFiles = FileUtil.listRelativePaths(baseStore);
			final String[] comparedFiles = FileUtil.listRelativePaths(comparedStore);
			
			final Set baseFileSet = new TreeSet<String>(Arrays.asList(baseFiles));
			final Set comparedFileSet = new TreeSet<String>(Arrays.asList(comparedFiles));
			
			final String[] skippedNames = { "fixed-issues.txt", "patch-names.txt" };
			final Set skippedFiles = new HashSet<String>(Arrays.asList(skippedNames));
			
			// The two metadata files are left out of the file comparison; the fixed-issues branch
			// reads one of them instead.
			baseFileSet.removeAll(skippedFiles);
			comparedFileSet.removeAll(skippedFiles);
			// DiffUtil splits the two listings into three sets; argument order sets the direction,
			// with base first for added files and compared first for deleted files.
			final Set commonFiles = DiffUtil.removeDiffsWithSrc(baseFileSet, comparedFileSet);
			final Set addedFiles = DiffUtil.removeSrcPaths(baseFileSet, comparedFileSet);
			final Set deletedFiles = DiffUtil.removeSrcPaths(comparedFileSet, baseFileSet);
			// Restrict the report to colliding files when the collisions option was given
			if (collidingFiles != null) {
				commonFiles.retainAll(collidingFiles);
				addedFiles.retainAll(collidingFiles);
				deletedFiles.retainAll(collidingFiles);
			}
			// Without 'files' the report prints diffs and whole file contents; with it, only the
			// paths in each group.
			if (!showFilenamesOnly) {
				logSection("  * Files modified in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				printDiffs(commonFiles, DiffCommand.baseFolder, DiffCommand.comparedFolder);
				
				logSection(bulletPrefix + "Files added in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				// Added files print as stored, while deleted files go through swapDiffSigns
				// first.
				printContents(addedFiles, DiffCommand.comparedFolder);
				
				logSection(bulletPrefix + "Files deleted in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				printFileContents(deletedFiles, DiffCommand.baseFolder);
			}
			else {
				logSection("  * Files modified in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				printChangedNames(commonFiles, DiffCommand.baseFolder, DiffCommand.comparedFolder);
				
				logSection(bulletPrefix + "Files added in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				printNames(addedFiles);
				
				logSection(bulletPrefix + "Files deleted in ", "compared to ", DiffCommand.comparedFolder, DiffCommand.baseFolder);
				printNames(deletedFiles);
			}
		}
		return 0;
	}
	
	public DiffCommand() {
		collidingFiles = null;
	}
	
	/**
	 * For each path present in both stores, diffs the base copy against the compared copy and
	 * prints a header plus the diff decoded as UTF-8. For example, a changed 'src/a/B.java' prints
	 * 'diff a/src/a/B.java b/src/a/B.java'. Files with an empty diff are skipped and not counted,
	 * so 'None found.' appears only when no file changed.
	 */
	private static void printDiffs(final Set files, final String folder, final String comparedFolder) {
		int count = 0;
		for (final String fileName : (Set<String>) files) {
			final ByteArrayOutputStream diff = DiffUtil.diffContents(StoreUtil.buildStorePath(folder, fileName), StoreUtil.buildStorePath(comparedFolder, fileName));
			if (diff.size() > 0) {
				final StringBuilder builder = new StringBuilder(9);
				builder.append("diff");
				builder.append(" ");
				builder.append("a");
				builder.append("/");
				builder.append(fileName);
				builder.append(" ");
				builder.append("b");
				builder.append("/");
				builder.append(fileName);
				System.out.println(builder);
				
				try {
					System.out.println(diff.toString("UTF-8"));
				}
				catch (UnsupportedEncodingException e) {
					DiffCommand.log.error(e, e);
				}
				++count;
			}
		}
		if (count == 0) {
			DiffCommand.log.info("  * None found.");
		}
	}
	
	@SneakyThrows
	private static void printFileContents(final Set files, final String folder) {
		if (files.size() > 0) {
			for (final String fileName : (Set<String>) files) {
				final TFile file = new PTFile(StoreUtil.buildStorePath(folder, fileName)).getFile();
				final String content = FileUtil.readFileToString(file);
				final String filteredContent = DiffUtil.swapDiffSigns(content);
				System.out.println(filteredContent);
			}
		}
		else {
			DiffCommand.log.info("  * None found.");
		}
	}
	
	/**
	 * Builds label, quoted folderA, tense and quoted folderB, ending in a colon. For example: "  *
	 * Files modified in '_current' compared to 'base':". runDiff always passes comparedFolder as
	 * folderA and baseFolder as folderB.
	 */
	private static void logSection(final String label, final String tense, final String folderA, final String folderB) {
		final StringBuilder builder = new StringBuilder(10);
		builder.append(label);
		builder.append("'");
		builder.append(folderA);
		builder.append("'");
		builder.append(" ");
		builder.append(tense);
		builder.append("'");
		builder.append(folderB);
		builder.append("'");
		builder.append(":");
		DiffCommand.log.info(builder);
	}
	
	/**
	 * Prints the shortened path of each common file whose diff is non-empty, without the diff
	 * text. 'src/a/B.java' becomes 'a/B.java', and other prefixes print unchanged. A 'diff/' path
	 * must be at least ten characters long for its substring to succeed.
	 */
	private static void printChangedNames(final Set files, final String folder, final String comparedFolder) {
		int count = 0;
		for (String fileName : (Set<String>) files) {
			final ByteArrayOutputStream diff = DiffUtil.diffContents(StoreUtil.buildStorePath(folder, fileName), StoreUtil.buildStorePath(comparedFolder, fileName));
			if (diff.size() > 0) {
				// Strip the "diff/" prefix and the five-character extension
				if (fileName.startsWith("diff/")) {
					fileName = fileName.substring(5, fileName.length() - 5);
				}
				else if (fileName.startsWith("src/")) {
					fileName = fileName.substring(4);
				}
				System.out.println(fileName);
				++count;
			}
		}
		if (count == 0) {
			DiffCommand.log.info("  * None found.");
		}
	}
	
	/**
	 * Unlike printChangedNames, only 'diff/' paths are shortened here, so 'src/a/B.java' prints in
	 * full; an empty set logs 'None found.'.
	 */
	private static void printNames(final Set files) {
		if (files.size() > 0) {
			for (String fileName : (Set<String>) files) {
				if (fileName.startsWith("diff/")) {
					fileName = fileName.substring(5, fileName.length() - 5);
				}
				System.out.println(fileName);
			}
		}
		else {
			DiffCommand.log.info("  * None found.");
		}
	}
	
	@SneakyThrows
	private static void printContents(final Set files, final String folder) {
		if (files.size() > 0) {
			for (final String fileName : (Set<String>) files) {
				final TFile file = new PTFile(StoreUtil.buildStorePath(folder, fileName)).getFile();
				final String content = FileUtil.readFileToString(file);
				System.out.println(content);
			}
		}
		else {
			DiffCommand.log.info("  * None found.");
		}
	}
	
	/**
	 * Takes the issue names plus those extractAssignmentNames adds, then removes collectAssignments
	 * entries and hash entries containing '#'. The removals run last, so they override the additions.
	 */
	private static Set collectLpes(final Set issueSet) {
		final Set resultSet = new HashSet<String>();
		// The additions and removals below act only on this new set, so runDiff can pass the same
		// issue set to collectLpes several times.
		resultSet.addAll(issueSet);
		resultSet.addAll(DiffUtil.extractAssignmentNames(issueSet));
		resultSet.removeAll(DiffUtil.collectAssignments(issueSet));
		resultSet.removeAll(selectHashEntries(DiffUtil.collectAssignedValues(issueSet)));
		return resultSet;
	}
	
	private static void logLpesIncluded(final String folder, final String comparedFolder) {
		final StringBuilder builder = new StringBuilder(12);
		builder.append("LPEs included in");
		builder.append(" ");
		builder.append("'");
		builder.append(folder);
		builder.append("'");
		builder.append(" ");
		builder.append("and not in");
		builder.append(" ");
		builder.append("'");
		builder.append(comparedFolder);
		builder.append("'");
		builder.append(":");
		log.info(builder.toString());
	}
	
	/**
	 * Returns the entries containing '#', for example {A#1, B} gives {A#1}; an empty input gives
	 * an empty set.
	 */
	private static Set selectHashEntries(final Set issues) {
		final Set resultSet = new HashSet<String>();
		for (final String issue : (Set<String>) issues) {
			if (issue.contains("#")) {
				resultSet.add(issue);
			}
		}
		return resultSet;
	}
	
	/**
	 * Joins the elements of SetUtil.getAsymmetricDifference with commas in the set's iteration
	 * order and drops the final comma, so A and B give 'A,B'. An empty result returns the 'None
	 * found.' line instead.
	 */
	private static String joinLpesOnlyInFirst(final Set first, final Set second) {
		final StringBuilder builder = new StringBuilder();
		for (final String element : (Set<String>) SetUtil.getAsymmetricDifference(first, second)) {
			builder.append(element);
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
			return builder.toString();
		}
		return "  * None found.";
	}
	
	/**
	 * Same joining as joinLpesOnlyInFirst, applied to SetUtil.getIntersection of the two sets.
	 */
	private static String joinLpesInBoth(final Set first, final Set second) {
		final StringBuilder builder = new StringBuilder();
		for (final String element : (Set<String>) SetUtil.getIntersection(first, second)) {
			builder.append(element);
			builder.append(",");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
			return builder.toString();
		}
		return "  * None found.";
	}
	
	/**
	 * Needs baseFolder and comparedFolder already set. It checks the base store first, so when
	 * both are missing only the base one is logged. The FileNotFoundException leaves through
	 * sneakyThrow without a throws clause, and runDiff catches it and returns 1.
	 */
	private static void checkFoldersExist() {
		try {
			if (!FileUtil.isDirectoryPath(StoreUtil.buildStorePath(DiffCommand.baseFolder, null))) {
				DiffCommand.log.error("Base folder does not exist: " + DiffCommand.baseFolder);
				throw new FileNotFoundException();
			}
			if (!FileUtil.isDirectoryPath(StoreUtil.buildStorePath(DiffCommand.comparedFolder, null))) {
				DiffCommand.log.error("Folder to be compared does not exist: " + DiffCommand.comparedFolder);
				throw new FileNotFoundException();
			}
		}
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// Erasure makes the cast to T unchecked, so the same exception object is thrown as it is;
		// the method never returns, and its RuntimeException return type only lets callers write
		// throw sneakyThrow(t).
		throw (T) thrown;
	}
}
