package com.liferay.tools.patching.util;

import com.liferay.tools.patching.constants.PatcherConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

/**
 * String helpers of the patching tool.
 */
public class StringUtil {

	public static List<String> addPrefix(String prefix, List<String> list) {
		List<String> prefixed = new ArrayList<String>(list.size());

		for (String s : list) {
			prefixed.add(prefix + s);
		}

		return prefixed;
	}

	public static String concatPathSeparator(String path) {
		if (path.endsWith("/")) {
			return path;
		}

		return path + "/";
	}

	public static String getHash(String s, String algorithm)
		throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

		return Hex.encodeHexString(messageDigest.digest(s.getBytes("UTF-8")));
	}

	public static String getLastFolderName(String path) {
		path = pathNormalizeToUnix(path);

		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		return path.substring(path.lastIndexOf("/") + 1);
	}

	public static boolean isNull(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	public static boolean isRestrictedStoreFolderName(String name) {
		for (String restricted :
				PatcherConstants.RESTRICTED_STORE_FOLDER_NAMES) {

			if (restricted.equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;
	}

	public static String merge(Object[] array, String separator) {
		if (array == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}

			sb.append(array[i]);
		}

		return sb.toString();
	}

	public static Properties parsePropertiesString(String s)
		throws IOException {

		Properties properties = new Properties();

		properties.load(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));

		return properties;
	}

	/**
	 * Turns every backslash into a slash; null stays null. Double slashes are kept.
	 */
	public static String pathNormalizeToUnix(String path) {
		if (path == null) {
			return null;
		}

		return path.replace('\\', '/');
	}

	/**
	 * Drops repeated lines, keeping the first of each; every line kept ends with the separator.
	 */
	public static String removeRedundantLines(String s, String separator) {
		Set<String> lines = new LinkedHashSet<String>();

		for (String line : s.split(Pattern.quote(separator))) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}

		StringBuilder sb = new StringBuilder();

		for (String line : lines) {
			sb.append(line);
			sb.append(separator);
		}

		return sb.toString();
	}

	public static String replaceDoubleSlashesWithSlahes(String s) {
		return s.replaceAll("/{2,}", "/");
	}

	/**
	 * Replaces the first match of the first of the old strings that occurs in s.
	 */
	public static String replaceFirst(
		String s, String[] oldSubs, String[] newSubs) {

		for (int i = 0; i < oldSubs.length; i++) {
			int pos = s.indexOf(oldSubs[i]);

			if (pos != -1) {
				return s.substring(0, pos) + newSubs[i] +
					s.substring(pos + oldSubs[i].length());
			}
		}

		return s;
	}

	public static String replaceLast(String s, String oldSub, String newSub) {
		int pos = s.lastIndexOf(oldSub);

		if (pos == -1) {
			return s;
		}

		return s.substring(0, pos) + newSub + s.substring(pos + oldSub.length());
	}

	public static String addColonSpace(String s) {
		return s + ": ";
	}

	/**
	 * Counts the matches of sub that do not overlap.
	 */
	public static int countMatches(String s, String sub) {
		int count = 0;

		for (int pos = s.indexOf(sub); pos != -1;
				pos = s.indexOf(sub, pos + sub.length())) {

			count++;
		}

		return count;
	}

	public static String nullToNA(String s) {
		if (isNull(s)) {
			return "N/A";
		}

		return s;
	}

	/**
	 * Gives the path with slashes, starting with one when leadingSlash is true and with none
	 * otherwise.
	 */
	public static String prepareSourcePath(String path, boolean leadingSlash) {
		path = pathNormalizeToUnix(path);

		while (path.startsWith("/")) {
			path = path.substring(1);
		}

		if (leadingSlash) {
			return "/" + path;
		}

		return path;
	}

	/**
	 * Keeps empty parts, trailing ones included, so merge with the same delimiter gives s back.
	 */
	public static String[] split(String s, String delimiter) {
		return s.split(Pattern.quote(delimiter), -1);
	}

}
