package com.liferay.tools.patching.util;

import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.FixPackArchiveDetector;
import com.liferay.tools.patching.InvalidPatchSignatureException;
import com.liferay.tools.patching.Patch;
import com.liferay.tools.patching.PatchFormatException;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.PatchingToolIsOutDatedException;
import com.liferay.tools.patching.comparator.PatchRankComparator;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.filter.PatchFileNameFilter;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.File;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Patch utilities.
 */
public class PatchUtil
{
	/**
	 * Removes all conditional fixes from the list of fixes and strips
	 * the part starting with '#' from the remaining ones.
	 * @param buildNames fixes to filter
	 * @return non-conditional fixes
	 */
	public static String[] filterBuild(final String[] buildNames)
	{
		Set<String> fixes = new HashSet<String>();
		for (String fix : buildNames)
		{
			if (!isConditionalFix(fix))
			{
				// Only pos > 0 strips, so a '#' at index 0 is kept. Example: "ABC-1#4" becomes
				// "ABC-1". Entries equal after stripping merge in the set, and input order is
				// lost.
				int pos = fix.indexOf("#");
				if (pos > 0)
				{
					fix = fix.substring(0, pos);
				}
				fixes.add(fix);
			}
		}
		return fixes.toArray(new String[fixes.size()]);
	}

	/**
	 * Filters out the conditional fixes.
	 * @param fixes fix list
	 * @return filtered (non-conditional) set of fixes
	 */
	public static Set<String> filterConditional(final Iterable<String> fixes)
	{
		Set<String> clean = new HashSet<String>();
		for (String fix : fixes)
		{
			if (!isConditionalFix(fix))
			{
				clean.add(fix);
			}
		}
		return clean;
	}

	/**
	 * Filters out the conditional fixes.
	 * @param fixes fix list
	 * @return filtered (non-conditional) set of fixes
	 */
	public static Set<String> filterConditional(final String[] fixes)
	{
		Set<String> clean = new HashSet<String>();
		for (String fix : fixes)
		{
			if (!isConditionalFix(fix))
			{
				clean.add(fix);
			}
		}
		return clean;
	}

	/**
	 * Loads all patches from a given directory.
	 * @param directory path to new patches directory
	 * @param product product to load patches for
	 * @return all loaded patches
	 * @throws ConfigurationException if the directory cannot be read
	 */
	public static Patch[] getAvailablePatches(
			final String directory, final Product product)
		throws ConfigurationException
	{
		File dir = new File(directory);
		if (!dir.exists() || !dir.isDirectory() || !dir.canRead())
		{
			throw new ConfigurationException(
				"Cannot read patch directory: " + directory);
		}
		// Paths are built with '/'; an empty folder yields an empty array.
		String[] fileNames = dir.list(new PatchFileNameFilter());
		File[] patchFiles = new File[fileNames.length];
		for (int i = 0; i < fileNames.length; i++)
		{
			patchFiles[i] = new File(directory + "/" + fileNames[i]);
		}
		return loadPatches(patchFiles, product);
	}

	public static Collision[] getCollisions(
			final BinaryProduct product)
		throws Exception
	{
		// A null selection means no patch is excluded by selection.
		Patch[] patches = getInstallablePatches(
			getPatchList(
				getAvailablePatches(
					Configuration.getPatchesFolder(), product),
				null));

		Map<String, FileInfo> filesToInstall = product.getFixesToInstall(
			patches);

		return product.getCollisions(filesToInstall);
	}

	/**
	 * Returns checksum values from a set of patches for any files
	 * starting with a given path.
	 * @param patches patches to search for checksums
	 * @param filter criterion to check for filename
	 * @return file checksums associated with file paths
	 */
	public static Map<String, String> getFileCheckSumsByFilter(
		final Patch[] patches, final String filter)
	{
		Map<String,String> fileCheckSums = new HashMap<String,String>();
		for (Patch patch : patches)
		{
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
			{
				continue;
			}

			// In array order, a later patch's checksum replaces an earlier one for the same path.
			for (Map.Entry<String,String> entry :
					patch.getFileCheckSums().entrySet())
			{
				if (entry.getKey().startsWith(filter))
				{
					fileCheckSums.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return fileCheckSums;
	}

	/**
	 * Returns a list of all fixed issues from the installable
	 * patches.  Conditional fixes are removed.
	 * @param patches patches to filter
	 * @return list of all fixed issues from the installable patches
	 */
	public static String[] getFixedIssues(final Patch[] patches)
	{
		Set<String> fixes = new HashSet<String>();
		for (Patch patch : patches)
		{
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE)
			{
				for (String fix : patch.getFixedIssues(patches))
				{
					if (!isConditionalFix(fix))
					{
						fixes.add(fix);
					}
				}
			}
		}
		return fixes.toArray(new String[fixes.size()]);
	}

	/**
	 * Returns a set of file paths for all full file replacements from
	 * a given set of patches.
	 * @param patches patches to search
	 * @param onlyInstallable true if only installable patches should be
	 * returned.  False will return all patches regardless of status.
	 * @return full paths of all full file replacements included in the patches
	 */
	public static Set<String> getFullFileReplacements(
		final Patch[] patches, final boolean onlyInstallable)
	{
		Set<String> files = new HashSet<String>();
		for (Patch patch : patches)
		{
			if (onlyInstallable && patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
			{
				continue;
			}

			for (String replacement : patch.getFullFileReplacements())
			{
				// Keeps the text from the first '/' on, slash included: "x/lib/a.jar" becomes
				// "/lib/a.jar". An entry without '/' makes indexOf return -1 and substring throw.
				files.add(replacement.substring(replacement.indexOf('/')));
			}
		}
		return files;
	}

	/**
	 * Filters out patches with a non-INSTALLABLE status
	 * @param patches array of patches to filter
	 * @return array of INSTALLABLE patches
	 */
	public static Patch[] getInstallablePatches(final Patch[] patches)
	{
		SortedSet<Patch> installablePatches = new TreeSet<Patch>(
			new PatchRankComparator());

		for (Patch p : patches)
		{
			if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE)
			{
				installablePatches.add(p);
			}
		}

		Patch[] patchArray = new Patch[installablePatches.size()];
		installablePatches.toArray(patchArray);
		return patchArray;
	}

	/**
	 * Breaks down a set of patches into a map that links
	 * a plugin to a set of patches that fix that
	 * particular plugin.  All portal patches are registered
	 * under the 'portal' key.
	 * @param patches patches to split
	 * @param plugins plugins on the system
	 * @return map of plugin names to patches to be applied
	 */
	public static Map<String, SortedSet<Patch>> getPatchesByPlugin(
		final Patch[] patches, final Plugin[] plugins)
	{
		// Patches whose plugin isn't found, including patches for undeployed plugins, go under
		// "portal". Each bucket is a rank-ordered TreeSet, so equal-ranked patches collapse into
		// one.
		Map<String, SortedSet<Patch>> patchMap =
			new HashMap<String, SortedSet<Patch>>();

		for (Patch patch : patches)
		{
			Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);
			String moduleId = null;
			if (plugin != null)
			{
				moduleId = plugin.getModuleId();
			}
			else
			{
				moduleId = "portal";
			}

			if (!patchMap.containsKey(moduleId))
			{
				SortedSet<Patch> patchList = new TreeSet<Patch>(
					_patchRankComparator);
				patchList.add(patch);
				patchMap.put(moduleId, patchList);
			}
			else
			{
				patchMap.get(moduleId).add(patch);
			}
		}

		return patchMap;
	}

	/**
	 * Returns a set of patches with a certain status.
	 * @param patches set to search for patches
	 * @param status status to search by
	 * @return set of patches matching the status
	 */
	public static Set<Patch> getPatchesByStatus(
		final Patch[] patches, final int status)
	{
		Set<Patch> filteredPatches = new HashSet<Patch>();
		for (Patch patch : patches)
		{
			if (patch.getStatus() == status)
			{
				filteredPatches.add(patch);
			}
		}
		return filteredPatches;
	}

	/**
	 * Gets the version from Patching-Tool-Version
	 * stored in the manifest.
	 */
	public static int getPatchingToolVersion()
	{
		// The reader returns 1 on any failure, so the jar is read once unless the manifest holds a
		// negative number.
		if (_patchingToolVersion < 0)
		{
			_patchingToolVersion = getPatchingToolVersionManifestAttribute();
		}

		return _patchingToolVersion;
	}

	/**
	 * Gets the version from Patching-Tool-Version-Display-Name
	 * stored in the manifest.
	 */
	public static String getPatchingToolVersionDisplayName()
	{
		if ("".equals(_patchingToolVersionDisplayName))
		{
			_patchingToolVersionDisplayName =
				getPatchingToolVersionDisplayNameManifestAttribute();
		}

		return _patchingToolVersionDisplayName;
	}

	/**
	 * Gets the value of Patching-Tool-Version stored
	 * in the manifest.
	 */
	public static int getPatchingToolVersionManifestAttribute()
	{
		String patchingToolVersionValue = "-1";
		int patchingToolVersion = 1;
		JarFile jar = null;

		try
		{
			// The jar path is resolved against the working directory.
			jar = new JarFile("lib/patching-tool.jar");

			Manifest mf = jar.getManifest();

			patchingToolVersionValue =
				mf.getMainAttributes().getValue("Patching-Tool-Version");

			// A missing attribute gives null and parseInt throws, so the catch logs and the
			// default 1 is returned.
			patchingToolVersion = Integer.parseInt(patchingToolVersionValue);
		}
		catch (Exception e)
		{
			_log.info(
				"Problems with patching tool version: " +
				patchingToolVersionValue + ". The " + patchingToolVersion +
				" is being used.");
		}
		finally
		{
			if (jar != null)
			{
				try
				{
					jar.close();
				}
				catch (Exception e)
				{
					_log.debug(e);
				}
			}
		}

		return patchingToolVersion;
	}

	/**
	 * Gets the value of Patching-Tool-Version-Display-Name stored
	 * in the manifest.
	 */
	public static String getPatchingToolVersionDisplayNameManifestAttribute()
	{
		String patchingToolVersionDisplayValue =
			"Not available";
		JarFile jar = null;

		try
		{
			jar = new JarFile("lib/patching-tool.jar");

			Manifest mf = jar.getManifest();

			patchingToolVersionDisplayValue =
				mf.getMainAttributes().getValue(
					"Patching-Tool-Version-Display-Name");

			// A missing or blank attribute is only routed to the catch for logging; the value
			// getValue gave is still returned.
			if (StringUtil.isNull(patchingToolVersionDisplayValue))
			{
				throw new Exception();
 			}
		}
		catch (Exception e)
		{
			_log.info(
				"Problems with patching tool version display name: " +
				(
					patchingToolVersionDisplayValue != null ?
						patchingToolVersionDisplayValue : "Not available"));
		}
		finally
		{
			if (jar != null)
			{
				try
				{
					jar.close();
				}
				catch (Exception e)
				{
					_log.debug(e);
				}
			}
		}

		return patchingToolVersionDisplayValue;
	}

	/**
	 * Runs all the filters over a set of patches until none of them
	 * changes anything.
	 * Will change only the status and statusMessage fields.
	 * @param patches patches to filter
	 * @param selectedPatches names of patches that were selected for installation
	 * @return filtered set of patches
	 */
	public static Patch[] getPatchList(
			final Patch[] patches, final String[] selectedPatches)
		throws ConfigurationException
	{
		// The filters below treat a higher array index as a higher rank, so patches must arrive in
		// PatchRankComparator order, as loadPatches returns them. This one only sets a message;
		// the status stays 0, and any merged issue text containing "LPP" counts.
		_filterDebugPatches(patches);

		// Selection, source availability and the debug check depend only on each patch and the
		// configuration, not on statuses set by other filters, so one run before the loop is
		// enough.
		_filterSelectedPatches(patches, selectedPatches);

		_filterSourceAvailability(patches);

		boolean changed = true;

		// Repeats until one full pass changes nothing. The || short-circuits, so as soon as one
		// filter reports a change the rest are skipped and the pass restarts from the incremental
		// filter. Each filter only moves patches off status 0, or from 9 to 2, so fewer patches
		// can change on each pass and the loop ends.
		while (changed)
		{
			changed = false;

			if (_filterIncrementalPatches(patches) ||
				_filterForSingular(patches) ||
				_filterByIssuesFixed(patches) ||
				_filterByRequirements(patches))
			{
				changed = true;
			}
		}

		// Runs after the loop so it sees the final set of installable patches; it only moves
		// status 9 patches to 2.
		_checkOverridden(patches);

		return patches;
	}

	/**
	 * Marks installable patches fixing LPP issues as debug patches.
	 * @param patches patches to check
	 */
	private static void _filterDebugPatches(final Patch[] patches)
	{
		for (Patch patch : patches)
		{
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE)
			{
				String fixedIssues =
					StringUtil.merge(patch.getFixedIssues(), ",");

				if (!StringUtil.isNull(fixedIssues) &&
					fixedIssues.contains("LPP"))
				{
					patch.setStatusMessage(
						" is a DEBUG patch and should be utilized for " +
						"diagnosis purposes only. Do NOT deploy it in a " +
						"production environment.");
				}
			}
		}
	}

	/**
	 * Returns the names of the patches separated by commas.
	 * @param patches set of patches to list
	 */
	public static String getPatchNames(final Collection<Patch> patches)
	{
		// Names are joined with a bare comma; the builder size is only an initial capacity.
		if (patches.size() == 0)
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(patches.size() * 2 - 1);
		boolean includeComma = false;

		for (Patch patch : patches)
		{
			if (includeComma)
			{
				sb.append(",");
			}
			else
			{
				includeComma = true;
			}

			sb.append(patch.getName());
		}

		return sb.toString();
	}

	/**
	 * Returns the comparator used to rank patches.
	 * @return comparator to sort patches in order they should be applied
	 */
	public static Comparator<Patch> getPatchRankComparator()
	{
		return _patchRankComparator;
	}

	/**
	 * Gets plugin dependencies from a set of patches.
	 * @param patches patches to search
	 * @return an array of plugin dependencies, unique by name, from all of
	 * the patches
	 */
	public static PluginDependency[] getPluginDependencies(
		final Patch[] patches)
	{
		Map<String, PluginDependency> pluginDependenciesMap =
			new HashMap<String, PluginDependency>();

		for (Patch patch : patches)
		{
			for (PluginDependency dependency : patch.getPluginDependencies())
			{
				// A later dependency with the same name replaces the earlier one.
				pluginDependenciesMap.put(dependency.getName(), dependency);
			}
		}

		return pluginDependenciesMap.values().toArray(
			new PluginDependency[pluginDependenciesMap.size()]);
	}

	/**
	 * Lists the given fixed issues that are neither fixed nor replaced by
	 * the installable patches.
	 * @param fixedIssues previously fixed issues
	 * @param patches candidate patches
	 * @return list of regression from any missing patches
	 */
	public static String[] getRegressions(
		String[] fixedIssues, final Patch[] patches)
	{
		String[] newFixedIssues = getFixedIssues(patches);

		Set<String> original = new HashSet<String>(Arrays.asList(fixedIssues));
		for (String issue : newFixedIssues)
		{
			original.remove(issue);
		}

		// After exact matches are removed, issues replaced by a new fix in the isReplacementFix
		// sense are not regressions either.
		Iterator<String> it = original.iterator();
		while (it.hasNext())
		{
			String issue = it.next();
			for (String overrideCandidate : newFixedIssues)
			{
				if (isReplacementFix(issue, overrideCandidate))
				{
					it.remove();
				}
			}
		}

		return original.toArray(new String[original.size()]);
	}

	/**
	 * Determines the highest service pack whose fixed issues are all
	 * fixed by the installable patches.
	 * @param patches array of patches to check
	 * @param product product to determine patch set for
	 * @return the new service pack level that can be achieved by
	 * the installable patches, or zero if it couldn't meet
	 * any of the criteria for being upgraded.
	 * @throws Exception
	 *
	 */
	public static int getServicePackVersion(
			final Patch[] patches, final Product product)
		throws Exception
	{
		Patch[]	installablePatches = getInstallablePatches(patches);

		if (installablePatches.length == 0)
		{
			return 0;
		}

		// strip the build suffixes and the conditional fixes

		List<String> fixedIssuesList =
			new ArrayList<String>(
				Arrays.asList(filterBuild(getFixedIssues(patches))));

		// Keys are service-pack numbers. The map's reverse order puts the highest first, so the
		// first service pack whose issues are all present is the highest one reached.
		Map<Integer, String[]> fixedIssuesPerSPs = _getFixedIssuesFromSPs(
			product);

		// go from the highest to the lowest order
		for (Map.Entry<Integer, String[]> servicePack : fixedIssuesPerSPs.entrySet())
		{
			List<String> servicePackFixes = new ArrayList<String>(
				Arrays.asList(servicePack.getValue()));

			if (fixedIssuesList.containsAll(servicePackFixes))
			{
				return servicePack.getKey();
			}
		}

		return 0;
	}

	/**
	 * Returns true if the fix is conditional (indicated by
	 * containing an '=' sign).
	 * @param fix fix to check
	 * @return true if the fix is conditional
	 */
	public static boolean isConditionalFix(final String fix)
	{
		return fix.contains("=");
	}

	/**
	 * Checks if a conditional fix is satisfied by a set of patches. Verifies
	 * against all fixes included in the patch set.
	 * @param fix fix being checked
	 * @param patches fixes included in the patches
	 * @return true if the condition is satisfied by the list of patches
	 */
	public static boolean isFixConditionSatisfied(
		final String fix, final Patch[] patches)
	{
		if (!isConditionalFix(fix))
		{
			return true;
		}

		// The part after the first '=' is a '+'-separated list of issues that must all be fixed.
		// Example: "X=A+B" holds only when both A and B appear.
		Set<String> conditions = new HashSet<String>();
		conditions.addAll(
			Arrays.asList(
				fix.substring(fix.indexOf("=") + 1).split("\\+")));

		// Every patch counts here, whatever its status.
		for (Patch patch : patches)
		{
			for (String issue : patch.getFixedIssues())
			{
				if (conditions.contains(issue))
				{
					conditions.remove(issue);
				}
			}
		}

		return conditions.size() == 0 ? true : false;
	}

	/**
	 * Checks if a conditional fix is satisfied by a set of fixes.
	 * @param fix fix being checked
	 * @param issuesSet set of fixes to check against
	 * @return true if the condition is satisfied by the list of patches
	 */
	public static boolean isFixConditionSatisfied(
		final String fix, final Set<String> issuesSet)
	{
		if (!isConditionalFix(fix))
		{
			return true;
		}

		Set<String> conditions = new HashSet<String>();
		conditions.addAll(
			Arrays.asList(
				fix.substring(fix.indexOf("=") + 1).split("\\+")));

		for (String issue : issuesSet)
		{
			if (conditions.contains(issue))
			{
				conditions.remove(issue);
			}
		}

		return conditions.size() == 0 ? true : false;
	}

	/**
	 * Checks if the manifest id of the patch is among the installed patches.
	 * @param patch to check
	 * @param installedPatches names of the installed patches
	 * @return true if the current install image has the patch installed
	 */
	public static boolean isPatchInstalled(
		final Patch patch, final String[] installedPatches)
	{
		if (installedPatches == null)
		{
			return false;
		}

		// Matches on the manifest id, not on getName().
		String actualName = patch.getManifestId();
		for (String patchName : installedPatches)
		{
			if (actualName.equals(patchName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if a higher ranked fix replaces a lower ranked one.
	 * @param lowerRank lower ranking of building numbers or fixes
	 * @param higherRank possible superceding fix
	 * @return true if the fixes are equal, or if neither is conditional and
	 * the part of the lower ranked fix before '#' equals the higher ranked fix
	 */
	public static boolean isReplacementFix(
		final String lowerRank, final String higherRank)
	{
		if (lowerRank.equals(higherRank))
		{
			return true;
		}

		if (isConditionalFix(lowerRank) || isConditionalFix(higherRank))
		{
			return false;
		}

		// Example: "ABC-1#4" is replaced by "ABC-1", but "ABC-1" is not replaced by "ABC-1#4". A
		// conditional fix is only replaced by an identical string.
		int pos = lowerRank.indexOf("#");
		if (pos <= 0)
		{
			return false;
		}

		String firstPart = lowerRank.substring(0, pos);
		return firstPart.equals(higherRank);
	}

	/**
	 * Loads a set of patches from provided files.
	 * @param files set of patch files to load
	 * @param product product to use filtering optimizations
	 * @return set of patches sorted by their individual ranking
	 */
	public static Patch[] loadPatches(
			final File[] files, final Product product)
		throws ConfigurationException
	{
		// A patch comparing equal to one already added is dropped by the TreeSet. The rank order
		// of the result is what getPatchList relies on.
		SortedSet<Patch> patches = new TreeSet<Patch>(
			new PatchRankComparator());

		for (File file : files)
		{
			Patch patch = null;
			// A file that fails to load is logged and skipped; the remaining files are still
			// loaded.
			try
			{
				patch = new Patch(file);
				patches.add(patch);
			}
			catch (PatchFormatException e)
			{
				_log.warn(
					"There were problems with the patch " + file + ": " +
					e.getMessage());

				_log.warn(
					"It will be discarded, please remove it from the folder");
			}
			catch (PatchingToolIsOutDatedException e)
			{
				_log.warn(e.getMessage());
			}
			catch (Exception e)
			{
				_log.error(
					"Problem while reading patch " + file + " " +
					e.getMessage());

				_log.error("See logs for details.");
				_log.debug(e);
			}
		}

		Patch[] patchArray = new Patch[patches.size()];
		patches.toArray(patchArray);

		// The set and the array hold the same Patch objects, so status changes made through either
		// show in the returned array. Service packs are marked first, so the status 0 checks in
		// the next filters skip them.
		_filterServicePacks(patchArray);
		_filterByVersion(patches, product.getBuildNumber());
		_filterByUnknownPlugins(patchArray, product.listPlugins());
		// This filter does not check the status, so status 7 replaces any status set above,
		// including the service-pack mark.
		_filterTunnelWeb(patches, product);

		return patchArray;
	}

	/**
	 * Log last patch installed names to a file
	 * @param patches array of Patches
	 * @param path file path to write
	 */
	public static void logPatchLevel(final Patch[] patches, final String path)
	{
		String installedPatches;

		if (patches == null || patches.length == 0)
		{
			installedPatches = "There is no patch installed on the system.";
		}
		else
		{
			installedPatches = StringUtil.merge(patches, ",");
		}

		String lastEntry = _getPatchHistoryLastEntry(path);

		// Appends only when the names differ, ignoring case, from the last logged entry, so
		// repeated runs with the same patches add no line.
		if (!installedPatches.equalsIgnoreCase(lastEntry))
		{
			try
			{
				FileUtil.appendStringToFile(
					TimeUtil.getCurrentTimeAsISO() + " " + installedPatches +
					"\n", path);
			}
			catch (IOException ioe)
			{
				_log.warn("Unable to write the patch level into: " + path);
			}

			_log.debug("Patch level has been logged");
		}
	}

	/**
	 * Converts a set of patches to an array. Returns a new array while
	 * not changing the order of the Patches.
	 * @param patches patches to convert
	 * @return an array with patches in the same order as the set
	 */
	public static Patch[] patchSetToArray(final Set<Patch> patches)
	{
		return patches.toArray(new Patch[patches.size()]);
	}

	/**
	 * Returns a set of paths for new files being added
	 * by this set of fixes.
	 * @param filesToInstall indicates all files that have to be fixed
	 * @return path names of all new files in this patch set
	 */
	public static Set<String> prepareNewFiles(
		final Map<String, FileInfo> filesToInstall)
	{
		Set<String> newFiles = new HashSet<String>();
		for (FileInfo info : filesToInstall.values())
		{
			if (info.isNewFile())
			{
				newFiles.add(info.getPatchPath());
			}
		}
		return newFiles;
	}

	/**
	 * Reads the last lines of the patch history file.
	 * @param product to get the folder where the file is located
	 * @param lines to read from the file
	 * @return the history lines, or a message if they are not available
	 */
	public static String readPatchHistory(
		final Product product, final int lines)
	{
		File patchingHistory = new File(product.getPatchHistoryFilePath());
		String history = "  * Not available";

		if (!patchingHistory.exists())
		{
			return history.concat(
				": patching-history.txt cannot be detected");
		}

		String fileContent = "";

		try
		{
			List<String> fileContentList = FileUtil.readIntoList(
				patchingHistory);

			int listSize = fileContentList.size();
			// Keeps the tail: with 10 lines and lines = 3, indexes 7 to 9 remain. With lines = 0
			// nothing remains and the "Not available" text is returned.
			if (listSize > lines)
			{
				fileContentList = fileContentList.subList(
					listSize - lines, listSize);
			}

			StringBuilder sb = new StringBuilder();

			for (String line : fileContentList)
			{
				sb.append(line);
				sb.append(StringPool.LINE_SEPARATOR);
			}

			fileContent = sb.toString();
		}
		catch (Exception e)
		{
			_log.debug(e, e);

			return history.concat(": " + e.getMessage());
		}

		if (!StringUtil.isNull(fileContent))
		{
			history = fileContent;
		}

		return history;
	}

	/**
	 * Verifies a set of patches to ensure they look OK.
	 * This method is not thread-safe (it changes the default archive
	 * detector).
	 * @param patches patches to verify
	 * @throws InvalidPatchSignatureException if the patches are corrupt in any way
	 */
	public static void verifyPatches(final Patch[] patches)
		throws InvalidPatchSignatureException
	{
		// The default detector is process-wide; it is saved here and restored in finally, whether
		// or not verification fails.
		ArchiveDetector previousArchiveDetector =
			File.getDefaultArchiveDetector();

		try
		{
			FileUtil.changeArchiveDetector(
					new FixPackArchiveDetector(
						getFullFileReplacements(patches, true)));

			for (Patch patch : patches)
			{
				if (patch.getStatus() == 0)
				{
					patch.verify();
				}
			}
		}
		catch (InvalidPatchSignatureException ipse)
		{
			// Rethrown as is so the catch below doesn't wrap it a second time.
			throw ipse;
		}
		catch (Exception e)
		{
			throw new InvalidPatchSignatureException(e);
		}
		finally
		{
			try
			{
				FileUtil.changeArchiveDetector(previousArchiveDetector);
			}
			catch (Exception e)
			{
				// An exception here replaces any exception thrown from the try block.
				throw new InvalidPatchSignatureException(e);
			}
		}
	}

	/**
	 * Returns a list of patches that fix a given issue.  Only installable
	 * patches are considered.
	 * @param issueKey issue to search.
	 * @param patches set of patches to search
	 * @return list of patches that fix the given issueKey
	 */
	public static Patch[] whichFixes(
		final String issueKey, final Patch[] patches)
	{
		Set<Patch> fixing = new HashSet<Patch>();
		for (Patch patch : patches)
		{
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE)
			{
				for (String fixedIssue : patch.getFixedIssues(patches))
				{
					// Exact match only; "ABC-1#4" does not match "ABC-1".
					if (issueKey.equals(fixedIssue))
					{
						fixing.add(patch);
					}
				}
			}
		}
		return fixing.toArray(new Patch[fixing.size()]);
	}

	/**
	 * Marks the overridden candidate patches as overridden if all their
	 * non-conditional issues are fixed by the installable patches.
	 * @param patches patches to check
	 */
	private static void _checkOverridden(final Patch[] patches)
	{
		String[] fixedIssues = getFixedIssues(patches);
		Arrays.sort(fixedIssues);
		for (Patch patch : patches)
		{
			if (patch.getStatus() == PatcherConstants.STATE_OVERRIDDEN)
			{
				boolean allFixed = true;

				for (String issue : patch.getFixedIssues(patches))
				{
					if (isConditionalFix(issue))
					{
						continue;
					}

					// binarySearch relies on the sort above.
					if (Arrays.binarySearch(fixedIssues, issue) < 0)
					{
						allFixed = false;
					}
				}

				if (allFixed)
				{
					patch.setStatus(PatcherConstants.STATE_DISCARDED);
					patch.setStatusMessage(
						"The patch had been overridden and the same issues " +
						"were fixed by other patches.");
				}
			}
		}
	}

	/**
	 * Compares each installable patch against all newer patches to determine
	 * if issues fixed in the first patch are included in the list of fixed
	 * issues in a newer patch.  Modifies state of older patches
	 * that have been completely replaced by newer patches.
	 * @param patches list of installable patches
	 * @return true if something changed as a result of this call
	 */
	private static boolean _filterByIssuesFixed(final Patch[] patches)
	{
		boolean changed = false;
		for (int i = 0; i < patches.length; i++)
		{
			Patch patch = patches[i];
			// Status 9 patches are checked too, so a patch excluded by _filterForSingular can
			// still be marked as replaced.
			if (((patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) &&
				 (patch.getStatus() != PatcherConstants.STATE_OVERRIDDEN)) ||
				 patch.getFixedIssues() == null ||
				 patch.getFixedIssues().length == 0)
			{
				continue;
			}
			// collect the issues of this patch that are fixed by the
			// later installable patches

			Set<String> foundIssues = new HashSet<String>();

			Set<Patch> replacementPatches = new HashSet<Patch>();

			// Only later, higher-ranked patches at status 0 can replace this one; earlier ones are
			// never consulted.
			for (int j = i + 1; j < patches.length; j++)
			{
				Patch tested = patches[j];

				if (tested.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
					tested.getFixedIssues() == null ||
					tested.getFixedIssues().length == 0)
				{
					continue;
				}

				for (String issue : tested.getFixedIssues(patches))
				{
					for (String origIssue : patch.getFixedIssues(patches))
					{
						if (!isReplacementFix(origIssue, issue))
						{
							continue;
						}

						foundIssues.add(origIssue);
						replacementPatches.add(tested);
					}
				}
			}

			// foundIssues only holds issues of this patch, so equal non-conditional counts mean
			// every non-conditional issue is replaced by a later installable patch. Example:
			// issues {A, B#2, C=D} and a later patch fixing A and B give 2 and 2, so the patch
			// gets status 2.
			if (filterConditional(
					patch.getFixedIssues(patches)).size() ==
				filterConditional(foundIssues).size())
			{
				patch.setStatus(PatcherConstants.STATE_DISCARDED);
				patch.setStatusMessage(
					"the same issues were fixed in the following patch(es): " +
					StringUtil.merge(
						replacementPatches.toArray(), ", "));
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Marks all patches that have unsatisfied requirements.
	 * @param patches patches to filter.  These will be modified.
	 * @return true if something changed
	 */
	private static boolean _filterByRequirements(final Patch[] patches)
	{
		boolean changed = true;
		boolean allChanged = false;

		while (changed)
		{
			changed = false;

			// Sweeps from the highest rank down and repeats the sweep, because rejecting one patch
			// can break the requirements of another that already passed in this sweep. The result
			// tells whether any sweep changed a status.
			for (int i = patches.length - 1; i >= 0; i--)
			{
				Patch patch = patches[i];

				if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
				{
					continue;
				}

				_filterPatchByRequirements(patches, patch);

				if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
				{
					changed = true;
					allChanged = true;
				}
			}
		}

		return allChanged;
	}

	/**
	 * Marks any patches for plugins that aren't deployed.
	 * @param patches patches to filter
	 * @param plugins deployed plugins
	 */
	private static void _filterByUnknownPlugins(
		final Patch[] patches, final Plugin[] plugins)
	{
		for (Patch patch : patches)
		{
			// Portal patches are never checked against the deployed plugins.
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
				patch.isPortalPatch())
			{
				continue;
			}

			Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);
			// skip if the plugin of the patch is deployed
			if (plugin != null)
			{
				continue;
			}

			patch.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
			patch.setStatusMessage(
				"The patch would fix the " + patch.getModuleName() +
				" plugin, but the plugin is not yet deployed.");
		}
	}

	/**
	 * Checks if the patches are installable given a specific
	 * product version.
	 */
	private static void _filterByVersion(
		final SortedSet<Patch> patches, final String productVersion)
	{
		if (productVersion == null)
		{
			// undefined version means no filtering by version
			return;
		}

		for (Patch patch : patches)
		{
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
			{
				continue;
			}

			// A patch whose product version differs from the build number gets status 1.
			if (!productVersion.equals(patch.getProductVersion()))
			{
				patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
				patch.setStatusMessage("requires version " + patch.getProductVersion());
			}
		}
	}

	/**
	 * Marks the installable patches that are not compatible with the last
	 * installable patch because either of them is singular.
	 * @param patches patches to filter
	 * @return true if at least one of the patches has a problem,
	 * indicating that there is at least one singular patch in the list
	 */
	private static boolean _filterForSingular(final Patch[] patches)
	{
		Patch last = null;
		boolean changed = false;

		// The highest-ranked installable patch wins: if it is singular every other installable
		// patch gets status 9, otherwise only the singular ones do.
		for (int i = patches.length - 1; i >= 0; i--)
		{
			if (patches[i].getStatus() == PatcherConstants.STATE_INSTALLABLE)
			{
				last = patches[i];
				break;
			}
		}

		if (last == null)
		{
			return changed;
		}

		for (Patch patch : patches)
		{
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE || patch == last)
			{
				continue;
			}

			if (last.isSingular())
			{
				patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
				patch.setStatusMessage(
					"Cannot be installed as it's not compatible with " +
					last.getName());
				changed = true;
			}
			else if (patch.isSingular())
			{
				patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
				patch.setStatusMessage(
					"Cannot be installed as it's not compatible with " +
					last.getName());
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Marks all older patches that fix the same component as an
	 * incremental patch.
	 * @param patches patches to filter. Will be modified by changing
	 * their previous status.
	 * @return true if something changed
	 */
	private static boolean _filterIncrementalPatches(final Patch[] patches)
	{
		boolean changed = false;

		// An installable incremental patch retires every lower-ranked installable patch with the
		// same component. A patch retired here is skipped when its own turn as i comes, since its
		// status is no longer 0.
		for (int i = patches.length - 1; i >= 0; i--)
		{
			Patch patch = patches[i];
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
				!patch.isIncremental())
			{
				continue;
			}

			for (int j = i - 1; j >= 0; j--)
			{
				Patch comp = patches[j];

				if (comp.getStatus() != PatcherConstants.STATE_INSTALLABLE ||
					!comp.getComponent().equals(patch.getComponent()))
				{
					continue;
				}
				comp.setStatus(PatcherConstants.STATE_OUTDATED);
				comp.setStatusMessage(
					patch.getName() +
					" contains the fixes included in this one");
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Checks if a single patch requirements are satisfied.
	 * @param patch patch to check
	 * @param patches all patches to double check
	 */
	private static void _filterPatchByRequirements(
		final Patch[] patches, final Patch patch)
	{
		if (StringUtil.isNull(patch.getRequirements()))
		{
			return;
		}

		// Requirements are comma-separated; the first one that fails sets status 3 and ends the
		// check.
		String[] requirements = patch.getRequirements().split(",");

		for (String requirementText : requirements)
		{
			PatchRequirement requirement =
				new PatchRequirement(requirementText);

			if (!requirement.checkRequirements(patches, patch))
			{
				patch.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
				patch.setStatusMessage("problem with requirements: " + requirement);
				return;
			}
		}
	}

	/**
	 * Does not allow a patch that was not specified to be installed.
	 */
	private static void _filterSelectedPatches(
		final Patch[] patches, final String[] selectedPatches)
	{
		// A null selection leaves every patch selected. A name not in the list gets status 5 with
		// no message.
		if (selectedPatches == null)
		{
			return;
		}

		List<String> patchList = Arrays.asList(selectedPatches);

		for (Patch patch : patches)
		{
			if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE)
			{
				continue;
			}
			if (patchList.contains(patch.getName()))
			{
				continue;
			}
			patch.setStatus(PatcherConstants.STATE_FILTERED);
		}
	}

	/**
	 * Marks all service pack patches.
	 * @param patches patches to filter
	 */
	private static void _filterServicePacks(final Patch[] patches)
	{
		for (Patch patch : patches)
		{
			// Marks the patch whatever its current status.
			if (patch.isServicePack())
			{
				patch.setStatus(PatcherConstants.STATE_SERVICE_PACK);
			}
		}
	}

	private static void _filterSourceAvailability(final Patch[] patches)
	{
		if (!Configuration.isSourceNecessary())
		{
			return;
		}

		for (Patch patch : patches)
		{
			if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE &&
				!patch.isSourceAvailable())
			{
				patch.setStatus(PatcherConstants.STATE_NO_SRC);
				patch.setStatusMessage("Patch source code is not available");
			}
		}
	}

	private static void _filterTunnelWeb(
		final SortedSet<Patch> patches, final Product product)
	{
		for (Patch patch : patches)
		{
			if (patch.isTunnelWebRequired() && !product.isTunnelWebConfigured())
			{
				patch.setStatus(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
				patch.setStatusMessage(
					"Requires the path for tunnel-web. Please set the " +
					"tunnel.web.path variable in the configuration.");
			}
		}
	}

	private static Map<Integer, String[]> _getFixedIssuesFromSPs(
			final Product product)
		throws Exception
	{
		// Resolved against the working directory.
		File cacheFolder = new File(
			System.getProperty("user.dir") + "/" +  "cache");
		File patchingInfoXML = new File(
			cacheFolder.getCanonicalPath() + "/" + "patching-tool-info.xml");
		FileInputStream fis = new FileInputStream(patchingInfoXML);

		NodeList nodes = null;

		try
		{
			Document doc = XMLUtil.getDocument(fis);

			nodes = doc.getElementsByTagName("service-pack");
		}
		finally
		{
			// The document is already parsed, so the node list stays usable after the stream is
			// closed.
			FileUtil.closeFileInputStream(fis);
		}

		// Reverse order makes iteration start at the highest service-pack number. Only
		// service-pack elements whose parent's version equals the build number are kept; a
		// repeated name overwrites the earlier entry, and a non-numeric name throws
		// NumberFormatException.
		Map<Integer, String[]> fixedIssuesPerSPs =
			new TreeMap<Integer, String[]>(Collections.reverseOrder());

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);

			if (product.getBuildNumber().equals(
				XMLUtil.getAttribute(node.getParentNode(), "version")))
			{
				fixedIssuesPerSPs.put(
					Integer.parseInt(XMLUtil.getAttribute(node, "name")),
					XMLUtil.getChildElementData(
						node, "fixed-issues").split(","));
			}
		}

		return fixedIssuesPerSPs;
	}

	private static String _getPatchHistoryLastEntry(String path)
	{
		File file = new File(path);

		if (!file.exists())
		{
			return "";
		}

		List<String> fileContentList = Collections.emptyList();

		try
		{
			fileContentList = FileUtil.readIntoList(file);
		}
		catch (IOException ioe)
		{
			_log.debug(ioe, ioe);

			return "";
		}

		if (fileContentList.isEmpty())
		{
			return "";
		}

		String lastLine = fileContentList.get(fileContentList.size() - 1);

		// A blank last line falls back to the line before it.
		if (StringUtil.isNull(lastLine) && fileContentList.size() >= 2)
		{
			lastLine = fileContentList.get(fileContentList.size() - 2);
		}

		// Only the text after the first delimiter is compared; a line without the delimiter gives
		// "".
		int pos = lastLine.indexOf(PatcherConstants.ZULU_ABBREV_DELIMITER);

		if ((pos != -1) && (pos <= lastLine.length()))
		{
			return lastLine.substring(
				pos + PatcherConstants.ZULU_ABBREV_DELIMITER.length());
		}

		return "";
	}

	private static Logger _log = Logger.getLogger(PatchUtil.class);

	private static int _patchingToolVersion = -1;
	private static String _patchingToolVersionDisplayName = "";
	private static Comparator<Patch> _patchRankComparator =
		new PatchRankComparator();

}
