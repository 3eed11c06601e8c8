package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.product.BinaryProduct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * This class provides utility methods for comparing patches.
 *
 */
public class DiffUtil {

	/**
	 * Returns the issues that satisfy the condition for conditional fixes.
	 *
	 * @param issuesSet the list of issues
	 * @return issues which are needed by conditional fixes.
	 */
	public static Set<String> getAdditionalIssues(Set<String> issuesSet) {
		// Conditional fixes take the form "X=A+B". When the condition holds, only the key "X"
		// before '=' is collected. Every conditional fix must contain '=', because substring(0,
		// -1) throws.
		Set<String> additionalIssues = new HashSet<>();
		for (String issue : issuesSet) {
			if (PatchUtil.isConditionalFix(issue)) {
				if (PatchUtil.isFixConditionSatisfied(issue, issuesSet)) {
					/*
					For any patch satisfying any condition, adding the part
					preceding "=" to list of additionalIssues
					*/
					additionalIssues.add(issue.substring(0, issue.indexOf('=')));
				}
			}
		}
		return additionalIssues;
	}

	/**
	 * Provides a set with the diff and source paths of the files colliding
	 * in the product.
	 *
	 * @return the list of colliding files
	 * @throws Exception if any error occurs
	 */
	public static Set<String> getCollisions() throws Exception {
		// Valid only in binary patching mode. A SourceProduct here makes the cast throw
		// ClassCastException.
		BinaryProduct product = (BinaryProduct)ProductUtil.getProduct();
		Collision[] collisions = PatchUtil.getCollisions(product);

		Set<String> collidingFiles = new HashSet<> ();
		for (int i = 0; i < collisions.length; i++) {
			// A path that translation leaves unchanged is placed under portal-web/docroot/. For
			// example, "a.jsp" becomes "diff/portal-web/docroot/a.jsp.diff" and
			// "src/portal-web/docroot/a.jsp". A translated path is used as it is.
			String storedPath = StoreUtil.translateToStorePath(collisions[i].getFile());
			if (!storedPath.equals(collisions[i].getFile())) {
				StringBuilder sb = new StringBuilder(4);
				sb.append("diff");
				sb.append("/");
				sb.append(storedPath);
				sb.append(".diff");
				collidingFiles.add(sb.toString());

				StringBuilder sb2 = new StringBuilder(3);
				sb2.append("src");
				sb2.append("/");
				sb2.append(storedPath);
				collidingFiles.add(sb2.toString());
			}
			else {
				StringBuilder sb = new StringBuilder(5);
				sb.append("diff");
				sb.append("/");
				sb.append("portal-web/docroot/");
				sb.append(storedPath);
				sb.append(".diff");
				collidingFiles.add(sb.toString());

				StringBuilder sb2 = new StringBuilder(4);
				sb2.append("src");
				sb2.append("/");
				sb2.append("portal-web/docroot/");
				sb2.append(storedPath);
				collidingFiles.add(sb2.toString());
			}
		}
		return collidingFiles;
	}

	/**
	 * Returns a list of issues which are composed of other issues as "+".
	 *
	 * @param issuesSet the list of issues
	 * @return issues that are composed of other fixes
	 */
	public static Set<String> getConditionalIssues(Set<String> issuesSet) {
		Set<String> conditionalIssues = new HashSet<>();
		for (String issue : issuesSet) {
			if (PatchUtil.isConditionalFix(issue)) {
				conditionalIssues.add(issue);
			}
		}
		return conditionalIssues;
	}

	/**
	 * Returns the filenames common between <code>files1</code> and
	 * <code>files2</code>, without the diff files whose source file is also
	 * common.
	 *
	 * @param files1 first Set
	 * @param files2 second Set
	 * @return the filenames common between <code>files1</code> and
	 * <code>files2</code>
	 */
	public static Set<String> getCongruentFiles(
		Set<String> files1, Set<String> files2) {

		// The intersection is a new set, so removing entries below never alters files1 or files2.
		// A null argument yields an empty result.
		Set<String> congruentFiles =
			SetUtil.getIntersection(files1, files2);

		Iterator<String> fileIterator = congruentFiles.iterator();

		int lastDiffPos = -1;
		while (fileIterator.hasNext()) {
			String currentItem = fileIterator.next();

			lastDiffPos = currentItem.lastIndexOf(".diff");

			// An entry such as "diff/a.jsp.diff" is dropped when "src/a.jsp" is also common, so
			// each change is reported once, by its source file.
			if (lastDiffPos > 0) {
				if (_hasSourceFile(currentItem, congruentFiles)) {
					// drop the diff file when its source file is also in the
					// collection
					fileIterator.remove();
				}
			}
		}

		return congruentFiles;
	}

	/**
	 * Returns a stream with the diff of the two files.
	 *
	 * @param  baseFilePath the original file of the comparison
	 * @param  fileToComparePath the modified file of the comparison
	 * @return stream with the diff of the two files
	 */
	public static ByteArrayOutputStream getDiff(
		String baseFilePath, String fileToComparePath) {

		// On an IOException the error is logged and rethrown as an UncheckedIOException.
		ByteArrayOutputStream diffOut = new ByteArrayOutputStream();
		try {
			RawText baseFile = new RawText(new PTFile(baseFilePath).getFile());
			RawText fileToCompare = new RawText(
				new PTFile(fileToComparePath).getFile());

			EditList diffList = new EditList();
			// WS_IGNORE_ALL compares lines with all whitespace ignored, so whitespace-only changes
			// produce no edits.
			diffList.addAll(new HistogramDiff().diff(
				RawTextComparator.WS_IGNORE_ALL, baseFile, fileToCompare));

			DiffFormatter formatter = new DiffFormatter(diffOut);
			formatter.format(diffList, baseFile, fileToCompare);
		}
		catch (IOException e) {
			_log.error(e.getMessage());
			_log.debug(e, e);
			throw new UncheckedIOException(e);
		}

		return diffOut;
	}

	/**
	 * Returns the files existing in <code>files2</code> that do not exist in
	 * <code>files1</code>.
	 *
	 * @param files1 older Set
	 * @param files2 newer Set
	 * @return new files in <code>files2</code>
	 */
	public static Set<String> getNewFiles(
		Set<String> files1, Set<String> files2) {

		// Entries starting with "src" are removed, so new files are reported by their diff and
		// other entries only. Any name starting with "src" goes, not only "src/" paths.
		Set<String> newFiles = SetUtil.getAsymmetricDifference(files2, files1);
		Iterator<String> fileIterator = newFiles.iterator();

		while (fileIterator.hasNext()) {
			String currentItem = fileIterator.next();
			if (currentItem.startsWith("src")) {
				fileIterator.remove();
			}
		}

		return newFiles;
	}

	/**
	 * Returns the list of issues which are composed by other fixes, and which
	 * are satisfied by <code>issuesSet</code>.
	 *
	 * @param issuesSet the list of issues
	 * @return composed issues which are satisfied
	 */
	public static Set<String> getStatisfiedConditionIssues(
		Set<String> issuesSet) {

		// Example: if "X=A+B" is in issuesSet and its condition holds, the result contains "A" and
		// "B".
		Set<String> additionalIssues = getAdditionalIssues(issuesSet);
		Set<String> conditionalIssues = getConditionalIssues(issuesSet);
		Set<String> statisfiedConditionIssues = new HashSet<>();

		for (String conditionalIssue : conditionalIssues) {
			if (additionalIssues.contains(
					conditionalIssue.substring(0, conditionalIssue.indexOf('=')))) {

				// The split argument is a regex, so '+' must be escaped to split on the literal
				// plus sign.
				statisfiedConditionIssues.addAll(Arrays.asList(
						conditionalIssue.substring(conditionalIssue.indexOf("=") + 1).split(
							"\\+")));
			}
		}

		return statisfiedConditionIssues;
	}

	/**
	 * Returns a reversed diff
	 *
	 * @param  diff the string of the diff that needs to be reversed
	 * @return  String with the reversed diff
	 */
	public static String reverseDiff(String diff) {
		StringBuilder revDiff = new StringBuilder(diff);
		// A line is flipped unless it starts with "+++ " or "--- ", so file headers stay as they
		// are. A one-character "+" or "-" line is flipped too.
		Pattern pattern = Pattern.compile(
			"^(?!\\+\\+\\+ |--- )[+-]", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(revDiff);

		while (matcher.find()) {
			// Each change swaps one character for one, so the length never changes and the matcher
			// stays valid over the builder it is editing.
			if (revDiff.charAt(matcher.start()) == '+') {
				revDiff.setCharAt(matcher.start(), '-');
			}
			else {
				revDiff.setCharAt(matcher.start(), '+');
			}
		}
		return revDiff.toString();
	}

	/**
	 * Expects a name ending in ".diff". For example, "diff/a/b.jsp.diff" loses the suffix and then
	 * its first "diff" becomes "src", giving "src/a/b.jsp". replaceFirst treats "diff" as a regex
	 * and replaces the first match anywhere in the string.
	 */
	private static boolean _hasSourceFile(String file, Set<String> filesSet) {

		String fileInSrcForm =
			file.substring(0, file.length() - ".diff".length());

		fileInSrcForm = fileInSrcForm.replaceFirst("diff", "src");

		if (filesSet.contains(fileInSrcForm)) {
			return true;
		}

		return false;

	}

	private static Logger _log = Logger.getLogger(DiffUtil.class);

}
