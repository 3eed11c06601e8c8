package com.liferay.tools.patching.util;

import com.liferay.patching.tool.util.DateFormatter;
import com.liferay.tools.patching.Collision;
import com.liferay.tools.patching.InvalidPatchSignatureException;
import com.liferay.tools.patching.PTFile;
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
import com.liferay.tools.patching.product.BaseProduct;
import com.liferay.tools.patching.product.BinaryProduct;
import com.liferay.tools.patching.product.Plugin;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;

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
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods, involving one or more patches.
 *
 */
public class PatchUtil {
  private static Logger _log = Logger.getLogger(PatchUtil.class);

  /**
   * Returns the distinct non-conditional fixes with any "#" suffix cut off, in no particular
   * order.
   */
  public static String[] filterBuild(String[] buildNames) {
    Set<String> fixes = new HashSet<String>();

    for (String fix : buildNames) {
      /*
       * Skip conditional fixes
       */
      if (!isConditionalFix(fix)) {
        int pos = fix.indexOf("#");

        // A "#" at index 0 keeps the whole string. Example: "X-7#2" becomes "X-7", so "X-7#1" and
        // "X-7#2" collapse into one entry.
        if (pos > 0) {
          fix = fix.substring(0, pos);
        }

        fixes.add(fix);
      }
    }

    return fixes.toArray(new String[fixes.size()]);
  }

  public static Set<String> filterConditional(Iterable<String> fixes) {
    Set<String> clean = new HashSet<String>();

    for (String fix : fixes) {
      if (!isConditionalFix(fix)) {
        clean.add(fix);
      }
    }

    return clean;
  }

  public static Set<String> filterConditional(String[] fixes) {
    Set<String> clean = new HashSet<String>();

    for (String fix : fixes) {
      if (!isConditionalFix(fix)) {
        clean.add(fix);
      }
    }

    return clean;
  }

  public static Patch[] getAvailablePatches(
      String directory, Product product)
          throws ConfigurationException {

    // Throws ConfigurationException unless the path is an existing, readable directory.
    TFile dir = new PTFile(directory).getFile();

    if (dir.exists() && dir.isDirectory() && dir.canRead()) {
      String[] fileNames = dir.list(new PatchFileNameFilter());
      TFile[] patchFiles = new TFile[fileNames.length];

      for (int i = 0; i < fileNames.length; i++) {
        patchFiles[i] = new PTFile(directory + "/" + fileNames[i]).getFile();
      }

      return loadPatches(patchFiles, product);
    }
    else {
      throw new ConfigurationException(
          "Cannot read patch directory: " + directory);
    }
  }

  /**
   * Loads the fullfile listing formerly installed files.
   *
   * @param product the server.
   * @return the list of files.
   */
  public static Set<String> getBackupFullFileReplacements(
      Product product) throws IOException {

    return FileUtil.readIntoSet(
      new PTFile(product.getBackupFilename(null, "full_files.list")).
          getFile());
  }

  public static Collision[] getCollisions(
      BinaryProduct product)
          throws Exception {

    // Loads, filters and ranks the patches from the configured folder, then computes collisions
    // only for those still installable.
    Patch[] patches = getInstallablePatches(
      getPatchList(
        getAvailablePatches(
          Configuration.getPatchesFolder(), product)));

    Map<String, FileInfo> filesToInstall =
      product.getFixesToInstall(patches);

    return product.getCollisions(filesToInstall);
  }

  /**
   * Returns the file checksums for one type of patches.
   *
   * @param patches the patches, sorted by rank.
   * @param filter the path prefix.
   * @return a Map of file path vs. checksum.
   */
  public static Map<String, String> getFileCheckSumsByFilter(
      Patch[] patches, String filter) {
    Map<String, String> fileCheckSums = new HashMap<String, String>();

    for (Patch patch : patches) {
      /*
       * Check the file checksums of the installable patches, but record
       * the ones matching the given filter only. A later patch overwrites
       * the checksum recorded by an earlier one.
       */
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        for (Map.Entry<String, String> entry :
            patch.getFileCheckSums().entrySet()) {

          if (entry.getKey().startsWith(filter)) {
            fileCheckSums.put(entry.getKey(), entry.getValue());
          }
        }
      }
    }

    return fileCheckSums;
  }

  /**
   * Creates a set of the issues fixed by the installable patches, not
   * including conditional fixes.
   *
   * @param patches the patches, sorted by rank.
   * @return the set of issues.
   */
  public static String[] getFixedIssues(Patch[] patches) {
    Set<String> fixes = new HashSet<String>();

    for (Patch patch : patches) {
      /*
       * We only obtain issues from patches that won't have to be rejected
       * for other reasons.
       */
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        // Only installable patches contribute. The result is unordered and free of duplicates.
        for (String fix : patch.getFixedIssues(patches)) {

          /*
           * Skip conditional fixes
           */
          if (!isConditionalFix(fix)) {
            fixes.add(fix);
          }
        }
      }
    }

    return fixes.toArray(new String[fixes.size()]);
  }

  public static Set<String> getFullFileReplacements(
      Patch[] patches, boolean onlyInstallable) {

    Set<String> files = new HashSet<String>();

    for (Patch patch : patches) {
      if (onlyInstallable && patch.getStatus()!=PatcherConstants.STATE_INSTALLABLE) {
        continue;
      }

      for (String replacement : patch.getFullFileReplacements()) {
        // Keeps the path from the first '/' on, slash included: "a/b/c.jar" gives "/b/c.jar".
        // Every entry needs a '/', because indexOf returns -1 otherwise and substring throws.
        files.add(replacement.substring(replacement.indexOf('/')));
      }
    }

    return files;
  }

  public static Patch[] getInstallablePatches(Patch[] patches) {

    // Patches that the comparator ranks equal collapse into one entry here as well.
    SortedSet<Patch> installablePatches = new TreeSet<Patch>(
      new PatchRankComparator());

    for (Patch p : patches) {
      if (p.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        installablePatches.add(p);
      }
    }

    Patch[] patchArray = new Patch[installablePatches.size()];

    installablePatches.toArray(patchArray);

    return patchArray;
  }

  /**
   * Returns the patches sorted by rank for each plugin, including the
   * portal core patches (moduleId="portal").
   *
   * @param patches the patches, ordered by rank.
   * @param plugins the plugins.
   * @return a <code>Map</code> of plugin(moduleId) and patches (rank-ordered).
   */
  public static Map<String, SortedSet<Patch>> getPatchesByPlugin(
      Patch[] patches, Plugin[] plugins) {

    Map<String, SortedSet<Patch>> patchMap =
      new HashMap<String, SortedSet<Patch>>();

    for (Patch patch : patches) {
      Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);

      String moduleId = null;

      if (plugin != null) {
        moduleId = plugin.getModuleId();
      }
      else {
        // Patches that match no deployed plugin are grouped under "portal".
        moduleId = "portal";
      }

      if (!patchMap.containsKey(moduleId)) {
        SortedSet<Patch> patchList = new TreeSet<Patch>(_patchRankComparator);

        patchList.add(patch);

        patchMap.put(moduleId, patchList);
      }
      else {
        patchMap.get(moduleId).add(patch);
      }
    }

    return patchMap;
  }

  /**
   * Returns the patches with the given status.
   *
   * @param patches the patches to filter.
   * @param status the status to filter by.
   * @return the filtered set.
   */
  public static Set<Patch> getPatchesByStatus(
      Patch[] patches, int status) {

    Set<Patch> filteredPatches = new HashSet<Patch>();

    for (Patch patch : patches) {
      if (patch.getStatus() == status) {
        filteredPatches.add(patch);
      }
    }

    return filteredPatches;
  }

  public static int getPatchingToolVersion() {
    // The fallback is 1, so the value read is normally cached after the first call. A negative
    // attribute value would be read again on each call.
    if (_patchingToolVersion < 0) {
      _patchingToolVersion = getPatchingToolVersionManifestAttribute();
    }

    return _patchingToolVersion;
  }

  public static String getPatchingToolVersionDisplayName() {
    if (_patchingToolVersionDisplayName.equals("")) {
      _patchingToolVersionDisplayName =
        getPatchingToolVersionDisplayNameManifestAttribute();
    }

    return _patchingToolVersionDisplayName;
  }

  public static int getPatchingToolVersionManifestAttribute() {
    int patchingToolVersion = 1;
    String patchingToolVersionValue = "-1";

    JarFile jar = null;

    try {
      // The path is resolved against the working directory.
      jar = new JarFile("lib/patching-tool.jar");

      Manifest mf = jar.getManifest();
      Attributes mainAttributes = mf.getMainAttributes();

      patchingToolVersionValue = mainAttributes.getValue(
        "Patching-Tool-Version");
      // A missing jar, a missing manifest, or a missing or non-numeric attribute all land in the
      // catch, which returns 1.
      patchingToolVersion = Integer.parseInt(patchingToolVersionValue);
    }
    catch (Exception e) {
      _log.info(
        "Problems with patching tool version: " +
          patchingToolVersionValue + ". The " + patchingToolVersion +
            " is being used.");
      return patchingToolVersion;
    }
    finally {
      if (jar != null) {
        try {
          jar.close();
        } catch (Exception e) {
          _log.debug(e);
        }
      }
    }

    return patchingToolVersion;
  }

  public static String getPatchingToolVersionDisplayNameManifestAttribute() {
    String patchingToolVersionDisplayName = "Not available";
    String patchingToolVersionDisplayValue = patchingToolVersionDisplayName;

    JarFile jar = null;
    try {
      jar = new JarFile("lib/patching-tool.jar");

      Manifest mf = jar.getManifest();
      Attributes mainAttributes = mf.getMainAttributes();

      patchingToolVersionDisplayValue = mainAttributes.getValue(
        "Patching-Tool-Version-Display-Name");

      // A missing or empty attribute is treated like a read failure, so the fallback "Not
      // available" is returned.
      if (StringUtil.isNull(patchingToolVersionDisplayValue)) {
        throw new Exception();
      }

      patchingToolVersionDisplayName = patchingToolVersionDisplayValue;
    } catch (Exception e) {
      _log.info(
        "Problems with patching tool version display name: " +
          (patchingToolVersionDisplayValue != null ?
            patchingToolVersionDisplayValue : patchingToolVersionDisplayName));
      return patchingToolVersionDisplayName;
    } finally {
      if (jar != null) {
        try {
          jar.close();
        } catch (Exception e) {
          _log.debug(e);
        }
      }
    }

    return patchingToolVersionDisplayName;
  }

  /**
   * Filters patches, loops through multiple times.
   *
   * @param patches listed of loaded patches
   */
  public static Patch[] getPatchList(Patch[] patches)
      throws ConfigurationException {
    // Filters applied only once

    _filterDebugPatches(patches);
    _filterSourceAvailability(patches);

    // Filters applied iteratively

    boolean changed = true;

    // Each round runs the filters in this order and stops at the first one that rejects something,
    // because || short-circuits; the next round starts again from the incremental filter. The loop
    // ends after a round in which no filter changed a status. It always ends: the filters only
    // move a patch from 0 (installable) to a rejection code, or from 9 (overridden) to 2, and
    // never back.
    while (changed) {
      if (_filterIncrementalPatches(patches) ||
          _filterForSingular(patches) ||
          _filterByIssuesFixed(patches) ||
          _filterByRequirements(patches)) {

        changed = true;
      } else {
        changed = false;
      }
    }

    // Must always be done last

    _checkOverridden(patches);

    return patches;
  }

  public static String getPatchNames(Collection<Patch> patches) {
    if (patches.size() == 0) {
      return "";
    }

    // The capacity is only a starting size; the builder grows as names are appended.
    StringBuilder sb = new StringBuilder(patches.size() * 2 - 1);

    boolean includeComma = false;

    for (Patch patch : patches) {
      if (includeComma) {
        sb.append(",");
      } else {
        includeComma = true;
      }

      sb.append(patch.getName());
    }

    return sb.toString();
  }

  public static Comparator<Patch> getPatchRankComparator() {
    return _patchRankComparator;
  }

  public static PluginDependency[] getPluginDependencies(Patch[] patches) {
    Map<String, PluginDependency> pluginDependenciesMap = new HashMap<>();

    for (Patch patch : patches) {
      for (PluginDependency dependency : patch.getPluginDependencies()) {
        // A later patch's dependency with the same name replaces an earlier one.
        pluginDependenciesMap.put(dependency.getName(), dependency);
      }
    }

    return pluginDependenciesMap.values().toArray(
      new PluginDependency[pluginDependenciesMap.size()]);
  }

  /**
   * Returns the fixed issues that are no longer being fixed.
   *
   * @param fixedIssues the previous fixed issues.
   * @param patches the new patches.
   * @return a <code>String</code> array of issues no longer being fixed.
   */
  public static String[] getRegressions(
      String[] fixedIssues, Patch []patches) {

    String []newFixedIssues = getFixedIssues(patches);

    Set<String> original = new HashSet<String>(Arrays.asList(fixedIssues));

    for (String issue : newFixedIssues) {
      original.remove(issue);
    }

    Iterator<String> it = original.iterator();

    while (it.hasNext()) {
      String issue = it.next();

      // Drop the issues that are replaced by one of the new fixed issues
      for (String overrideCandidate : newFixedIssues) {
        // Equal issues were removed above and newFixedIssues has no duplicates, so at most one
        // candidate (the part before "#") matches and remove runs at most once per issue. Example:
        // a previous "X-1#2" is not reported when "X-1" is now fixed.
        if (PatchUtil.isReplacementFix(issue, overrideCandidate)) {
          it.remove();
        }
      }
    }

    return original.toArray(new String[original.size()]);
  }

  /**
   * Returns the Service Pack given the installed patches.
   *
   * @param patches the patches, in rank order.
   * @return the SP number.
   */
  public static int getServicePackVersion(Patch[] patches, Product product)
      throws Exception {

    /*
     * Need to get all patches that are going to be installed
     */
    Patch[] installablePatches =
      getInstallablePatches(patches);

    // No installable patch means service pack 0. 0 is also returned when no service pack has all
    // its issues covered.
    if (installablePatches.length == 0) {
      return 0;
    }
    else {
      /*
       * Remove any conditional patches
       */
      List<String> fixedIssuesList =
        new ArrayList<String>(
          Arrays.asList(
            PatchUtil.filterBuild(
              PatchUtil.getFixedIssues(patches))));

      /*
       * Get the Fixed Issues per SPs
       */
      Map<Integer, String[]> fixedIssuesPerSPs =
        _getFixedIssuesFromSPs(product);


      /*
       * Look for an SP whose Fixed Issues list are completely contained in the
       * fixed issues list of the Patches that will be installed.
       * The list also need to be in reverse order, thus we are always going to get
       * the biggest SP.
       */
      for (Map.Entry<Integer, String[]> servicePack : fixedIssuesPerSPs.entrySet()) {

        List<String> servicePackFixes = new ArrayList<String>(
             Arrays.asList(servicePack.getValue()));

        // filterBuild has cut the "#" suffixes, so "X-1#2" counts as X-1 here.
        if (fixedIssuesList.containsAll(servicePackFixes)) {
          return servicePack.getKey();
        }
      }

      return 0;
    }
  }

  /**
   * Checks whether a file is part of the blacklist, i.e. on Liferay 7 its
   * patch path starts with "properties" or "indexes".
   *
   * @param fileInfo a <code>FileInfo</code> object of the file being checked.
   * @param product a {@link BaseProduct} product to be patched.
   * @return boolean indicating whether the file is blacklisted and shouldn't
   * be patched
   */
  public static boolean isBlackListedPath (
    FileInfo fileInfo, BaseProduct product) {
    // Only Liferay 7 products have a blacklist. The tests are plain prefixes with no separator, so
    // any patch path beginning with either word matches.
    if (!product.isLiferay7()) {
      return false;
    }

    String filePatchPath = fileInfo.getPatchPath();

    if (!filePatchPath.startsWith("properties") &&
        !filePatchPath.startsWith("indexes")) {

      return false;
    }

    return true;
  }

  /**
   * Any "=" makes a fix conditional. Such fixes are left out of the issue sets built in this
   * class.
   */
  public static boolean isConditionalFix(String fix) {
    return fix.contains("=");
  }

  /**
   * Checks whether the condition is satisfied for a conditional fix.
   *
   * @param fix a conditional fix.
   * @param patches the set of patches to check against.
   * @return whether the conditional fix is valid.
   */
  public static boolean isFixConditionSatisfied(
      String fix, Patch[] patches) {

    if (!isConditionalFix(fix)) {
      return true;
    } else {
      Set<String> conditions = new HashSet<String>();

      // A conditional fix has the form "issue=A+B". Everything after the first "=" is split on "+"
      // into required issues. Example: "X-3=X-1+X-2" holds only when X-1 and X-2 are both fixed.
      conditions.addAll(Arrays.asList(
        fix.substring(fix.indexOf("=")+1).split("\\+")));

      // Every given patch counts, whatever its status, and only its own getFixedIssues() list is
      // used.
      for (Patch patch : patches) {
        for (String issue : patch.getFixedIssues()) {
          if (conditions.contains(issue)) {
            conditions.remove(issue);
          }
        }
      }

      return conditions.size() == 0;
    }
  }

  /**
   * Checks whether the condition is satisfied for a conditional fix.
   *
   * @param fix a conditional fix.
   * @param issuesSet a set of known issues to check against.
   * @return whether the contitional fix is valid.
   */
  public static boolean isFixConditionSatisfied(
      String fix, Set<String> issuesSet) {

    if (!isConditionalFix(fix)) {
      return true;
    } else {
      Set<String> conditions = new HashSet<String>();

      // Same format as above; here the required issues are looked up in the given set.
      conditions.addAll(Arrays.asList(
        fix.substring(fix.indexOf("=") + 1).split("\\+")));

      for (String issue : issuesSet) {
        if (conditions.contains(issue)) {
          conditions.remove(issue);
        }
      }

      return conditions.size() == 0;
    }
  }
  public static boolean isPatchInstalled(
      Patch patch, String[] installedPatches) {

    if (installedPatches == null) {
      return false;
    }

    // Patches are compared by manifest id, not by name. A null list means nothing is installed.
    String actualName = patch.getManifestId();

    for (String patchName : installedPatches) {
      if (actualName.equals(patchName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the <code>higherRank</code> fix replaces the
   * <code>lowerRank</code> fix.
   *
   * @param lowerRank the previously fixed issue.
   * @param higherRank the issue fixed by a new patch.
   * @return if the fix is replaced.
   */
  public static boolean isReplacementFix(
      String lowerRank, String higherRank) {

    /*
     * Conditional fixes only replace identical ones.
     */
    if (lowerRank.equals(higherRank)) {
      return true;
    } else if (isConditionalFix(lowerRank) || isConditionalFix(higherRank)) {
      return false;
    } else {
      // Only the lower rank may carry the "#" suffix: "X-1#3" is replaced by "X-1", but "X-1" is
      // not replaced by "X-1#3". A "#" at index 0 counts as absent.
      int pos = lowerRank.indexOf("#");

      if (pos <= 0) {
        // The "#" is not present.
        return false;
      } else {
        // the part before the "#"
        String firstPart = lowerRank.substring(0, pos);

        if (firstPart.equals(higherRank) ) {
          return true;
        } else {
          return false;
        }
      }
    }
  }

  /**
   * Load patches from the files provided, filtering out duplicates.
   *
   * @param files the files to load for the patches.
   * @return a <code>Patch</code> array with the loaded patches.  The patched
   * are ordered by rank.
   */
  public static Patch[] loadPatches(TFile[] files, Product product)
      throws ConfigurationException {

    // The set orders by rank and keeps only the first of several patches that the comparator ranks
    // equal; this is how duplicates are dropped.
    SortedSet<Patch> patches = new TreeSet<Patch>(new PatchRankComparator());

    for (TFile file : files) {
      Patch patch = null;

      try {
        patch = new Patch(file);

        patches.add(patch);
      }
      catch (PatchFormatException e) {
        _log.warn(
          "There were problems with the patch " +
            file + ": " + e.getMessage());

        _log.warn("It will be discarded, please remove it from the folder");
      }
      catch (PatchingToolIsOutDatedException e) {
        _log.warn(e.getMessage());
      }
      catch (Exception e) {
        _log.error(
          "Problem while reading patch "+
            file + " " + e.getMessage());

        _log.error("See logs for details.");
        _log.debug(e);
      }
    }

    // The array is taken before the filters run. The filters change the same Patch objects, so the
    // new statuses show through in the returned array.
    Patch []patchArray = new Patch[patches.size()];

    patches.toArray(patchArray);

    _filterByVersion(patches, product.getBuildNumber());
    _filterByUnknownPlugins(patchArray, product.listPlugins());
    // The tunnel-web check ignores the current status, so it overwrites any rejection set by the
    // two filters above.
    _filterTunnelWeb(patches, product);

    return patchArray;
  }

  /**
   * Appends the log file with the installed patches.
   *
   * @param patches the list of installed patches.
   * @param path the file to write the installed patches into.
   */
  public static void logPatchLevel(Patch []patches, String path) {
    String installedPatches =
        "There is no patch installed on the system.";

    if (patches != null && patches.length != 0) {
      installedPatches = StringUtil.merge(
        patches, ",");
    }

    String lastEntry =
        _getPatchHistoryLastEntry(path);

    // A line is appended only when the patch list differs, ignoring case, from the last logged
    // one, so repeated runs at the same level add nothing.
    if (!installedPatches.equalsIgnoreCase(lastEntry)) {
      try {
        FileUtil.appendStringToFile(
            DateFormatter.getCurrentTimeAsISO() +
            " " +
            installedPatches +
            "\n",
          path);
      } catch (IOException ioe) {
        _log.warn(
            "Unable to write the patch level into: " + path);
      }

      _log.debug("Patch level has been logged");
    }
  }

  public static Patch[] patchSetToArray(Set<Patch> patches) {
    return patches.toArray(new Patch[patches.size()]);
  }

  /**
   * Collects the patch paths of the new files among the files to install.
   *
   * @param filesToInstall the list of files to be installed.
   * @return the paths where the new files will be installed.
   */
  public static Set<String> prepareNewFiles(
        Map<String, FileInfo> filesToInstall) {

    Set<String> newFiles = new HashSet<String>();

    for (FileInfo info : filesToInstall.values()) {
      if (info.isNewFile()) {
        newFiles.add(
          info.getPatchPath());
      }
    }

    return newFiles;
  }

  /**
   * Reads the patching history
   *
   * @return a string with the content of the file
   */
  public static String  readPatchHistory(Product product, int lines) {

    TFile patchingHistory =
      new TFile(product.getPatchHistoryFilePath());

    String history = "  * Not available";

    if (!patchingHistory.exists()) {

      return history.concat(": patching-history.txt cannot be detected");
    }
    else {

      String fileContent = "";

      try {
        List<String> fileContentList =
          FileUtil.readIntoList(patchingHistory);

        int listSize = fileContentList.size();

        // Keeps only the last lines entries of the history.
        if (listSize > lines) {
          fileContentList = fileContentList.subList(
            listSize - lines, listSize);
        }

        StringBuilder sb = new StringBuilder();

        for (String line : fileContentList) {
          sb.append(line);
          sb.append(StringPool.LINE_SEPARATOR);
        }

        fileContent = sb.toString();

      } catch (Exception e) {
        _log.debug(e, e);

        // On a read error, the placeholder is returned with the exception message appended.
        return history.concat(": " + e.getMessage());
      }

      if (!StringUtil.isNull(fileContent)) {
        history = fileContent;
      }
    }

    return history;
  }

  public static void verifyPatches(Patch[] patches)
      throws InvalidPatchSignatureException {

    // The full-file replacements of the installable patches are registered before any patch is
    // verified. The first failure stops the loop, and other exceptions are wrapped so callers only
    // see InvalidPatchSignatureException.
    PTFile.setFullFileReplacements(getFullFileReplacements(patches, true));

    try {
      for (Patch patch : patches) {
        if (patch.getStatus()==0) {
          patch.verify();
        }
      }
    }
    catch (InvalidPatchSignatureException ipse) {
      throw ipse;
    }
    catch (Exception e) {
      throw new InvalidPatchSignatureException(e);
    }
  }

  /**
   * Returns a list of patches that fix the issue.
   *
   * @param patches the list of all patches.
   * @return the subset of patches containing the fix.
   */
  public static Patch[] whichFixes(String issueKey, Patch[] patches) {
    Set<Patch> fixing = new HashSet<Patch>();

    for (Patch patch : patches) {
      /*
       * We only obtain issues from patches that won't have to be rejected
       * for other reasons.
       */
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        for (String fixedIssue : patch.getFixedIssues(patches)) {
          // Exact match only: "X-1" does not find a patch that fixes "X-1#2".
          if (issueKey.equals(fixedIssue)) {
            fixing.add(patch);
          }
        }
      }
    }

    return fixing.toArray(new Patch[fixing.size()]);
  }

  /**
   * Rejects the overridden patches whose non-conditional fixed issues are
   * all fixed by the installable patches.
   *
   * @param patches the patches.
   */
  private static void _checkOverridden(Patch[] patches) {
    // This must run after the filter loop so it sees the final installable set; getFixedIssues
    // only collects from status 0 patches.
    String[] fixedIssues = getFixedIssues(patches);

    // binarySearch below needs the sorted array.
    Arrays.sort(fixedIssues);

    for (Patch patch : patches) {
      /*
       * Only overridden patches are checked
       */
      if (patch.getStatus()==PatcherConstants.STATE_OVERRIDDEN) {
        boolean allFixed = true;

        for (String issue : patch.getFixedIssues(patches)) {
          /*
           * Conditional fixes are skipped.
           */
          if (isConditionalFix(issue)) {
            continue;
          }

          if (Arrays.binarySearch(fixedIssues, issue)<0) {
            allFixed = false;
          }
        }

        /*
         * If all the fixed issues are fixed by other patches, this patch
         * is rejected.
         */
        if (allFixed) {
          patch.setStatus(PatcherConstants.STATE_DISCARDED);
          patch.setStatusMessage(
              "The patch had been overridden and the " +
              "same issues were fixed by other patches.");
        }
      }
    }
  }

  /**
   * Rejects the patches whose issues are all fixed by higher-ranked
   * installable patches.
   *
   * @param patches the patches, ordered by rank.
   */
  private static boolean _filterByIssuesFixed(
      Patch[] patches) {
    boolean changed = false;

    /*
     * We only obtain issues from patches that won't have to be rejected
     * for other reasons.
     */

    for (int i = 0; i < patches.length; i++) {
      Patch patch = patches[i];

      // Overridden patches (status 9) are checked as well, so they can end up rejected here with
      // status 2.
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE ||
          patch.getStatus()==PatcherConstants.STATE_OVERRIDDEN) {

        if (patch.getFixedIssues() != null &&
            patch.getFixedIssues().length != 0) {
          /*
           * Need to check only the following patches.
           */
          Set<String> foundIssues = new HashSet<String>();
          Set<Patch> replacementPatches = new HashSet<Patch>();

          // Only patches after index i are compared. The array is in rank order, so a patch can
          // only be replaced by higher-ranked ones, and only by those still installable at this
          // point of the pass.
          for (int j = i + 1; j < patches.length; j++) {
            Patch tested = patches[j];

            if (tested.getStatus()==PatcherConstants.STATE_INSTALLABLE &&
                tested.getFixedIssues() != null &&
                tested.getFixedIssues().length != 0) {
              /*
               * Look for replacement fixes in the following patch.
               */
              for (String issue : tested.getFixedIssues(patches)) {
                for (String origIssue : patch.getFixedIssues(patches)) {

                  if (isReplacementFix(origIssue, issue)) {
                    foundIssues.add(origIssue);
                    replacementPatches.add(tested);
                  }
                }
              }
            }
          }

          // foundIssues only ever holds issues of this patch, so equal counts of non-conditional
          // issues mean every one of them has a replacement among later installable patches.
          // Example: this patch fixes {X-1#2, X-5} and a later patch fixes X-1 and X-5, so both
          // counts are 2 and this patch is rejected.
          if (filterConditional(patch.getFixedIssues(patches)).size() ==
              filterConditional(foundIssues).size()) {
            /*
             * All the issues of this patch are fixed by the replacement
             * patches.
             */

            patch.setStatus(PatcherConstants.STATE_DISCARDED);
            patch.setStatusMessage(
                "the same issues were fixed in the following patch(es): " +
                StringUtil.merge(replacementPatches.toArray(), ", "));
            changed = true;
          }
        }
      }
    }

    return changed;
  }

  /**
   * Filter patches out by their requirements.
   *
   * @return true if any patch was rejected.
   */
  private static boolean _filterByRequirements(Patch[] patches) {

    boolean changed = true;

    boolean allChanged = false;

    // Rejecting one patch can break the requirements of another, so passes repeat until one
    // rejects nothing. The return value reports whether any pass rejected a patch.
    while (changed) {
      changed = false;

      for (int i = patches.length - 1; i >= 0; i--) {
        Patch patch = patches[i];

        if (patch.getStatus() == PatcherConstants.STATE_INSTALLABLE) {

          _filterPatchByRequirements(patches, patch);

          if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
            changed = true;
            allChanged = true;
          }
        }
      }
    }

    return allChanged;
  }

  /**
   * Rejects patches which apply to plugins that are not deployed.
   *
   * @param patches a <code>Patch</code> array.
   * @param plugins a <code>Plugin</code> array.
   */
  private static void _filterByUnknownPlugins(
      Patch[] patches, Plugin[] plugins) {

    for (Patch patch : patches) {

      if (patch.getStatus()!=PatcherConstants.STATE_INSTALLABLE) {
        continue;
      }

      // Portal patches need no deployed plugin.
      if (patch.isPortalPatch()) {
        continue;
      }

      Plugin plugin = PluginUtil.getPluginByPatch(patch, plugins);

      if (plugin == null) {
        patch.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
        patch.setStatusMessage(
            "The patch would fix the " + patch.getModuleName() +
            " plugin, but the plugin is " +
            "not yet deployed.");
      }
    }
  }

  /**
   * Filter any patches which apply to other versions of Liferay.
   *
   * @param patches the patches to operate over.
   * @param productVersion the  Liferay build number.
   */
  private static void _filterByVersion(
      SortedSet<Patch> patches, String productVersion) {

    // Without a build number, no patch is rejected for its version.
    if (productVersion == null) {
      return;
    }

    for (Patch patch : patches) {
      if (patch.getStatus()!=PatcherConstants.STATE_INSTALLABLE) {
        continue;
      }

      if (!productVersion.equals(patch.getProductVersion())) {
        patch.setStatus(PatcherConstants.STATE_WRONG_VERSION);
        patch.setStatusMessage(
            "requires version " + patch.getProductVersion());
      }
    }
  }

  /**
   * Marks the other non-incremental installable patches as overridden if
   * the last installable patch is singular, or if they are singular
   * themselves.
   *
   * @param patches a <code>Patch</code> array.
   */
  private static boolean _filterForSingular(Patch []patches) {
    Patch last = null;

    boolean changed = false;

    // last is the highest-ranked installable patch.
    for (int i = patches.length - 1; i >= 0; i--) {
      if (patches[i].getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        last = patches[i];

        break;
      }
    }

    if (last == null) {
      return changed;
    }

    // If last is singular, every other non-incremental installable patch becomes overridden (9);
    // otherwise each singular non-incremental one does. Incremental patches are never changed
    // here.
    for (Patch patch : patches) {
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE && patch != last) {
        if (last.isSingular() && !patch.isIncremental()) {
          patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
          patch.setStatusMessage(
              "Cannot be installed as it's not compatible with " + last.getName());

          changed = true;
        } else if (patch.isSingular() && !patch.isIncremental()) {
          patch.setStatus(PatcherConstants.STATE_OVERRIDDEN);
          patch.setStatusMessage(
              "Cannot be installed as it's not compatible with " + last.getName());

          changed = true;
        }
      }
    }

    return changed;
  }

  /**
   * This only sets a warning message. The status stays 0, so these patches remain installable. The
   * match is a substring test on the comma-joined issues.
   */
  private static void _filterDebugPatches(Patch[] patches) {
    for (Patch patch: patches) {
      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        String fixedIssues = StringUtil.merge(patch.getFixedIssues(), ",");

        if (!StringUtil.isNull(fixedIssues) &&
            fixedIssues.contains("LPP")) {
          patch.setStatusMessage(
            " is a DEBUG patch and should be utilized for diagnosis purposes " +
              "only. Do NOT deploy it in a production environment.");
        }
      }
    }
  }

  /**
   * For each installable incremental patch, rejects the lower-ranked
   * installable patches of the same component.
   *
   * @param patches the patches to filter.
   */
  private static boolean _filterIncrementalPatches(Patch[] patches) {
    boolean changed = false;

    for (int i = patches.length - 1; i >= 0; i--) {
      Patch patch = patches[i];

      if (patch.getStatus()==PatcherConstants.STATE_INSTALLABLE) {
        if (patch.isIncremental()) {
          // An incremental patch supersedes every lower-ranked installable patch of the same
          // component (status 6). Going from the top means a superseded patch is no longer
          // installable when its own turn comes, so it rejects nothing.
          for (int j = i - 1; j >= 0; j--) {
            Patch comp = patches[j];

            if (comp.getStatus()==PatcherConstants.STATE_INSTALLABLE &&
                comp.getComponent().equals(patch.getComponent())) {

              comp.setStatus(PatcherConstants.STATE_OUTDATED);
              comp.setStatusMessage(
                  patch.getName() +
                  " contains the fixes included in this one");

              changed = true;
            }
          }
        }
      }
    }

    return changed;
  }

  private static void _filterPatchByRequirements(
      Patch[] patches, Patch patch) {

    if (StringUtil.isNull(patch.getRequirements())) {
      return;
    }

    String[] requirements = patch.getRequirements().split(",");

    // Requirements are comma-separated. The first one that fails rejects the patch with status 3,
    // and the rest are not checked.
    for (String requirementText : requirements) {
      PatchRequirement requirement = new PatchRequirement(requirementText);

      if (!requirement.checkRequirements(patches, patch)) {
        patch.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
        patch.setStatusMessage("problem with requirements: " + requirement);

        return;
      }
    }
  }

  /**
   * Reject any patches where source code is not available, in case the
   * configuration requires them.
   *
   * @param patches an array of available patches.
   */
  private static void _filterSourceAvailability(Patch[] patches) {
    // This only runs when the configuration asks for source code; rejected patches get status 10.
    if (!Configuration.isSourceNecessary()) {
      return;
    }

    for (Patch patch : patches) {
      if (patch.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
        continue;
      }

      if (!patch.isSourceAvailable()) {
        patch.setStatus(PatcherConstants.STATE_NO_SRC);
        patch.setStatusMessage("Patch source code is not available");
      }
    }
  }

  /**
   * Marks the patch for rejection if it needs tunnel-web and tunnel-web is not
   * configured.
   *
   * @param patches the patches.
   */
  private static void _filterTunnelWeb(
      SortedSet<Patch> patches, Product product) {

    for (Patch patch : patches) {
      if (patch.isTunnelWebRequired() && !product.isTunnelWebConfigured()) {
        patch.setStatus(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
        patch.setStatusMessage(
            "Requires the path for tunnel-web. " +
            "Please set the tunnel.web.path variable in the configuration.");
      }
    }
  }

  /**
   * Get all the Fixed Issues from all the SPs whose versions are equal to
   * the build number of the product.
   *
   * @param product the product to get the version from.
   * @return all the Service Packs whose versions are equal to the ones in the
   * system with their Fixed Issues.
   */
  private static Map<Integer,String[]> _getFixedIssuesFromSPs(Product product)
      throws Exception {

    // read the patching-tool-info.xml from the cache folder
    TFile cacheFolder = new PTFile(
      System.getProperty("user.dir") + "/" +
        "cache").getFile();

    TFile patchingInfoXML = new PTFile(
      cacheFolder.getCanonicalPath() + "/" +
        "patching-tool-info.xml").getFile();

    FileInputStream fis = new FileInputStream(patchingInfoXML);
    NodeList nodes;

    try {
      Document doc = XMLUtil.getDocument(fis);
      nodes = doc.getElementsByTagName(
        "service-pack");
    }
    finally {
      FileUtil.closeFileInputStream(fis);
    }

    // Reverse order puts the highest service pack number first, which getServicePackVersion relies
    // on to return the biggest match.
    Map<Integer,String[]> fixedIssuesPerSPs =
      new TreeMap<Integer,String[]>(Collections.reverseOrder());

    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);

      // Only service packs whose parent element has a version attribute equal to the build number
      // are kept. A later entry with the same name overwrites an earlier one, and a non-numeric
      // name throws NumberFormatException.
      if (product.getBuildNumber().equals(
            XMLUtil.getAttribute(
              node.getParentNode(), "version"))) {

        fixedIssuesPerSPs.put(
          Integer.parseInt(XMLUtil.getAttribute(
            node, "name")),
            XMLUtil.getChildElementData(
              node, "fixed-issues").split(","));
      }
    }

    return fixedIssuesPerSPs;
  }

  private static String _getPatchHistoryLastEntry(String path) {
    TFile file = new TFile(path);

    if (!file.exists()) {
      return "";
    }

    List<String> fileContentList = Collections.emptyList();

    try {
      fileContentList = FileUtil.readIntoList(file);
    } catch (IOException ioe) {
      _log.debug(ioe, ioe);

      return "";
    }

    if (fileContentList.isEmpty()) {
      return "";
    }

    String lastLine = fileContentList.get(
      fileContentList.size() - 1);

    // Since the file could have two new lines in the end
    if (StringUtil.isNull(lastLine) && (fileContentList.size() >= 2)) {
      lastLine = fileContentList.get(fileContentList.size() - 2);
    }

    // The last entry is the text after the delimiter. logPatchLevel compares it with the merged
    // patch list, so the delimiter must end right where the list starts in each line.
    int pos = lastLine.indexOf(
        PatcherConstants.ZULU_ABBREV_DELIMITER);

    if ((pos != -1) && (pos <= lastLine.length())) {
      return lastLine.substring(
        pos + PatcherConstants.ZULU_ABBREV_DELIMITER.length());
    }

    return "";
  }

  private static int _patchingToolVersion = -1;
  private static String _patchingToolVersionDisplayName = "";
  private static Comparator<Patch> _patchRankComparator =
    new PatchRankComparator();

}
