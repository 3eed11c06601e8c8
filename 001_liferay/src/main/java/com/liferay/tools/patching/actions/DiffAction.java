package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.ParameterException;
import com.liferay.tools.patching.RestrictedKeywordException;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.DiffUtil;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SetUtil;
import com.liferay.tools.patching.util.StoreUtil;

import de.schlichtherle.io.File;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * DiffAction executes patch diff, similar to "diff" command in Unix systems.
 */
public class DiffAction implements PatchingAction {

	/**
	 * A static implementation of run method.
	 */
	public static int diff(Command command) throws Exception {

		// The reserved keywords are registered first, since validateRestrictedKeywords and every
		// later branch test these keywords.
		command.setReservedKeywords(
			new String[] {"full", "collisions", "source", "files",
				"fixed-issues"});

		try {
			validateRestrictedKeywords(command);
		}
		catch (RestrictedKeywordException rke) {
			_log.error("Inadequate argument(s) for the diff command.");
			_log.info("Please run 'help diff' command for the usage.");

			// Exit codes: 4 for a forbidden keyword mix, 1 for bad store arguments, 2 for
			// collisions on a non-binary product, 3 for an unreadable fixed-issues file, 0 on
			// success.
			return 4;
		}

		try {
			_setStoreDirectoriesFromArguments(command);
		}
		catch (Exception e) {
			return 1;
		}

		// validateRestrictedKeywords already rejects collisions together with fixed-issues, so
		// reaching this branch means only the file diff follows.
		if (command.isSetKeyword("collisions") &&
			!command.isSetKeyword("fixed-issues")) {

			Configuration.failIfNotConfigured();

			Product generalProduct = ProductUtil.getProduct();

			if (!(generalProduct instanceof BinaryProduct)) {
				_log.error(
					"You can only run the 'diff collisions' command on " +
						"binary products.");

				return 2;
			}

			_log.debug("Verifying changes in colliding files...");

			_collidingFiles = DiffUtil.getCollisions();
		}

		if (command.isSetKeyword("fixed-issues")) {
			try {
				diffLPEs();

				return 0;
			}
			catch (IOException ioe) {
				return 3;
			}
		}

		_log.debug("Verifying changes...");

		boolean files = command.isSetKeyword("files");

		// A null _collidingFiles means the file comparison is not filtered.
		executeDiff(files, _collidingFiles);

		return 0;
	}

	public DiffAction() {
		// _collidingFiles is static, so a new action resets it; otherwise a previous collisions
		// run would keep filtering plain diffs.
		_collidingFiles = null;
	}

	public int run(Command command) throws Exception {
		return diff(command);
	}

	/**
	 * Executes comparison of the LPEs (fixed issues) in two stores.
	 *
	 * @throws IOException
	 */
	protected static void diffLPEs() throws IOException {

		File baseFolder = new File(
			StoreUtil.getStorePath(_base, null));
		File folderToCompare = new File(
			StoreUtil.getStorePath(_toCompare, null));

		String baseFixesIssuesFilePath = baseFolder + "/" + _FIXED_ISSUES_FILE;

		String folderToCompareFixesIssuesFilePath =
			folderToCompare + "/" + _FIXED_ISSUES_FILE;

		File baseFixesIssues = new File(baseFixesIssuesFilePath);
		File folderToCompareFixesIssues = new File(
			folderToCompareFixesIssuesFilePath);

		if (!baseFixesIssues.exists() || !folderToCompareFixesIssues.exists()) {
			_log.error("Unable to load store documentation.");

			throw new FileNotFoundException();
		}

		// Trimming first keeps a trailing newline out of the last issue. Entries are not trimmed
		// after the split, so "A, B" yields " B" and will not match "B".
		String baseIssues = FileUtil.read(baseFixesIssues).trim();
		String folderToCompareIssues =
			FileUtil.read(folderToCompareFixesIssues).trim();

		Set<String> baseIssuesSet =
			new HashSet<>(Arrays.asList(baseIssues.split(",")));
		Set<String> folderToCompareIssuesSet =
			new HashSet<>(
				Arrays.asList(folderToCompareIssues.split(",")));

		// Output order is issues only in _base, then issues only in _toCompare, then issues in
		// both. Each set passes through getComparableIssues before comparing.
		_displayAsymmetricInfo(_base, _toCompare);

		_log.info(
			_getDifference(getComparableIssues(baseIssuesSet),
				getComparableIssues(folderToCompareIssuesSet)));

		_log.info("");

		_displayAsymmetricInfo(_toCompare, _base);

		_log.info(
			_getDifference(getComparableIssues(folderToCompareIssuesSet),
				getComparableIssues(baseIssuesSet)));

		_log.info("");

		_log.info(
			"LPEs included in both '" + _base + "' and '" + _toCompare + "': ");

		_log.info(
			_getIntersection(getComparableIssues(baseIssuesSet),
				getComparableIssues(folderToCompareIssuesSet)));
	}

	/**
	 * Iterates over congruent files and displays diffs between the two
	 * folders, if any.
	 *
	 * @param congruentFiles Set of congruent file paths.
	 * @param base Name of the base store.
	 * @param toCompare Name of the store to compare with base.
	 */
	protected static void displayCongruentFilesDiff(
		Set<String> congruentFiles, String base, String toCompare) {

		int diffCount = 0;

		for (String currentItem : congruentFiles) {
			String file1 = StoreUtil.getStorePath(base, currentItem);
			String file2 = StoreUtil.getStorePath(toCompare, currentItem);

			ByteArrayOutputStream fileDiff = DiffUtil.getDiff(file1, file2);

			// A null result and an empty result both count as an unchanged file.
			if (fileDiff != null && fileDiff.size() > 0) {
				// The capacity of 9 matches the nine appends. This builds a header such as "diff
				// a/src/Foo.java b/src/Foo.java" before the diff body.
				StringBuilder sb = new StringBuilder(9);

				sb.append("diff");
				sb.append(" ");
				sb.append("a");
				sb.append("/");
				sb.append(currentItem);
				sb.append(" ");
				sb.append("b");
				sb.append("/");
				sb.append(currentItem);

				System.out.println(sb);

				System.out.println(fileDiff.toString());

				diffCount++;
			}
		}

		if (diffCount == 0) {
			_log.info("  * None found.");
		}
	}

	/**
	 * Iterates over files removed from a folder compared to another folder
	 * and displays the lines removed from file in the original folder.
	 *
	 * @param deletedFiles Set of file paths removed in the second folder.
	 * @param path name of the store holding the removed files.
	 * @throws IOException
	 */
	protected static void displayDeletedFiles(
			Set<String> deletedFiles, String path)
		throws IOException {

		// Deleted files exist only in the base store, so their content is read from path and
		// printed through DiffUtil.reverseDiff.
		if (deletedFiles.size() > 0) {
			for (String deletedFile : deletedFiles) {
				File file = new File(StoreUtil.getStorePath(path,
					deletedFile));

				String content = FileUtil.read(file);

				String revDiff = DiffUtil.reverseDiff(content);

				System.out.println(revDiff);
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	/**
	 * Displays message in the format: "prefix 'base' relation 'toCompare':"
	 *
	 * @param prefix The message prefix
	 * @param relation The action between the two folders.
	 * @param base Name of the base store.
	 * @param toCompare Name of the store to be compared.
	 */
	protected static void displayInfo(
		String prefix, String relation, String base, String toCompare) {

		// No separator is added around relation, so prefix and relation must carry their own
		// trailing spaces. Example: ("  * Files modified in ", "compared to ", "b", "a") prints "
		// * Files modified in 'b' compared to 'a':".
		StringBuilder sb = new StringBuilder(10);

		sb.append(prefix);
		sb.append("'");
		sb.append(base);
		sb.append("'");
		sb.append(" ");
		sb.append(relation);
		sb.append("'");
		sb.append(toCompare);
		sb.append("'");
		sb.append(":");

		_log.info(sb);
	}

	/**
	 * Iterates over congruent files and displays file names of the diffs,
	 * if any.
	 *
	 * @param congruentFiles Set of congruent file paths.
	 * @param base Name of the base store.
	 * @param toCompare Name of the store to compare with base.
	 */
	protected static void displayModifiedCongruentFileNames(
		Set<String> congruentFiles, String base, String toCompare) {

		int diffCount = 0;

		for (String currentItem : congruentFiles) {

			String file1 = StoreUtil.getStorePath(base, currentItem);
			String file2 = StoreUtil.getStorePath(toCompare, currentItem);

			// Get the diff between the two files, if any

			ByteArrayOutputStream fileDiff = DiffUtil.getDiff(file1, file2);

			/*
			 * If there was a difference in the return value continue. Otherwise
			 * there was no actual difference between the two files.
			 */
			if (fileDiff != null && fileDiff.size() > 0) {
				// Strips 5 characters of "diff/" and the ".diff" suffix, so "diff/x/Y.java.diff"
				// prints as "x/Y.java". A "src/" prefix drops 4 characters.
				if (currentItem.startsWith("diff/")) {
					currentItem = currentItem.substring(5,
						currentItem.length() - ".diff".length());
				}
				else if (currentItem.startsWith("src/")) {
					currentItem = currentItem.substring(4);
				}

				System.out.println(currentItem);

				diffCount++;
			}
		}

		if (diffCount == 0) {
			_log.info("  * None found.");
		}
	}

	/**
	 * Iterates over added files and prints their names.
	 *
	 * @param files Set of added file paths.
	 */
	protected static void displayNewFileNames(Set<String> files) {

		if (files.size() > 0) {
			for (String file : files) {
				if (file.startsWith("diff/")) {
					// Only "diff/" is stripped here, not "src/". A "diff/" name is assumed to end
					// in ".diff"; a name shorter than 10 characters makes substring throw.
					file = file.substring(5, file.length() - ".diff".length());
				}

				System.out.println(file);
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	/**
	 * Iterates over files added to a folder compared to another folder and
	 * displays lines of each file.
	 *
	 * @param files Set of added file paths.
	 * @param path name of the store holding the added files.
	 * @throws IOException
	 */
	protected static void displayNewFiles(Set<String> files, String path)
		throws IOException {

		if (files.size() > 0) {
			for (String newfile : files) {
				File file = new File(StoreUtil.getStorePath(path, newfile));

				String content = FileUtil.read(file);

				System.out.println(content);
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	/**
	 * Executes comparison of two folders and displays information.
	 *
	 * @param files if true, file names are displayed only, otherwise files are
	 * displayed in full.
	 * @throws IOException
	 */
	protected static void executeDiff(
			boolean files, Set<String> collidingFiles)
		throws IOException {

		File baseFolder = new File(
				StoreUtil.getStorePath(_base, null));
		File folderToCompare = new File(
				StoreUtil.getStorePath(_toCompare, null));

		String[] baseFolderFiles = FileUtil.getFileList(baseFolder);
		String[] compareFolderFiles = FileUtil.getFileList(folderToCompare);

		/*
		 * Create sets for future boolean operations.
		 * Sets will be sorted for consistency in outputs.
		 */

		Set<String> baseFilesSet = new TreeSet<>(
			Arrays.asList(baseFolderFiles));
		// TreeSets keep output sorted regardless of the order of the listing.
		Set<String> compareFilesSet = new TreeSet<>(
			Arrays.asList(compareFolderFiles));

		// Remove restricted files

		_removeRestrictedFiles(baseFilesSet, compareFilesSet);

		Set<String> congruentFiles = DiffUtil.getCongruentFiles(
			baseFilesSet, compareFilesSet);
		Set<String> addedFiles = DiffUtil.getNewFiles(baseFilesSet,
			compareFilesSet);
		// Deleted files are the new-files computation with the two stores swapped.
		Set<String> deletedFiles = DiffUtil.getNewFiles(compareFilesSet,
			baseFilesSet);

		// retainAll narrows all three result sets to the colliding paths in place.
		if (collidingFiles != null) {
			congruentFiles.retainAll(collidingFiles);
			addedFiles.retainAll(collidingFiles);
			deletedFiles.retainAll(collidingFiles);
		}

		// Display information

		if (!files) {
			// _toCompare is passed as displayInfo's base, so headers read "in '<toCompare>'
			// compared to '<base>'".
			displayInfo("  * Files modified in ", "compared to ", _toCompare,
				_base);
			displayCongruentFilesDiff(congruentFiles, _base, _toCompare);

			displayInfo(
				_LR_PREFIX + "Files added in ", "compared to ", _toCompare,
				_base);
			// Added files exist only in _toCompare, and deleted files only in _base, which decides
			// which store each display reads from.
			displayNewFiles(addedFiles, _toCompare);

			displayInfo(
				_LR_PREFIX + "Files deleted in ", "compared to ", _toCompare,
				_base);
			displayDeletedFiles(deletedFiles, _base);
		}
		else {
			displayInfo("  * Files modified in ", "compared to ", _toCompare,
				_base);
			displayModifiedCongruentFileNames(congruentFiles, _base,
				_toCompare);

			displayInfo(
				_LR_PREFIX + "Files added in ", "compared to ", _toCompare,
				_base);
			displayNewFileNames(addedFiles);

			displayInfo(
				_LR_PREFIX + "Files deleted in ", "compared to ", _toCompare,
				_base);
			// Deleted names get the same "diff/" stripping as added names.
			displayNewFileNames(deletedFiles);
		}
	}

	/**
	 * Processes the given set "issuesSet" and returns a new Set containing
	 * comparable issues.
	 */
	protected static Set<String> getComparableIssues(Set<String> issuesSet) {

		// A fresh set leaves the caller's set untouched. Removals run after the additions, so an
		// issue that is both additional and conditional ends up excluded.
		Set<String> comparableIssues = new HashSet<>();

		comparableIssues.addAll(issuesSet);

		comparableIssues.addAll(DiffUtil.getAdditionalIssues(issuesSet));

		comparableIssues.removeAll(DiffUtil.getConditionalIssues(issuesSet));

		// Only satisfied-condition issues containing "#" are dropped.
		comparableIssues.removeAll(
			_getComponentBasedSatisfiedConditionIssues(
				DiffUtil.getStatisfiedConditionIssues(issuesSet)));

		return comparableIssues;
	}

	/**
	 * Validates the combination of restricted arguments.
	 *
	 * @param command Command instance.
	 * @throws RestrictedKeywordException
	 */
	protected static void validateRestrictedKeywords(Command command)
			throws RestrictedKeywordException {
		if (command.isSetKeyword("full") && command.isSetKeyword(
			"collisions")) {
			throw new RestrictedKeywordException();
		}

		// && binds tighter than ||, so this rejects any two of source, files and fixed-issues used
		// together.
		if (command.isSetKeyword("source") && command.isSetKeyword("files") ||
			command.isSetKeyword("files") &&
				command.isSetKeyword("fixed-issues") ||
			command.isSetKeyword("source") &&
				command.isSetKeyword("fixed-issues")) {

			throw new RestrictedKeywordException();
		}

		if (command.isSetKeyword("collisions") &&
			command.isSetKeyword("fixed-issues")) {
			throw new RestrictedKeywordException();
		}
	}

	/**
	 * Displays message in the format:
	 * "LPEs included in 'base' and not in 'toCompare':"
	 *
	 * @param base Name of the base store.
	 * @param toCompare Name of the store to be compared with base.
	 */
	private static void _displayAsymmetricInfo(String base, String toCompare) {
		// The capacity of 12 matches the twelve appends.
		StringBuilder sb = new StringBuilder(12);

		sb.append("LPEs included in");
		sb.append(" ");
		sb.append("'");
		sb.append(base);
		sb.append("'");
		sb.append(" ");
		sb.append("and not in");
		sb.append(" ");
		sb.append("'");
		sb.append(toCompare);
		sb.append("'");
		sb.append(":");

		_log.info(sb.toString());
	}

	/**
	 * Filters the given set for components with pattern "#"
	 */
	private static Set<String> _getComponentBasedSatisfiedConditionIssues(
		Set<String> issuesSet) {

		Set<String> statisfiedConditionIssues = new HashSet<>();

		for (String issue : issuesSet) {
			if (issue.contains("#")) {
				statisfiedConditionIssues.add(issue);
			}
		}

		return statisfiedConditionIssues;
	}

	/**
	 * Determines asymmetric difference between the two sets.
	 *
	 */
	private static String _getDifference(
		Set<String> set1, Set<String> set2) {

		StringBuilder sb = new StringBuilder();

		Set<String> asymmetricDifference =
			SetUtil.getAsymmetricDifference(set1, set2);

		for (String LPE : asymmetricDifference) {
			sb.append(LPE);
			sb.append(",");
		}

		// The trailing comma is removed, so {A, B} yields "A,B" in set iteration order. An empty
		// difference yields "  * None found." instead.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);

			return sb.toString();
		}
		else {
			return "  * None found.";
		}
	}

	/**
	 * Determines intersection of the two sets.
	 *
	 */
	private static String _getIntersection(
		Set<String> set1, Set<String> set2) {

		StringBuilder sb = new StringBuilder();

		Set<String> intersection =
			SetUtil.getIntersection(set1, set2);

		for (String LPE : intersection) {
			sb.append(LPE);
			sb.append(",");
		}

		// This follows the same joining rule as _getDifference.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);

			return sb.toString();
		}
		else {
			return "  * None found.";
		}
	}

	/**
	 * Removes restricted files "fixed-issues.txt" and "patch-names.txt"
	 * from the given sets.
	 *
	 * @param baseFilesSet Set of file paths in the base store.
	 * @param compareFilesSet Set of file paths in the store to compare.
	 */
	private static void _removeRestrictedFiles(
		Set<String> baseFilesSet, Set<String> compareFilesSet) {

		// These files are left out of the file comparison. diffLPEs compares the fixed-issues
		// content separately.
		String[] reservedFiles = {_FIXED_ISSUES_FILE, _PATCH_NAMES_FILE};

		Set<String> reservedFilesSet =
			new HashSet<>(Arrays.asList(reservedFiles));

		baseFilesSet.removeAll(reservedFilesSet);
		compareFilesSet.removeAll(reservedFilesSet);
	}

	/**
	 * Instantiates global variables <code>_base</code> and
	 * <code>_toCompare</code> according to passed arguments.
	 *
	 * @param command Command instance.
	 * @throws Exception
	 */
	private static void _setStoreDirectoriesFromArguments(Command command)
		throws Exception {

		String[] arguments = command.getParameters();

		// One argument compares that store with "_current". Two arguments are rejected with
		// collisions, so collisions always compares against "_current".
		if (arguments.length == 1) {

			_base = arguments[0];
			_toCompare = "_current";

			// "_current" is refreshed using the caller's profile before the folders are validated.
			StoreAction.store(
				new Command(
					new String[] {
						command.getProfile(), "store", "update", "_current"
					}),
				true);

			_validateStoreFolders(_base, _toCompare);
		}
		else if (arguments.length == 2 && !command.isSetKeyword(
			"collisions")) {

			_base = arguments[0];
			_toCompare = arguments[1];

			_validateStoreFolders(_base, _toCompare);
		}
		else {
			_log.error("Inadequate argument(s) for the diff command.");
			_log.info("Please run 'help diff' command for the usage.");

			throw new ParameterException();
		}
	}

	/**
	 * Validates store folders.
	 *
	 * @param base Name of the base store.
	 * @param toCompare Name of the store to compare with base.
	 * @throws FileNotFoundException
	 */
	private static void _validateStoreFolders(String base, String toCompare)
		throws FileNotFoundException {

		// This reads the static fields, not the parameters, so _base and _toCompare must be
		// assigned before the call.
		if (!FileUtil.folderExists(StoreUtil.getStorePath(_base, null))) {
			_log.error("Base folder does not exist: " + _base);

			throw new FileNotFoundException();
		}

		if (!FileUtil.folderExists(StoreUtil.getStorePath(_toCompare, null))) {
			_log.error("Folder to be compared does not exist: " + _toCompare);

			throw new FileNotFoundException();
		}
	}

	private static final String _FIXED_ISSUES_FILE = "fixed-issues.txt";

	private static final String _LR_PREFIX =
		StringPool.LINE_SEPARATOR + "  * ";

	private static final String _PATCH_NAMES_FILE = "patch-names.txt";

	private static Logger _log = Logger.getLogger(DiffAction.class);

	/**
	 * Name of the base store
	 */
	private static String _base;

	/**
	 * Set of file paths to be validated with diff collisions.
	 */
	private static Set<String> _collidingFiles;

	/**
	 * Name of the store to be compared.
	 */
	private static String _toCompare;

}
