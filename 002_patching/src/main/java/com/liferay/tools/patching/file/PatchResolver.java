/*
 * Loads patch archives from a directory into FixPack objects ordered by PatchVersionComparator and
 * gives each pack a status and message through a series of checks. The checks change the pack
 * objects in place, so every later step reads the statuses left by earlier ones. resolvePatches
 * runs the main path: readPatches, then validatePatches, then sortByVersion (which keeps only
 * active packs), then the patcher's map and collision search. The rest are helpers built on the
 * same statuses: fixed-issue sets, service-pack detection, the tool version read from the jar
 * manifest, the patch-level log and the history tail.
 */
package com.liferay.tools.patching.file;

import com.liferay.tools.patching.DescriptorException;
import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.IncompatiblePatchException;
import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchInstallException;
import com.liferay.tools.patching.PatchRequirement;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.comparator.PatchVersionComparator;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.config.PatchingException;
import com.liferay.tools.patching.constants.CliConstants;
import com.liferay.tools.patching.constants.PatcherConstants;
import com.liferay.tools.patching.constants.StringPool;
import com.liferay.tools.patching.engine.AbstractPatcher;
import com.liferay.tools.patching.engine.Collision;
import com.liferay.tools.patching.engine.ModuleInfo;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.filter.ZipFileFilter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PatchResolver {

	private static Logger logger = Logger.getLogger(PatchResolver.class);
	/**
	 * Cache for getToolVersion. Any negative value means "not read yet", so the manifest is read
	 * again on the next call.
	 */
	private static int cachedToolVersion = -1;
	/**
	 * Cache for getToolVersionName. The empty string means "not read yet".
	 */
	private static String cachedToolVersionName = "";
	/**
	 * Shared comparator instance. In this class only groupByPlugin uses it; the other methods
	 * create their own PatchVersionComparator.
	 */
	private static Comparator patchComparator = new PatchVersionComparator();

    /**
     * Skips the assignments and strips the hashes from the fixed issues.
     *
     * @param fixedIssues an array of fixed issues including optional hashes
     * @return a filtered array without hashes
     */
    private static String[] collectBaseNames(String[] fixedIssues) {
        Set result = new HashSet();
        for (String s : fixedIssues) {
            String base = s;
            if (base.contains("=")) {
            } else {
                // The hash is cut only when it follows at least one character. "A-1#h" becomes
                // "A-1", while "#h" is kept whole because pos is 0.
                int pos = base.indexOf("#");
                if (pos > 0) {
                    base = base.substring(0, pos);
                }
                result.add(base);
            }
        }
        // The result comes from a HashSet, so duplicate base names collapse and the array order is
        // unspecified.
        return (String[]) result.toArray(new String[result.size()]);
    }

	/**
	 * Returns the issues that contain no '=' (the plain issue names), dropping assignment entries.
	 * Unlike collectBaseNames, it leaves any '#' suffix in place.
	 */
	private static Set filterAssignments(Iterable issues) {
        Set result = new HashSet();
        for (Iterator iterator = issues.iterator(); iterator.hasNext(); ) {
            String base = (String) iterator.next();
            if (base.contains("=")) {
            } else {
                result.add(base);
            }
        }
        return result;
    }

	/**
	 * Array version of filterAssignments. markRedundantPatches uses it to count a pack's distinct
	 * plain issues, so two entries that differ only in their hash count twice.
	 */
	private static Set toNameSet(String[] names) {
        Set result = new HashSet();
        for (String base : names) {
            if (base.contains("=")) {
            } else {
                result.add(base);
            }
        }
        return result;
    }

	/**
	 * Lists the entries that ZipFileFilter accepts, opens each one as a TFile through PTFile, and
	 * passes them to readPatches. The order the directory returns them in does not matter, because
	 * readPatches re-sorts by version.
	 */
	public static FixPack[] loadPatchDirectory(String directoryPath,PatchConfig patchConfig) {
        try {
            TFile directory = new PTFile(directoryPath).getFile();
            // All three conditions must hold. A missing, non-directory or unreadable path goes
            // straight to the PatchingException below.
            if (directory.exists() && directory.isDirectory() && directory.canRead()) {
                String[] list = directory.list(new ZipFileFilter());
                TFile[] files = new TFile[list.length];
                for (int i = 0; i < list.length; i++) {
                    files[i] = new PTFile(directoryPath + "/" + list[i]).getFile();
                }
                return PatchResolver.readPatches(files,patchConfig);
            }
            throw new PatchingException((new StringBuilder()).append("Cannot read patch directory: ").append(directoryPath)
                    .toString());
        } catch (Throwable throwable) {
            // Checked exceptions, including the PatchingException thrown just above, come out
            // unchanged and unwrapped, even though the method declares none.
            throw sneakyThrow(throwable);
        }
    }

	@SneakyThrows
	public static Set loadFullFiles(PatchConfig patchConfig) {
        // The backup file name is fixed. Lines that FileUtil.readNonEmptyLines skips as empty are
        // not in the set, and any IOException passes through unchecked because of @SneakyThrows.
        return FileUtil.readNonEmptyLines((new PTFile(patchConfig.getBackupFilePath(null, "full_files.list"))).getFile());
    }

	/**
	 * Pipeline order: load and check each file, resolve statuses among patches, keep active ones
	 * sorted by version, then build the map and look for collisions.
	 */
	public static Collision[] resolvePatches(PortalPatcher portalPatcher) {
        FixPack packs[] = PatchResolver.loadPatchDirectory(PatchingConfig.getPatchesFolderPath(), portalPatcher);
        // portalPatcher is passed as the PatchConfig, so the version and plugin checks in
        // readPatches use its portal version and discovered plugins.
        return portalPatcher.findCollisions(portalPatcher.createPatchMap(PatchResolver.sortByVersion(validatePatches(packs))));
    }

	/**
	 * Only packs whose status is STATE_INSTALLABLE contribute. The prefix test is a plain
	 * startsWith on the file-checksum keys.
	 */
	public static Map getPropertiesWithPrefix(FixPack packs[], String prefix) {
        Map result = new HashMap();
        FixPack items[] = packs;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                java.util.Map.Entry entry;
                for (Iterator iterator = fixPack.getFileChecksums().entrySet().iterator(); iterator.hasNext(); ) {
                    entry = (java.util.Map.Entry) iterator.next();
                    if (((String) entry.getKey()).startsWith(prefix)) {
                        // If two active packs share a key, the one later in array order overwrites
                        // the earlier value.
                        result.put(entry.getKey(), entry.getValue());
                    }
                }

            }
        }

        return result;
    }

	/**
	 * Returns the union of the expanded issues of every active pack, minus assignment entries.
	 * Hash suffixes are kept, duplicates collapse and the order is unspecified.
	 */
	public static String[] collectFixedIssues(FixPack fixPacks[]) {
        Set result = new HashSet();
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                // Each pack expands its issues against the whole array, not only the active packs.
                // The active-status filter applies only to which packs are asked.
                String issues[] = fixPack.expandFixedIssues(fixPacks);
                int issueCount = issues.length;
                for (int issueIndex = 0; issueIndex < issueCount; issueIndex++) {
                    String base = issues[issueIndex];
                    if (base.contains("=")) {
                    } else {
                        result.add(base);
                    }
                }

            }
        }

        return (String[]) result.toArray(new String[result.size()]);
    }

	/**
	 * Only STATE_INSTALLABLE packs contribute. The result is a set, so a path replaced by several
	 * packs appears once.
	 */
	public static Set collectPaths(FixPack fixPacks[], boolean produceSubsetForTheHeadless) {
        Set result = new HashSet();
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                String files[] = fixPack.getReplaceFiles();
                int fileCount = files.length;
                for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                    String file = files[fileIndex];
                    // Keeps the path from its first '/' on. For example, "x/WEB-INF/a.jsp" becomes
                    // "/WEB-INF/a.jsp". Every replace-file path must contain a '/', otherwise
                    // substring(-1) throws StringIndexOutOfBoundsException.
                    file = file.substring(file.indexOf('/'));
                    result.add(file);
                }

            }
        }

        return result;
    }

	/**
	 * Keeps only active packs, in comparator order. Packs the comparator treats as equal collapse
	 * to the first one added, so the result can be shorter than the active count.
	 */
	public static FixPack[] sortByVersion(FixPack fixPacks[]) {
        SortedSet result = new TreeSet(new PatchVersionComparator());
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                result.add(fixPack);
            }
        }

        FixPack ret[] = new FixPack[result.size()];
        result.toArray(ret);
        return ret;
    }

	/**
	 * Packs with no matching module go under "portal". Each group is sorted by patchComparator, so
	 * comparator-equal packs collapse. Every status is included.
	 */
	public static Map groupByPlugin(FixPack fixPacks[], ModuleInfo modules[]) {
        // Keys are module ids from PatchUtils.findModule, or "portal" when no module matches. Each
        // value is a SortedSet that is created on the first pack for that key.
        Map result = new HashMap();
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack pack = items[index];
            ModuleInfo found = PatchUtils.findModule(pack, modules);
            String key = found == null ? "portal" : found.getModuleId();
            if (!result.containsKey(key)) {
                SortedSet patches = new TreeSet(patchComparator);
                patches.add(pack);
                result.put(key, patches);
            } else {
                SortedSet patches = (SortedSet) result.get(key);
                patches.add(pack);
            }
        }

        return result;
    }

	/**
	 * Collects the packs at status 9, the status markIncompatiblePatches sets.
	 */
	public static Set selectByStatus(FixPack fixPacks[], int patchStatus) {
        // The status filter uses STATE_OVERRIDDEN directly. The result is a HashSet, so callers
        // get no ordering.
        Set result = new HashSet();
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_OVERRIDDEN) {
                result.add(fixPack);
            }
        }

        return result;
    }

	public static int getToolVersion() {
        if (cachedToolVersion < 0) {
            // Reads the manifest only on the first call, or again after a negative value, because
            // a negative number is never taken as a cached result.
            cachedToolVersion = PatchResolver.readToolVersion();
        }
        return cachedToolVersion;
    }

	public static String getToolVersionName() {
        // Read again only while the cached name is still the empty string. Any other value, as
        // returned, stays cached for the rest of the run.
        if ("".equals(cachedToolVersionName)) {
            cachedToolVersionName = PatchResolver.readToolVersionName();
        }
        return cachedToolVersionName;
    }

	public static int readToolVersion() {
        String verInStr = "-1";
        // This 1 is the fallback. When the jar, manifest or attribute is missing, or the value is
        // not an integer, the exception is only logged and 1 is returned.
        int ret = 1;
        JarFile jar = null;
        try {
            // The path is relative, so it resolves against the process working directory.
            jar = new JarFile("lib/patching-tool.jar");
            Manifest mf = jar.getManifest();
            verInStr = mf.getMainAttributes().getValue("Patching-Tool-Version");
            ret = Integer.parseInt(verInStr);
        } catch (Exception e) {
            logger.info((new StringBuilder()).append("Problems with patching tool version: ").append(verInStr)
                    .append(". The ").append(ret).append(" is being used.").toString());
        } finally {
            try {
                if (jar != null) {
                    // Closed in finally so the jar handle is released on both the success and the
                    // failure path. A failure while closing is only logged at debug level.
                    jar.close();
                }
            } catch (Exception ee) {
                logger.debug(ee);
            }
        }
        return ret;
    }

	private static String readToolVersionName() {
        // Default name. It survives only when opening the jar or reading the manifest fails before
        // ret is reassigned.
        String ret = "Not available";
        JarFile jar = null;
        try {
            jar = new JarFile("lib/patching-tool.jar");
            Manifest mf = jar.getManifest();
            ret = mf.getMainAttributes().getValue("Patching-Tool-Version-Display-Name");
            // A value rejected by StringUtil.isNull takes the catch path, which only logs. The
            // value already stored in ret is still returned, not the default.
            if (StringUtil.isNull(ret)) {
                throw new Exception();
            }
        } catch (Exception e) {
            logger.info((new StringBuilder()).append("Problems with patching tool version display name: ")
                    .append(ret != null ? ret : "Not available").toString());
        } finally {
            try {
                if (jar != null) {
                    jar.close();
                }
            } catch (Exception ee) {
                logger.debug(ee);
            }
        }
        return ret;
    }


	public static FixPack[] validatePatches(FixPack patches[]) {
        // Stays true only when a full round of the loop below changes no status. That is the exit
        // condition of the fixed-point loop.
        boolean finished = false;
        FixPack items[] = patches;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack p = items[index];
            if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                // Only the status message changes. A patch whose issues mention "LPP" stays active.
                String issuesStr = StringUtil.merge(p.getFixedIssues(), ",");
                // The test is a substring match on the comma-joined issues, so "LPP" anywhere in
                // any issue triggers the warning message.
                if (!StringUtil.isNull(issuesStr) && issuesStr.contains("LPP")) {
                    p.setStatusMessage(" is a DEBUG patch and should be utilized for diagnosis purposes only. Do NOT deploy it in a production environment.");
                }
            }
        }

        // In source mode, active patches without sources get status 10 before any other check.
        if (PatchingConfig.isSourceMode()) {
            items = patches;
            length = items.length;
            for (int index = 0; index < length; index++) {
                FixPack p = items[index];
                if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE && !p.isSourceAvailable()) {
                    p.setStatus(PatcherConstants.STATE_NO_SRC);
                    p.setStatusMessage("Patch source code is not available");
                }
            }
        }

        // Repeats until one full round changes nothing. Each check runs only when the ones before
        // it changed nothing, so any change sends the next round back to the incremental pass.
        // Statuses set here never go back to 0, so every change removes a patch from the active set.
        while (!finished) {
            finished = true;
            // Walks from the end. Each active incremental patch sets status 6 on every earlier
            // active patch of the same component. Array order is the comparator order from
            // readPatches.
            for (int i = patches.length - 1; i >= 0; i--) {
                FixPack p = patches[i];
                if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE && p.isIncremental()) {
                    for (int j = i - 1; j >= 0; j--) {
                        FixPack q = patches[j];
                        if (q.getStatus() == PatcherConstants.STATE_INSTALLABLE && q.getComponent().equals(p.getComponent())) {
                            q.setStatus(PatcherConstants.STATE_OUTDATED);
                            q.setStatusMessage((new StringBuilder()).append(p.getName())
                                    .append(" contains the fixes included in this one").toString());
                            finished = false;
                        }
                    }

                }
            }

            // Each check runs only when nothing before it changed in this round. The negation
            // turns "changed" into "not finished", which restarts the round.
            if (finished) {
                finished = !markIncompatiblePatches(patches);
            }
            if (finished) {
                finished = !markRedundantPatches(patches);
            }
            if (finished) {
                finished = !checkRequirements(patches);
            }
        }

        // Runs once, after the active set is final. Only status-9 patches fully covered by the
        // remaining active patches become status 2.
        markOverriddenPatches(patches);
        // The same array that was passed in is returned. Its packs now carry their final statuses,
        // and callers such as resolvePatches filter them afterwards.
        return patches;
    }

	/**
	 * The last pack in array order wins for a path. Every status is included.
	 */
	public static PluginDependency[] collectUniqueFiles(FixPack fixPacks[]) {
        // Keyed by portal path, so a later pack's entry replaces an earlier one for the same path.
        // The returned array follows HashMap order, not pack order.
        Map entries = new HashMap();
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack pack = items[index];
            PluginDependency packEntries[] = pack.getEntries();
            int entryCount = packEntries.length;
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                PluginDependency entry = packEntries[entryIndex];
                entries.put(entry.getPortalPath(), entry);
            }

        }

        PluginDependency ret[] = new PluginDependency[entries.size()];
        return (PluginDependency[]) entries.values().toArray(ret);
    }

	public static String[] subtractFixedIssues(String fixedIssues[], FixPack fixPacks[]) {
        String fixedIssuesPack[] = PatchResolver.collectFixedIssues(fixPacks);
        // The copy into a HashSet drops duplicate input issues and leaves the caller's array
        // untouched.
        Set result = new HashSet(Arrays.asList(fixedIssues));
        String items[] = fixedIssuesPack;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            String otherIssue = items[index];
            // The first pass removes exact matches against the issues of the active packs.
            result.remove(otherIssue);
        }

        for (Iterator iterator = result.iterator(); iterator.hasNext(); ) {
            String issue = (String) iterator.next();
            items = fixedIssuesPack;
            length = items.length;
            for (int index = 0; index < length; index++) {
                String otherIssue = items[index];
                // The second pass removes a more precise input such as "A-1#h" when a pack fixes
                // the plain "A-1". It never works the other way round, because isSameIssue strips
                // the hash only from its left argument. Exact matches are already gone, so at most
                // one pack issue can match and iterator.remove runs at most once per element.
                if (isSameIssue(issue, otherIssue)) {
                    iterator.remove();
                }
            }

        }

        return (String[]) result.toArray(new String[result.size()]);
    }
	
	public static int findLatestServicePack(FixPack fixPacks[], PatchConfig patchConfig) {
        // The sort is used only to find out whether any pack is active. With none, the result is 0
        // without reading the service-pack file.
        FixPack sortedFixPacks[] = PatchResolver.sortByVersion(fixPacks);
        if (sortedFixPacks.length == 0) {
            return 0;
        }
        // Hashes are stripped here, so "A-1#h" counts as fixing "A-1". The service-pack issue
        // lists are compared as they are, by exact string.
        List fixedIssues = new ArrayList(Arrays.asList(PatchResolver
                .collectBaseNames(PatchResolver.collectFixedIssues(fixPacks))));
        Map servicePacks = PatchResolver.readServicePackInfo(patchConfig);
        for (Iterator iterator = servicePacks.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            List includedIssues = new ArrayList(Arrays.asList((Object[]) entry.getValue()));
            // The map iterates from the highest service-pack number down, so the first fully
            // covered pack is the highest one. For example, if SP 3 needs {A,B,C}, SP 2 needs
            // {A,B}, and {A,B} are fixed, SP 3 fails and 2 is returned.
            if (fixedIssues.containsAll(includedIssues)) {
                return ((Integer) entry.getKey()).intValue();
            }
        }
        return 0;
    }

	public static boolean isIndexPropertyEntry(PatchEntry patchEntry, AbstractPatcher patcher) {
        // Returns false for every entry unless the patcher reports a new patch level. After that,
        // only the name prefix decides.
        if (!patcher.isNewPatchLevel()) {
            return false;
        }
        String name = patchEntry.getName();
        if (!name.startsWith("properties") && !name.startsWith("indexes")) {
            return false;
        } else {
            return true;
        }
    }
	
    public static boolean hasAssignment(String fixedIssue) {
        // An issue string with '=' is a requirement assignment, not a plain issue name. The other
        // methods here skip or parse such strings on this test alone.
        return fixedIssue.contains("=");
    }

	/**
	 * Checks that all the issues required by the assignment are fixed by the
	 * given patches.
	 * 
	 * @param requirement
	 *            the string representation of the requirements
	 * @param fixPacks
	 *            the patches whose fixed issues are checked
	 * @return true if all requirements are met
	 */
	public static boolean allRequiredFixedInPatches(String requirement, FixPack fixPacks[]) {
        // A string without '=' carries no requirement and counts as satisfied.
        if (!requirement.contains("=")) {
            return true;
        }

        Set result = new HashSet();
        // Everything after the first '=' is split on '+'. For example, "R=A+B" needs both A and B.
        result.addAll(Arrays.asList(requirement.substring(requirement.indexOf("=") + 1).split("\\+")));
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            // Reads the raw fixed issues of every pack in the array, whatever its status and
            // without expansion. A required "A" is therefore not met by a pack listing only "A#h".
            String issues[] = items[index].getFixedIssues();
            int issueCount = issues.length;
            for (int issueIndex = 0; issueIndex < issueCount; issueIndex++) {
                String issue = issues[issueIndex];
                if (result.contains(issue)) {
                    result.remove(issue);
                }
            }
        }

        return result.size() == 0;
    }

	/**
	 * The patch can contain multiple requirements to make it work. The set of
	 * issues is given here to double check that they're all included and the
	 * patch should really be installed.
	 * 
	 * @param requirement
	 *            the string representation of the requirements
	 * @param fixed
	 *            a comparable expanded list of fixed issues
	 * @return true if all requirements are met
	 */
	public static boolean allRequiredFixedIn(String requirement, Set fixed) {
        if (!requirement.contains("=")) {
            return true;
        }

        Set result = new HashSet();
        result.addAll(Arrays.asList(requirement.substring(requirement.indexOf("=") + 1).split("\\+")));
        // Matching is exact string equality against the set's members, in the same way as the
        // pack-based version above.
        String items[] = (String[] ) fixed.toArray(new String[fixed.size()]);
        int length = items.length;
        for (int index = 0; index < length; index++) {
            String base = items[index];
            if (result.contains(base)) {
                result.remove(base);
            }
        }

        if (result.size() == 0) {
            return true;
        } else {
            return false;
        }
    }


	public static boolean matchesAnyName(FixPack fixPack,String names[]) {
        // A null name list matches nothing. Otherwise, the first exact match of the pack id with a
        // name returns true.
        if (names == null) {
            return false;
        }
        String packId = fixPack.getId();
        String items[] = names;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            String name = items[index];
            if (packId.equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares issues that may have different precision.
     *
     * @param leftIssue  issue
     * @param rightIssue issue
     * @return true if they are the same
     */
    private static boolean isSameIssue(String leftIssue, String rightIssue) {
        if (leftIssue.equals(rightIssue)) {
            return true;
        }
        // Assignments match only exactly, which was already tested above, so any '=' on either
        // side means no match.
        if (leftIssue.contains("=") || rightIssue.contains("=")) {
            return false;
        }
        int pos = leftIssue.indexOf("#");
        // The left issue must have a hash after at least one character. A left side without a hash
        // is never compared by base name, so only the left side can be the more precise one.
        if (pos <= 0) {
            return false;
        }
        leftIssue = leftIssue.substring(0, pos);
        return leftIssue.equals(rightIssue);
    }

	private static FixPack[] readPatches(TFile files[], PatchConfig patchConfig) {
        // Packs that compare as equal under PatchVersionComparator keep only the first one read.
        // This set order is the array order that validatePatches relies on.
        SortedSet patches = new TreeSet(new PatchVersionComparator());
        TFile items[] = files;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            TFile file = items[index];
            try {
                // Every failure while building a pack is logged and the file is skipped, so one
                // bad archive never stops the others from loading.
                FixPack pack = new FixPack(file);
                patches.add(pack);
            } catch (DescriptorException e) {
                logger.warn((new StringBuilder()).append("There were problems with the patch ").append(file)
                        .append(": ").append(e.getMessage()).toString());
                logger.warn("It will be discarded, please remove it from the folder");
            } catch (IncompatiblePatchException e) {
                // Only the exception message is logged for this case, with no discard advice.
                logger.warn(e.getMessage());
            } catch (Exception e) {
                logger.error((new StringBuilder()).append("Problem while reading patch ").append(file).append(" ")
                        .append(e.getMessage()).toString());
                logger.error("See logs for details.");
                logger.debug(e);
            }
        }

        // The array is filled before the checks run. The checks change the same FixPack objects,
        // so the returned array still sees their statuses.
        FixPack[] result = new FixPack[patches.size()];
        patches.toArray(result);
        // Order matters. The version check runs first, so a pack for another product is given
        // status 1 and skipped by the plugin check, which only looks at status 0. The tunnel-web
        // check ignores the status and can overwrite either status message.
        checkRequiredVersion(patches, patchConfig.getPortalVersion());
        checkDeployedPlugins(result, patchConfig.discoverPlugins());
        checkTunnelPath(patches, patchConfig);
        return result;
    }

	public static void writePatchLevel(FixPack[] fixPacks, String logFilePath) {
        String patchLevel = null;
        if (fixPacks != null && fixPacks.length != 0) {
            // The level is all the given packs joined with ','. Their statuses are not checked
            // here.
            patchLevel = StringUtil.merge(fixPacks, ",");
        } else {
            patchLevel = "There is no patch installed on the system.";
        }
        // Skips the write when the level equals, ignoring case, the text after
        // CliConstants.ZULU_ABBREV_DELIMITER on the last log line. The line written below must
        // therefore contain that delimiter for repeats to be detected.
        if (patchLevel.equalsIgnoreCase(PatchResolver.readLastLogLine(logFilePath))) {
            return;
        }
        try {
            // Each entry is the current time, a space and the level. A failed write is logged as a
            // warning and not rethrown.
            FileUtil.writeContent((new StringBuilder()).append(DateUtil.formatCurrentTime()).append(" ")
                    .append(patchLevel).append("\n").toString(), logFilePath);
        } catch (IOException e) {
            logger.warn((new StringBuilder()).append("Unable to write the patch level into: ").append(logFilePath)
                    .toString());
        }
        logger.debug("Patch level has been logged");
    }

	public static FixPack[] toPatchArray(Set selectPacks) {
        // The array follows the set's iteration order.
        return (FixPack[]) selectPacks.toArray(new FixPack[selectPacks.size()]);
    }

	/**
	 * Values must be PatchEntry. Only names of new-file entries are kept.
	 */
	public static Set collectNewFileNames(Map patches) {
        Set names = new HashSet();
        for (Iterator iterator = patches.values().iterator(); iterator.hasNext();) {
            PatchEntry patchEntry = (PatchEntry) iterator.next();
            if (patchEntry.isNewFile()) {
                names.add(patchEntry.getName());
            }
        }

        return names;
    }

	public static String readHistoryTail(PatchConfig patchConfig, int patchCount) {
        List lines = null;
        TFile history = new TFile(patchConfig.getHistoryFilePath());
        String tail = "  * Not available";
        if (!history.exists()) {
            tail = (new StringBuilder()).append(tail).append(
                    ": patching-history.txt cannot be detected").toString();
            return tail;
        }
        String content;
        try {
            lines = FileUtil.readLines(history);
            int size = lines.size();
            int maxLines = 10;
            // Keeps at most the last 10 lines. For example, 25 lines become subList(15, 25).
            if (size > maxLines) {
                lines = lines.subList(size - maxLines, size);
            }
            StringBuilder tailBuilder = new StringBuilder();
            String line;
            // The update part of the for statement adds each line and a separator after the body
            // has read it, so every kept line ends with StringPool.LINE_SEPARATOR.
            for (Iterator iterator = lines.iterator(); iterator.hasNext(); tailBuilder.append(line).append(
                    StringPool.LINE_SEPARATOR)) {
                line = (String) iterator.next();
            }

            content = tailBuilder.toString();
        } catch (Exception e) {
            logger.debug(e, e);
            tail = (new StringBuilder()).append(tail).append(": ").append(e.getMessage()).toString();
            return tail;
        }
        // When StringUtil.isNull rejects the joined text, the "  * Not available" default is
        // returned instead.
        if (!StringUtil.isNull(content)) {
            tail = content;
        }
        return tail;
    }

	/**
	 * Writes the list of the patched files and verifies the active patches.
	 * 
	 * @param fixPacks
	 *            patches to install
	 */
	public static void installPatches(FixPack fixPacks[]) {
        try {
            // Full-file paths are registered on PTFile before any verify call. The flag value
            // passed here has no effect on collectPaths.
            PTFile.setFullFileReplacements(collectPaths(fixPacks, true));
            try {
                FixPack items[] = fixPacks;
                int length = items.length;
                for (int index = 0; index < length; index++) {
                    FixPack p = items[index];
                    // Only packs at status 0 are verified, in array order. The first failure stops
                    // the loop, so later packs are not verified.
                    if (p.getStatus() == 0) {
                        p.verify();
                    }
                }

            } catch (PatchInstallException p1) {
                throw p1;
            } catch (Exception e) {
                // Every non-PatchInstallException failure is wrapped, so callers see one exception
                // type. The outer catch then rethrows it unchanged through sneakyThrow.
                throw new PatchInstallException(e);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }


	/**
	 * Marks the incompatible patches whose issues are all fixed by the active
	 * patches as overridden.
	 * 
	 */
	private static void markOverriddenPatches(FixPack fixPacks[]) {
        // knownIssues covers only packs still STATE_INSTALLABLE. It must be sorted because
        // Arrays.binarySearch needs sorted input.
        String knownIssues[] = PatchResolver.collectFixedIssues(fixPacks);
        Arrays.sort(knownIssues);
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            if (fixPack.getStatus() == PatcherConstants.STATE_OVERRIDDEN) {
                boolean subset = true;
                String issues[] = fixPack.expandFixedIssues(fixPacks);
                int issueCount = issues.length;
                for (int issueIndex = 0; issueIndex < issueCount; issueIndex++) {
                    String issue = issues[issueIndex];
                    // Assignment entries are ignored, so a pack whose expanded issues are all
                    // assignments keeps subset true and is discarded.
                    if (issue.contains("=")) {
                        continue;
                    }
                    // This is an exact lookup. An overridden pack issue "A-1#h" is not covered by
                    // an active pack that fixes only "A-1".
                    if (Arrays.binarySearch(knownIssues, issue) < 0) {
                        subset = false;
                    }
                }

                if (subset) {
                    fixPack.setStatus(PatcherConstants.STATE_DISCARDED);
                    fixPack.setStatusMessage("The patch had been overridden and the same issues were fixed by other patches.");
                }
            }
        }

    }

	/**
	 * Compares issues fixed in a pair of patches and marks the ones that are
	 * redundant.
	 * 
	 * @return true if the state was changed
	 */
	private static boolean markRedundantPatches(FixPack fixPacks[]) {
        boolean changed = false;
        for (int i = 0; i < fixPacks.length; i++) {
            FixPack fixPack = fixPacks[i];
            // Both active and STATE_OVERRIDDEN packs are tested as candidates. Packs with no fixed
            // issues are skipped.
            if (fixPack.getStatus() != PatcherConstants.STATE_INSTALLABLE && fixPack.getStatus() != PatcherConstants.STATE_OVERRIDDEN || fixPack.getFixedIssues() == null
                    || fixPack.getFixedIssues().length == 0) {
                continue;
            }
            Set overridden = new HashSet();
            Set overriddenPatches = new HashSet();
            // Only later array positions are compared, which means newer packs in comparator
            // order, and only active ones.
            for (int j = i + 1; j < fixPacks.length; j++) {
                FixPack fixPack2 = fixPacks[j];
                if (fixPack2.getStatus() != PatcherConstants.STATE_INSTALLABLE || fixPack2.getFixedIssues() == null
                        || fixPack2.getFixedIssues().length == 0) {
                    continue;
                }
                String fixPack2Issues[] = fixPack2.expandFixedIssues(fixPacks);
                String items[] = fixPack2Issues;
                int length = items.length;
                for (int index = 0; index < length; index++) {
                    String otherIssue = items[index];
                    String issues[] = fixPack.expandFixedIssues(fixPacks);
                    int issueCount = issues.length;
                    for (int issueIndex = 0; issueIndex < issueCount; issueIndex++) {
                        String issue = issues[issueIndex];
                        // The candidate's issue is the left argument, so its "A-1#h" is covered by
                        // a newer pack's "A-1", but not the reverse.
                        if (isSameIssue(issue, otherIssue)) {
                            overridden.add(issue);
                            overriddenPatches.add(fixPack2);
                        }
                    }

                }

            }

            // overridden holds only the candidate's own issues, so equal counts mean every plain
            // issue of the candidate was matched. For example, {A#x, B} against a newer {A, B, C}
            // gives 2 == 2, and the candidate is discarded. When the candidate has no plain
            // issues, both sizes are 0 and it is discarded.
            if (toNameSet(fixPack.expandFixedIssues(fixPacks)).size() == filterAssignments(overridden).size()) {
                fixPack.setStatus(PatcherConstants.STATE_DISCARDED);
                fixPack.setStatusMessage((new StringBuilder()).append("the same issues were fixed in the following patch(es): ")
                        .append(StringUtil.merge(overriddenPatches.toArray(), ", ")).toString());
                changed = true;
            }
        }

        return changed;
    }

	/**
	 * Marks the patches whose requirements are not satisfied.
	 * 
	 * @return true if the state was changed
	 */
	private static boolean checkRequirements(FixPack fixPacks[]) {
        boolean iterate = true;
        boolean result = false;
        while (iterate) {
            iterate = false;
            // isSatisfied receives the whole array, so a status set in one pass can change the
            // result for packs checked earlier in that pass. Passes repeat until one deactivates
            // nothing.
            for (int i = fixPacks.length - 1; i >= 0; i--) {
                FixPack fixPack = fixPacks[i];
                if (fixPack.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
                    continue;
                }
                if (!StringUtil.isNull(fixPack.getRequirements())) {
                    // Requirements are comma-separated. Each part is parsed by PatchRequirement.
                    String reqs[] = fixPack.getRequirements().split(",");
                    String items[] = reqs;
                    int length = items.length;
                    for (int index = 0; index < length; index++) {
                        String req = items[index];
                        PatchRequirement r = new PatchRequirement(req);
                        if (!r.isSatisfied(fixPacks, fixPack)) {
                            fixPack.setStatus(PatcherConstants.STATE_MISSING_REQUIREMENTS);
                            fixPack.setStatusMessage((new StringBuilder()).append("problem with requirements: ").append(r)
                                    .toString());
                            // The first unmet requirement decides the status and message, and the
                            // rest are not checked.
                            break;
                        }
                    }

                }
                // Reached only by patches that were active at the top of this pass, so a status
                // change here means this pass deactivated the patch.
                if (fixPack.getStatus() != PatcherConstants.STATE_INSTALLABLE) {
                    iterate = true;
                    result = true;
                }
            }

        }
        return result;
    }

	/**
	 * Marks the plugin patches that require plugins that are not deployed.
	 * 
	 */
	private static void checkDeployedPlugins(FixPack fixPacks[], ModuleInfo deployedModules[]) {
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack fixPack = items[index];
            // Packs using the default module never need a deployed plugin and are left alone.
            if (fixPack.getStatus() == PatcherConstants.STATE_INSTALLABLE && !fixPack.isUsingDefaultModule()) {
                // deployedModules is what patchConfig.discoverPlugins returned in readPatches.
                ModuleInfo matchedWar = PatchUtils.findModule(fixPack, deployedModules);
                if (matchedWar == null) {
                    fixPack.setStatus(PatcherConstants.STATE_MISSING_PLUGIN);
                    fixPack.setStatusMessage((new StringBuilder()).append("The patch would fix the ")
                            .append(fixPack.getModuleName()).append(" plugin, but the plugin is not yet deployed.")
                            .toString());
                }
            }
        }

    }

	/**
	 * A null portal version skips the check. Otherwise active packs for another product get status
	 * 1.
	 */
	private static void checkRequiredVersion(SortedSet patches, String portalVersion) {
        if (portalVersion == null) {
            return;
        }
        for (Iterator iterator = patches.iterator(); iterator.hasNext();) {
            FixPack p = (FixPack) iterator.next();
            // The check is exact string equality between the configured version and the pack's
            // product.
            if (p.getStatus() == PatcherConstants.STATE_INSTALLABLE && !portalVersion.equals(p.getProduct())) {
                p.setStatus(PatcherConstants.STATE_WRONG_VERSION);
                p.setStatusMessage((new StringBuilder()).append("requires version ").append(p.getProduct()).toString());
            }
        }

    }

	/**
	 * Marks the active patches that are incompatible with the last active
	 * patch.
	 * 
	 * @param fixPacks
	 *            all the fix packs
	 * @return true if there were any deactivations
	 */
	private static boolean markIncompatiblePatches(FixPack fixPacks[]) {
        FixPack singular = null;
        // Scans from the end, so the chosen pack is the newest active one in comparator order.
        for (int i = fixPacks.length - 1; i >= 0; i--) {
            if (fixPacks[i].getStatus() == PatcherConstants.STATE_INSTALLABLE) {
                singular = fixPacks[i];
                break;
            }
        }

        if (singular == null) {
            return false;
        }
        boolean changed = false;
        FixPack items[] = fixPacks;
        int length = items.length;
        for (int index = 0; index < length; index++) {
            FixPack incompatible = items[index];
            if (incompatible.getStatus() == PatcherConstants.STATE_INSTALLABLE && incompatible != singular) {
                // If the newest pack is singular, every other active non-incremental pack is
                // overridden.
                if (singular.isSingular() && !incompatible.isIncremental()) {
                    incompatible.setStatus(PatcherConstants.STATE_OVERRIDDEN);
                    incompatible.setStatusMessage((new StringBuilder())
                            .append("Cannot be installed as it's not compatible with ").append(singular.getName())
                            .toString());
                    changed = true;
                } else if (incompatible.isSingular() && !incompatible.isIncremental()) {
                    incompatible.setStatus(PatcherConstants.STATE_OVERRIDDEN);
                    incompatible.setStatusMessage((new StringBuilder())
                            .append("Cannot be installed as it's not compatible with ").append(singular.getName())
                            .toString());
                    changed = true;
                }
            }
        }

        return changed;
    }

	/**
	 * Marks the patches that need the tunnel-web path when it is not set in
	 * the configuration.
	 * 
	 */
	private static void checkTunnelPath(SortedSet packs, PatchConfig patchConfig) {
        for (Iterator iterator = packs.iterator(); iterator.hasNext();) {
            FixPack p = (FixPack) iterator.next();
            // Any pack that needs tunnel-web is marked when the configuration lacks it. This
            // replaces whatever status or message the pack already had.
            if (p.isTunnelWeb() && !patchConfig.hasTunnelWeb()) {
                p.setStatus(PatcherConstants.STATE_MISSING_TUNNEL_WEB);
                p.setStatusMessage("Requires the path for tunnel-web. Please set the tunnel.web.path variable in the configuration.");
            }
        }

    }

	/**
	 * Creates a sorted map (desc) for service pack info:
	 * <ul>
	 * <li>The key is the number of a SP</li>
	 * <li>The value is an array containing fixed issues</li>
	 * </ul>
	 * 
	 * @param patchConfig
	 *            the config
	 * @return the map
	 */
	private static Map readServicePackInfo(PatchConfig patchConfig) {
        try {
            FileInputStream is;
            NodeList servicePacks;
            // Reverse-order keys let findLatestServicePack try the highest service-pack number
            // first.
            Map result = new TreeMap(Collections.reverseOrder());
            // The cache directory resolves from the user.dir system property, not from the patches
            // folder. A missing info file ends in a FileNotFoundException rethrown unchecked.
            TFile cacheDir = new PTFile((new StringBuilder()).append(System.getProperty("user.dir"))
                    .append("/cache").toString()).getFile();
            TFile infoXML = new PTFile((new StringBuilder()).append(cacheDir.getCanonicalPath())
                    .append("/patching-tool-info.xml").toString()).getFile();
            is = new FileInputStream(infoXML);
            try {
                Document doc = XMLUtil.getDocument(is);
                servicePacks = doc.getElementsByTagName("service-pack");
            } finally {
                // Closing the stream here is enough, because the DOM is fully parsed before the
                // NodeList is used.
                FileUtil.closeQuietly(is);
            }

            for (int i = 0; i < servicePacks.getLength(); i++) {
                Node node = servicePacks.item(i);
                String portalVersion = patchConfig.getPortalVersion();
                // A service pack counts only when the version child of its parent element equals
                // the configured portal version. A null portal version yields an empty map.
                if (portalVersion != null
                        && portalVersion.equals(XMLUtil.getChildElementData(node.getParentNode(), "version"))) {
                    // The name must parse as an integer, otherwise NumberFormatException
                    // propagates. A repeated name replaces the earlier issue array.
                    result.put(Integer.parseInt(XMLUtil.getChildElementData(node, "name")), XMLUtil
                            .getChildElementData(node, "fixed-issues").split(","));
                }
            }
            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

	/**
	 * Reads the patch level (list of installed patches) from the log file; the
	 * details (date) are not included.
	 * 
	 * @return the last entry
	 */
	private static String readLastLogLine(String logFilePath) {
        List lines = Collections.emptyList();
        TFile logFile = new TFile(logFilePath);
        if (!logFile.exists()) {
            return "";
        }
        try {
            lines = FileUtil.readLines(logFile);
        } catch (IOException e) {
            logger.debug(e, e);
            return "";
        }
        if (lines.isEmpty()) {
            return "";
        }
        String last = (String) lines.get(lines.size() - 1);
        // A blank last line, such as one after a trailing newline, is replaced by the line before
        // it, when there is one.
        if (StringUtil.isNull(last) && lines.size() >= 2) {
            last = (String) lines.get(lines.size() - 2);
        }
        int pos = last.indexOf(CliConstants.ZULU_ABBREV_DELIMITER);
        if (pos != -1 && pos <= last.length()) {
            // Only the text after the delimiter is returned, so the logged time never takes part
            // in writePatchLevel's comparison.
            return last.substring(pos + CliConstants.ZULU_ABBREV_DELIMITER.length());
        } else {
            return "";
        }
    }

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Because of erasure, the cast to T is unchecked and the throwable leaves as it is.
        // Callers write "throw sneakyThrow(t)" only so the compiler sees the method end.
        throw (T) throwable;
    }

}
