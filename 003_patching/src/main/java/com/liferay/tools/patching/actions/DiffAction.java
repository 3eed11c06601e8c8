/*
 * Compares two named stores of patch content and prints how they differ. With "fixed-issues" it
 * compares the comma-separated issue lists of the two stores; otherwise it lists modified, added
 * and deleted files, as full diffs or, with "files", as bare names. The static diff entry point
 * checks keyword combinations, resolves the two store names into the static fields _base and
 * _toCompare, optionally narrows the comparison to colliding files, then dispatches to diffLPEs or
 * executeDiff. Because all state is static, the store names must be resolved before either
 * comparison runs, and every instance shares that state.
 */
package com.liferay.tools.patching.actions;

import com.liferay.tools.patching.Command;
import com.liferay.tools.patching.PTFile;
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

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class DiffAction
	implements PatchingAction {

	/**
	 * Return codes: 0 on success, 4 for conflicting keywords, 1 when the store names cannot be
	 * resolved or a store folder is missing, 2 for collisions on a non-binary product, and 3 when
	 * an issue list file is missing.
	 */
	public static int diff(Command command) throws Exception {
		// The five keywords this command understands are registered before any of them is tested.
		command.setReservedKeywords(
			new String[] {
				"full", "collisions", "source", "files", "fixed-issues"
			});

		try {
			validateRestrictedKeywords(command);
		}
		catch (RestrictedKeywordException rke) {
			_log.error("Inadequate argument(s) for the diff command.");
			_log.info("Please run 'help diff' command for the usage.");

			return 4;
		}

		try {
			_setStoreDirectoriesFromArguments(command);
		}
		catch (Exception e) {
			return 1;
		}

		// Collision filtering needs a configured binary product. The set it produces is kept in
		// _collidingFiles and later narrows executeDiff to those paths.
		if (command.isSetKeyword("collisions") &&
			!command.isSetKeyword("fixed-issues")) {

			Configuration.failIfNotConfigured();

			Product generalProduct = ProductUtil.getProduct();

			if (!(generalProduct instanceof BinaryProduct)) {
				_log.error(
					"You can only run the 'diff collisions' command on binary " +
						"products.");

				return 2;
			}

			_log.debug("Verifying changes in colliding files...");

			_collidingFiles = DiffUtil.getCollisions();
		}

		if (command.isSetKeyword("fixed-issues")) {
			try {
				diffLPEs();
			}
			catch (IOException e) {
				return 3;
			}
		}
		else {
			_log.debug("Verifying changes...");

			// A null colliding set means no filtering; "files" switches the output from full diffs
			// to names only.
			executeDiff(command.isSetKeyword("files"), _collidingFiles);
		}

		return 0;
	}

	/**
	 * Clears the shared colliding set, so that collisions computed by an earlier run do not narrow
	 * a diff started through this instance.
	 */
	public DiffAction() {
		_collidingFiles = null;
	}

	@Override
	public int run(Command command) throws Exception {
		return diff(command);
	}

	/**
	 * Reads fixed-issues.txt from the root of each store, splits it on commas and normalises both
	 * sets with getComparableIssues. It then logs three sections: issues only in base, issues only
	 * in toCompare, and issues in both. For example, base "A,B" against "B,C" prints A, then C,
	 * then B, when no additional or conditional issues apply.
	 */
	protected static void diffLPEs() throws IOException {
		TFile baseFolder = new PTFile(
			StoreUtil.getStorePath(_base, null)).getFile();
		TFile folderToCompare = new PTFile(
			StoreUtil.getStorePath(_toCompare, null)).getFile();

		String baseFixesIssuesFilePath =
			baseFolder + "/" + "fixed-issues.txt";
		String folderToCompareFixesIssuesFilePath =
			folderToCompare + "/" + "fixed-issues.txt";

		TFile baseFixesIssues = new PTFile(baseFixesIssuesFilePath).getFile();
		TFile folderToCompareFixesIssues = new PTFile(
			folderToCompareFixesIssuesFilePath).getFile();

		// Both lists are required; the FileNotFoundException is what diff turns into return code
		// 3.
		if (!baseFixesIssues.exists() || !folderToCompareFixesIssues.exists()) {
			_log.error("Unable to load store documentation.");

			throw new FileNotFoundException();
		}

		String baseIssues = FileUtil.read(baseFixesIssues).trim();
		String folderToCompareIssues =
			FileUtil.read(folderToCompareFixesIssues).trim();

		// Only the whole file content is trimmed, so "A, B" yields the entry " B" with a leading
		// space, which then fails to match "B".
		Set<String> baseIssuesSet = new HashSet<>(
			Arrays.asList(baseIssues.split(",")));
		Set<String> folderToCompareIssuesSet =
			new HashSet<>(
				Arrays.asList(
					folderToCompareIssues.split(",")));

		_displayAsymmetricInfo(_base, _toCompare);

		_log.info(
			_getDifference(
				getComparableIssues(baseIssuesSet),
				getComparableIssues(folderToCompareIssuesSet)));

		_log.info("");

		_displayAsymmetricInfo(_toCompare, _base);

		_log.info(
			_getDifference(
				getComparableIssues(folderToCompareIssuesSet),
				getComparableIssues(baseIssuesSet)));

		_log.info("");

		_log.info(
			"LPEs included in both '" + _base + "' and '" + _toCompare +
				"': ");

		_log.info(
			_getIntersection(
				getComparableIssues(baseIssuesSet),
				getComparableIssues(folderToCompareIssuesSet)));
	}

	/**
	 * For each path present in both stores, prints a git-style header "diff a/<path> b/<path>"
	 * followed by the UTF-8 diff. Paths whose diff is empty are skipped, and the count decides
	 * whether the "None found" line is logged.
	 */
	protected static void displayCongruentFilesDiff(
		Set<String> congruentFiles, String base, String toCompare) {

		int diffCount = 0;

		for (String currentItem : congruentFiles) {
			String file1 = StoreUtil.getStorePath(base, currentItem);
			String file2 = StoreUtil.getStorePath(toCompare, currentItem);
			ByteArrayOutputStream fileDiff = DiffUtil.getDiff(file1, file2);

			if (fileDiff.size() > 0) {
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

				try {
					System.out.println(fileDiff.toString("UTF-8"));
				}
				catch (UnsupportedEncodingException uee) {
					_log.error(uee, uee);
				}

				diffCount++;
			}
		}

		if (diffCount == 0) {
			_log.info("  * None found.");
		}
	}

	/**
	 * Deleted files exist only in the given store, so each one is read from there and printed
	 * through DiffUtil.reverseDiff.
	 */
	protected static void displayDeletedFiles(
		Set<String> deletedFiles, String path)
		throws IOException {

		if (deletedFiles.size() > 0) {
			for (String deletedFile : deletedFiles) {
				TFile file = new PTFile(
					StoreUtil.getStorePath(path, deletedFile)).getFile();
				System.out.println(DiffUtil.reverseDiff(FileUtil.read(file)));
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	protected static void displayInfo(
		String description, String comparison, String base, String toCompare) {

		StringBuilder sb = new StringBuilder(10);

		sb.append(description);
		sb.append("'");
		sb.append(base);
		sb.append("'");
		sb.append(" ");
		sb.append(comparison);
		sb.append("'");
		sb.append(toCompare);
		sb.append("'");
		sb.append(":");

		_log.info(sb);
	}

	/**
	 * Prints only the names of paths whose diff is non-empty. A "diff/" prefix and ".diff" suffix
	 * are stripped, for example "diff/a/Foo.java.diff" becomes "a/Foo.java", and "src/a/B.java"
	 * becomes "a/B.java". The last five characters are dropped unchecked, so entries under diff/
	 * are expected to end in ".diff".
	 */
	protected static void displayModifiedCongruentFileNames(
		Set<String> congruentFiles, String base, String toCompare) {

		int diffCount = 0;

		for (String currentItem : congruentFiles) {
			String file1 = StoreUtil.getStorePath(base, currentItem);
			String file2 = StoreUtil.getStorePath(toCompare, currentItem);
			ByteArrayOutputStream fileDiff = DiffUtil.getDiff(file1, file2);

			if (fileDiff.size() <= 0) {
				continue;
			}

			String fileName = currentItem;

			if (fileName.startsWith("diff/")) {
				fileName = fileName.substring(
					5, fileName.length() - ".diff".length());
			}
			else if (fileName.startsWith("src/")) {
				fileName = fileName.substring(4);
			}

			System.out.println(fileName);

			diffCount++;
		}

		if (diffCount == 0) {
			_log.info("  * None found.");
		}
	}

	/**
	 * Used for both added and deleted names. Only the "diff/" form is trimmed here, so "src/"
	 * prefixes stay visible.
	 */
	protected static void displayNewFileNames(Set<String> files) {
		if (files.size() > 0) {
			for (String file : files) {
				String fileName = file;

				if (fileName.startsWith("diff/")) {
					fileName = fileName.substring(
						5, fileName.length() - ".diff".length());
				}

				System.out.println(fileName);
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	/**
	 * Added files have no counterpart to diff against, so their raw contents are printed from the
	 * given store.
	 */
	protected static void displayNewFiles(Set<String> files, String path)
		throws IOException {

		if (files.size() > 0) {
			for (String newfile : files) {
				TFile file = new PTFile(
					StoreUtil.getStorePath(path, newfile)).getFile();
				System.out.println(FileUtil.read(file));
			}
		}
		else {
			_log.info("  * None found.");
		}
	}

	/**
	 * Lists both stores and drops the bookkeeping files. It then splits the paths into those in
	 * both stores, added ones (getNewFiles(base, compare)) and deleted ones (the same call with
	 * its arguments swapped). A non-null collidingFiles narrows all three sets before output.
	 */
	protected static void executeDiff(
			boolean files, Set<String> collidingFiles)
		throws IOException {

		TFile baseFolder = new PTFile(
			StoreUtil.getStorePath(_base, null)).getFile();
		TFile folderToCompare = new PTFile(
			StoreUtil.getStorePath(_toCompare, null)).getFile();

		String[] baseFolderFiles = FileUtil.getFileList(baseFolder);
		String[] compareFolderFiles = FileUtil.getFileList(folderToCompare);

		// TreeSet keeps the listings sorted by path.
		Set<String> baseFilesSet = new TreeSet<>(Arrays.asList(baseFolderFiles));
		Set<String> compareFilesSet =
			new TreeSet<>(Arrays.asList(compareFolderFiles));

		_removeRestrictedFiles(baseFilesSet, compareFilesSet);

		Set<String> congruentFiles = DiffUtil.getCongruentFiles(
			baseFilesSet, compareFilesSet);
		Set<String> addedFiles = DiffUtil.getNewFiles(
			baseFilesSet, compareFilesSet);
		Set<String> deletedFiles = DiffUtil.getNewFiles(
			compareFilesSet, baseFilesSet);

		if (collidingFiles != null) {
			congruentFiles.retainAll(collidingFiles);
			addedFiles.retainAll(collidingFiles);
			deletedFiles.retainAll(collidingFiles);
		}

		if (!files) {
			// The argument order makes the header read "Files modified in 'toCompare' compared to
			// 'base':".
			displayInfo(
				"  * Files modified in ", "compared to ", _toCompare, _base);

			displayCongruentFilesDiff(congruentFiles, _base, _toCompare);

			displayInfo(
				_LR_PREFIX + "Files added in ", "compared to ", _toCompare,
				_base);

			displayNewFiles(addedFiles, _toCompare);

			displayInfo(
				_LR_PREFIX + "Files deleted in ", "compared to ", _toCompare,
				_base);

			// Deleted files are read from _base, since they are absent from _toCompare.
			displayDeletedFiles(deletedFiles, _base);
		}
		else {
			displayInfo(
				"  * Files modified in ", "compared to ", _toCompare, _base);

			displayModifiedCongruentFileNames(
				congruentFiles, _base, _toCompare);

			displayInfo(
				_LR_PREFIX + "Files added in ", "compared to ", _toCompare,
				_base);

			displayNewFileNames(addedFiles);

			displayInfo(
				_LR_PREFIX + "Files deleted in ", "compared to ", _toCompare,
				_base);

			displayNewFileNames(deletedFiles);
		}
	}

	/**
	 * Starts from the raw issues and adds DiffUtil's additional issues. It then removes
	 * conditional issues and any satisfied-condition issue containing "#". The removals run after
	 * the additions, so an added issue that is also conditional still ends up excluded.
	 */
	protected static Set<String> getComparableIssues(Set<String> issuesSet) {
		Set<String> comparableIssues = new HashSet<>();

		comparableIssues.addAll(issuesSet);
		comparableIssues.addAll(DiffUtil.getAdditionalIssues(issuesSet));

		comparableIssues.removeAll(DiffUtil.getConditionalIssues(issuesSet));

		comparableIssues.removeAll(
			_getComponentBasedSatisfiedConditionIssues(
				DiffUtil.getStatisfiedConditionIssues(issuesSet)));

		return comparableIssues;
	}

	/**
	 * Rejects full with collisions, any two of source, files and fixed-issues, and collisions with
	 * fixed-issues. A single keyword, or none, passes.
	 */
	protected static void validateRestrictedKeywords(Command command)
		throws RestrictedKeywordException {

		if (command.isSetKeyword("full") &&
			command.isSetKeyword("collisions")) {

			throw new RestrictedKeywordException();
		}
		else if ((command.isSetKeyword("source") &&
			command.isSetKeyword("files")) ||
			(command.isSetKeyword("files") &&
			 command.isSetKeyword("fixed-issues")) ||
			(command.isSetKeyword("source") &&
			 command.isSetKeyword("fixed-issues"))) {

			throw new RestrictedKeywordException();
		}
		else if (command.isSetKeyword("collisions") &&
				 command.isSetKeyword("fixed-issues")) {

			throw new RestrictedKeywordException();
		}
	}

	private static void _displayAsymmetricInfo(String base, String toCompare) {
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
	 * Joins the entries of set1 missing from set2 with commas and drops the trailing comma. An
	 * empty result becomes the "None found" line instead of an empty string.
	 */
	private static String _getDifference(Set<String> set1, Set<String> set2) {
		StringBuilder sb = new StringBuilder();

		Set<String> asymmetricDifference =
			SetUtil.getAsymmetricDifference(set1, set2);

		for (String LPE : asymmetricDifference) {
			sb.append(LPE);
			sb.append(",");
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);

			return sb.toString();
		}

		return "  * None found.";
	}

	private static String _getIntersection(Set<String> set1, Set<String> set2) {
		StringBuilder sb = new StringBuilder();

		Set<String> intersection = SetUtil.getIntersection(set1, set2);

		for (String LPE : intersection) {
			sb.append(LPE);
			sb.append(",");
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);

			return sb.toString();
		}

		return "  * None found.";
	}

	/**
	 * These two bookkeeping files are removed so they never show up as modified, added or deleted.
	 */
	private static void _removeRestrictedFiles(
		Set<String> baseFilesSet, Set<String> compareFilesSet) {

		String[] reservedFiles = new String[] {
				"fixed-issues.txt", "patch-names.txt"
			};
		Set<String> reservedFilesSet =
			new HashSet<>(Arrays.asList(reservedFiles));

		baseFilesSet.removeAll(reservedFilesSet);
		compareFilesSet.removeAll(reservedFilesSet);
	}

	/**
	 * With one parameter, the named store is compared against "_current", which is first refreshed
	 * by a store update on the same profile. Two parameters name both stores but are not accepted
	 * together with collisions. Any other count logs usage and throws ParameterException, which
	 * diff maps to return code 1.
	 */
	private static void _setStoreDirectoriesFromArguments(Command command)
		throws Exception {

		String[] arguments = command.getParameters();

		if (arguments.length == 1) {

			// 1 argument passed (STORE-NAME)

			_base = arguments[0];

			_toCompare = "_current";

			StoreAction.store(
				new Command(
					new String[]{
						command.getProfile(), "store", "update", "_current"
					}),
				true);

			_validateStoreFolders(_base, _toCompare);
		}
		else if (arguments.length == 2 && !command.isSetKeyword("collisions")) {

			// 2 arguments passed (STORE-NAME STORE-NAME-2)

			_base = arguments[0];
			_toCompare = arguments[1];

			_validateStoreFolders(_base, _toCompare);
		}
		else {

			// Invalid arguments

			_log.error("Inadequate argument(s) for the diff command.");
			_log.info("Please run 'help diff' command for the usage.");

			throw new ParameterException();
		}
	}

	/**
	 * Checks the static _base and then _toCompare, which callers have just set to the values
	 * passed in. It throws at the first store folder that does not exist.
	 */
	private static void _validateStoreFolders(String base, String toCompare)
		throws FileNotFoundException {

		if (!FileUtil.folderExists(StoreUtil.getStorePath(_base, null))) {
			_log.error("Base folder does not exist: " + _base);

			throw new FileNotFoundException();
		}
		else if (!FileUtil.folderExists(
					StoreUtil.getStorePath(_toCompare, null))) {

			_log.error("Folder to be compared does not exist: " + _toCompare);

			throw new FileNotFoundException();
		}
	}

	/**
	 * A leading line separator puts a blank line before the added and deleted headers.
	 */
	private static final String _LR_PREFIX =
		StringPool.LINE_SEPARATOR.concat("  * ");

	private static Logger _log = Logger.getLogger(DiffAction.class);
	private static String _base;
	private static Set<String> _collidingFiles = null;
	private static String _toCompare;

}
