/*
 * Decides which of a set of patches can be installed and which are superseded, working on the
 * issue identifiers each patch fixes. Entries of the form ISSUE=A+B are conditional: they count as
 * fixing ISSUE only when A and B are all fixed by patches in the set, and
 * extendWithAdditionalIssues turns satisfied ones into plain entries that the filtering and
 * comparison methods then use. getPatchList changes the statuses and messages of the given patches
 * in a fixed order: debug marking, then repeated discarding of covered patches until nothing
 * changes, then a check of overridden patches. getInstallablePatches picks at most one fix pack
 * and one hotfix by PatchRankComparator, and other methods derive fixed-issue lists, regressions
 * and service pack numbers from patch sets.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.comparator.PatchRankComparator;
import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.info.PatchingInfo;
import com.liferay.patching.tool.patches.Patch;
import com.liferay.patching.tool.patches.model.PatchRequirement;
import com.liferay.patching.tool.product.LiferayProduct;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no state; every method works only on its arguments, though getPatchList and its private
 * helpers change the status and message of the Patch objects passed in.
 */
public class PatchService {

	/**
	 * Returns the given list itself when no conditional entry is satisfied, otherwise a new list
	 * with the left side of each satisfied entry appended; the conditional entries stay in the
	 * result. For example "LPS-5=LPS-1+LPS-2" adds "LPS-5" when patches in the set fix LPS-1 and
	 * LPS-2.
	 */
	public List<String> extendWithAdditionalIssues(
		List<String> fixedIssues, Set<Patch> patches) {

		Set<String> additionalIssues = new HashSet<>();

		for (String issue : fixedIssues) {
			if (isConditionalFix(issue)) {
				if (isFixConditionSatisfied(issue, patches)) {
					// Keeps the text before the first '='; the set drops repeats among added
					// issues, but an issue already present in fixedIssues is still appended again.
					additionalIssues.add(issue.substring(0, issue.indexOf('=')));
				}
			}
		}

		if (!additionalIssues.isEmpty()) {
			List<String> extendedList = new ArrayList<>(fixedIssues);

			extendedList.addAll(additionalIssues);

			return extendedList;
		}

		return fixedIssues;
	}

	/**
	 * Drops conditional entries and cuts each name at its first '#', so "LPS-7#3" becomes "LPS-7";
	 * a '#' at position 0 is kept. Duplicates collapse and the array order is unspecified.
	 */
	public String[] filterBuild(List<String> buildNames) {
		Set<String> fixes = new HashSet<>();

		for (String fix : buildNames) {
			if (isConditionalFix(fix)) {
				continue;
			}

			int pos = fix.indexOf("#");

			if (pos > 0) {
				fix = fix.substring(0, pos);
			}

			fixes.add(fix);
		}

		return fixes.toArray(new String[0]);
	}

	/**
	 * Result holds each non-conditional entry once, in HashSet order rather than input order.
	 */
	public List<String> filterConditional(List<String> fixes) {
		Set<String> clean = new HashSet<>();

		for (String fix : fixes) {
			if (isConditionalFix(fix)) {
				continue;
			}

			clean.add(fix);
		}

		return new ArrayList<>(clean);
	}

	public List<String> filterConditional(Set<String> fixes) {
		return filterConditional(new ArrayList(fixes));
	}

	/**
	 * Returns the regressions that also appear in the downgrade warnings; a null on either side
	 * yields an empty set rather than an exception.
	 */
	public Set<String> getDowngradeWarningFixes(
		List<String> regressions, List<String> downgradeWarnings) {

		if ((regressions == null) || (downgradeWarnings == null)) {
			return new HashSet<>();
		}

		HashSet<String> warnings = new HashSet<>(regressions);

		warnings.retainAll(downgradeWarnings);

		return warnings;
	}

	/**
	 * Only INSTALLABLE and ALREADY_INSTALLED patches contribute, but their conditions are checked
	 * against every patch in the set, whatever its status. Satisfied conditional entries become
	 * their plain issue and all conditional entries are left out of the result.
	 */
	public List<String> getFixedIssues(Set<Patch> patches) {
		Set<String> fixes = new HashSet<>();

		for (Patch patch : patches) {
			if ((patch.getStatus() != PatchStatus.INSTALLABLE) &&
				(patch.getStatus() != PatchStatus.ALREADY_INSTALLED)) {

				continue;
			}

			List<String> extendedList = extendWithAdditionalIssues(
				patch.getFixedIssues(), patches);

			for (String fix : extendedList) {
				if (!isConditionalFix(fix)) {
					fixes.add(fix);
				}
			}
		}

		return new ArrayList<>(fixes);
	}

	public Set<Patch> getInstallablePatches(Set<Patch> availablePatchSet) {
		return getInstallablePatches(
			availablePatchSet, Collections.emptyList());
	}

	/**
	 * Returns a set ordered by PatchRankComparator with at most two patches: the highest
	 * installable fix pack plus the highest hotfix whose requirements equal that fix pack's id,
	 * or, when no fix pack is installable, only the highest hotfix tied to the installed fix pack,
	 * update or service pack, checked in that order, and failing all of those to a base version.
	 * Patches of any other type are never returned.
	 */
	public Set<Patch> getInstallablePatches(
		Set<Patch> availablePatchSet, List<String> installedPatches) {

		SortedSet<Patch> installablePatches = new TreeSet<>(
			new PatchRankComparator());

		Set<Patch> installables = new HashSet<>();

		// Only the first matching name in list order is used for each prefix, and any name
		// starting with "u" counts as an installed update.
		Optional<String> installedFixPack = installedPatches.stream(
		).filter(
			patchName -> patchName.startsWith("dxp-")
		).findFirst();

		Optional<String> installedUpdate = installedPatches.stream(
		).filter(
			patchName -> patchName.startsWith("u")
		).findFirst();

		Optional<String> installedServicePack = installedPatches.stream(
		).filter(
			patchName -> patchName.startsWith("sp")
		).findFirst();

		// First, get the installable patches

		for (Patch p : availablePatchSet) {
			if (p.getStatus() == PatchStatus.INSTALLABLE) {
				installables.add(p);
			}
		}

		// Add only the latest fix pack and highest HF related to this fix pack

		Set<Patch> fixPacks = installables.stream(
		).filter(
			patch -> patch.getType().equals("fixpack")
		).collect(
			Collectors.toSet()
		);

		Set<Patch> hotfixes = installables.stream(
		).filter(
			patch -> patch.getType().equals("hotfix")
		).collect(
			Collectors.toSet()
		);

		if (!fixPacks.isEmpty()) {

			Patch highestFp = fixPacks.stream(
			).max(
				new PatchRankComparator()
			).get();

			installablePatches.add(highestFp);

			String fpId = highestFp.getId();

			if (!hotfixes.isEmpty()) {

				// Hotfixes are tied to their base by exact string equality of getRequirements with
				// the fix pack id, so a hotfix requiring another fix pack is left out.
				Set<Patch> relatedHfSet = hotfixes.stream(
				).filter(
					hf -> fpId.equals(hf.getRequirements())
				).collect(
					Collectors.toSet()
				);

				if (!relatedHfSet.isEmpty()) {

					Patch highestHf = relatedHfSet.stream(
					).max(
						new PatchRankComparator()
					).get();

					installablePatches.add(highestHf);
				}
			}

		} else if (installedFixPack.isPresent()) {

			String installedFp = installedFixPack.get();

			Set<Patch> relatedHfSet = hotfixes.stream(
			).filter(
				hf -> installedFp.equals(hf.getRequirements())
			).collect(
				Collectors.toSet()
			);

			if (!relatedHfSet.isEmpty()) {

				Patch highestHf = relatedHfSet.stream(
				).max(
					new PatchRankComparator()
				).get();

				installablePatches.add(highestHf);
			}

		} else if (installedUpdate.isPresent()) {

			String installedUd = installedUpdate.get();

			Set<Patch> relatedHfSet = hotfixes.stream(
			).filter(
				hf -> installedUd.equals(hf.getRequirements())
			).collect(
				Collectors.toSet()
			);

			if (!relatedHfSet.isEmpty()) {

				Patch highestHf = relatedHfSet.stream(
				).max(
					new PatchRankComparator()
				).get();

				installablePatches.add(highestHf);
			}

		} else if (installedServicePack.isPresent()) {

			String installedSP = installedServicePack.get();

			Set<Patch> relatedHfSet = hotfixes.stream(
			).filter(
				hf -> installedSP.equals(hf.getRequirements())
			).collect(
				Collectors.toSet()
			);

			if (!relatedHfSet.isEmpty()) {

				Patch highestHf = relatedHfSet.stream(
				).max(
					new PatchRankComparator()
				).get();

				installablePatches.add(highestHf);
			}

		} else {

			// No fix pack, update or service pack is installed: add the
			// highest HF that requires a base version

			Set<Patch> relatedHfSet = hotfixes.stream(
			).filter(
				hf -> hf.getRequirements().matches("base-.*")
			).collect(
				Collectors.toSet()
			);

			if (!relatedHfSet.isEmpty()) {

				Patch highestHf = relatedHfSet.stream(
				).max(
					new PatchRankComparator()
				).get();

				installablePatches.add(highestHf);
			}

		}

		return installablePatches;
	}

	public Set<Patch> getPatchesByStatus(Set<Patch> patches, PatchStatus status) {
		Stream<Patch> patchStream = patches.stream();

		return patchStream.filter(
			patch -> patch.getStatus() == status
		).collect(
			Collectors.toSet()
		);
	}

	/**
	 * Changes the patches in place and returns the same set. Debug marking comes first, then
	 * discarding repeats until a pass changes nothing, because each discard alters what
	 * getInstallablePatches returns and can expose further covered patches; the overridden check
	 * runs last so it sees the final installable set.
	 */
	public Set<Patch> getPatchList(Set<Patch> patches) {
		_filterDebugPatches(patches);

		boolean changed = true;

		// Ends because a pass reports a change only when it sets some INSTALLABLE or OVERRIDDEN
		// patch to DISCARDED, and discarded patches are skipped in later passes.
		while (changed) {
			if (_filterByIssuesFixed(patches)) {
				changed = true;
			}
			else {
				changed = false;
			}
		}

		_checkOverridden(patches);

		return patches;
	}

	/**
	 * An issue counts as a regression when the product fixes it but the patches' fixed issues
	 * neither contain it nor replace it. For example "LPS-9#2" is not a regression if the patches
	 * fix "LPS-9", because isReplacementFix strips the '#' suffix.
	 */
	public List<String> getRegressions(
		List<String> portalFixedIssues, Set<Patch> patches) {

		List<String> newFixedIssues = getFixedIssues(patches);

		Set<String> original = new HashSet<>(portalFixedIssues);

		for (String issue : newFixedIssues) {
			original.remove(issue);
		}

		Iterator<String> it = original.iterator();

		while (it.hasNext()) {
			String issue = it.next();

			for (String overrideCandidate : newFixedIssues) {
				if (isReplacementFix(issue, overrideCandidate)) {
					it.remove();
				}
			}
		}

		return new ArrayList<>(original);
	}

	/**
	 * Returns 0 when no patch would be installed; otherwise compares the '#'-stripped fixed issues
	 * of all patches with each service pack's issue list and returns the key of the first entry,
	 * in the map's iteration order, whose issues are all contained. An entry with an empty list
	 * matches at once.
	 */
	public int getServicePackVersionByPatches(
			Set<Patch> patches, LiferayProduct product,
			PatchingInfo patchingInfo)
		throws Exception {

		Set<Patch> installablePatches = getInstallablePatches(patches);

		if (installablePatches.isEmpty()) {
			return 0;
		}

		List<String> fixedIssuesList = new ArrayList<>(
			Arrays.asList(filterBuild(getFixedIssues(patches))));

		Map<Integer, List<String>> fixedIssuesPerSPs =
			patchingInfo.getFixedIssuesFromSPs(product);

		for (Map.Entry<Integer, List<String>> servicePack :
				fixedIssuesPerSPs.entrySet()) {

			List<String> servicePack_LPEs = servicePack.getValue();

			if (fixedIssuesList.containsAll(servicePack_LPEs)) {
				return servicePack.getKey();
			}
		}

		return 0;
	}

	/**
	 * Same matching as getServicePackVersionByPatches, but on the product's own fixed issues,
	 * unstripped and without the installable-patch check.
	 */
	public int getServicePackVersionByProduct(
			LiferayProduct product, PatchingInfo patchingInfo)
		throws Exception {

		List<String> fixedIssuesList = product.getFixedIssues();

		Map<Integer, List<String>> fixedIssuesPerSPs =
			patchingInfo.getFixedIssuesFromSPs(product);

		for (Map.Entry<Integer, List<String>> servicePack :
				fixedIssuesPerSPs.entrySet()) {

			List<String> servicePack_LPEs = servicePack.getValue();

			if (fixedIssuesList.containsAll(servicePack_LPEs)) {
				return servicePack.getKey();
			}
		}

		return 0;
	}

	public boolean isConditionalFix(String fix) {
		return fix.contains("=");
	}

	/**
	 * Splits the part after the first '=' on '+' and strikes off each condition found in any
	 * patch's fixed issues, ignoring patch status; true only when none are left. A non-conditional
	 * entry is always satisfied.
	 */
	public boolean isFixConditionSatisfied(String fix, Set<Patch> patches) {
		if (!isConditionalFix(fix)) {
			return true;
		}

		Set<String> conditions = new HashSet<>();

		String rightSide = fix.substring(fix.indexOf("=") + 1);
		String[] split = rightSide.split("\\+");

		Collections.addAll(conditions, split);

		for (Patch patch : patches) {
			for (String issue : patch.getFixedIssues()) {
				if (conditions.contains(issue)) {
					conditions.remove(issue);
				}
			}
		}

		return conditions.isEmpty();
	}

	/**
	 * Matches the patch id exactly against each installed name; a null list means nothing is
	 * installed.
	 */
	public boolean isPatchInstalled(
		Patch patch, List<String> installedPatches) {

		if (installedPatches == null) {
			return false;
		}

		String actualName = patch.getId();

		for (String patchName : installedPatches) {
			if (actualName.equals(patchName)) {
				return true;
			}
		}

		return false;
	}

	// Two issues are related if the one in the patch with lower rank is also
	// fixed in a patch with higher rank and/or the same patch

	public boolean isReplacementFix(String lowerRank, String higherRank) {
		// Identical strings match even when conditional; beyond that, conditional entries never
		// replace or get replaced.
		if (lowerRank.equals(higherRank)) {
			return true;
		}

		if (isConditionalFix(lowerRank) || isConditionalFix(higherRank)) {
			return false;
		}

		// Only the lower-rank side loses its suffix: "LPS-3#1" is replaced by "LPS-3", but "LPS-3"
		// is not replaced by "LPS-3#1".
		int pos = lowerRank.indexOf("#");

		if (pos > 0) {
			String firstPart = lowerRank.substring(0, pos);

			return firstPart.equals(higherRank);
		}

		return false;
	}

	/**
	 * Installable patches are recomputed with no installed list, so only a fix pack with its
	 * hotfix or a base hotfix counts. Each OVERRIDDEN patch whose extended fixes are all covered
	 * by those patches is set to DISCARDED naming them; otherwise the missing fixes are appended
	 * to its existing message and it keeps its status.
	 */
	private void _checkOverridden(Set<Patch> patches) {
		Set<Patch> installablePatches = getInstallablePatches(patches);

		Set<Patch> overriddenPatches = getPatchesByStatus(
			patches, PatchStatus.OVERRIDDEN);

		List<String> fixedIssues = getFixedIssues(installablePatches);

		Collections.sort(fixedIssues);

		for (Patch patch : overriddenPatches) {
			List<String> fixedIssuesInPatch = extendWithAdditionalIssues(
				patch.getFixedIssues(), patches);

			boolean isConditionalFixInPatch = _hasConditionalFix(
				fixedIssuesInPatch);

			List<String> missingFixes = new ArrayList<>(fixedIssuesInPatch);

			// fixedIssues holds only plain issues, so any conditional entry of the patch also ends
			// up in missingFixes.
			missingFixes.removeAll(fixedIssues);

			if (!missingFixes.isEmpty()) {
				String statusMessage = patch.getStatusMessage();

				patch.setStatusMessage(
					statusMessage +
						" from which the following fixes are missing: " +
							String.join(", ", missingFixes));

				continue;
			}

			if (isConditionalFixInPatch) {
				continue;
			}

			patch.setStatus(PatchStatus.DISCARDED);

			Stream<Patch> stream = installablePatches.stream();

			String joinedList = stream.map(
				Patch::getName
			).collect(
				Collectors.joining(",")
			);

			patch.setStatusMessage(
				"the same issues were fixed in the following patch(es): " +
					joinedList);
		}
	}

	/**
	 * One discarding pass. A patch counts as covered when every plain issue of its extended list
	 * is replaced by an issue of some other patch from getInstallablePatches; since foundIssues
	 * holds only entries of that same list, equal sizes after dropping conditional entries mean
	 * equal sets. A covered patch is kept only when it has exactly one requirement, exactly one
	 * replacement exists and the requirement check on that replacement returns true; otherwise it
	 * becomes DISCARDED and the pass reports a change.
	 */
	private boolean _filterByIssuesFixed(Set<Patch> patches) {
		boolean changed = false;

		for (Patch patch : patches) {
			List<String> patchFixedIssues = patch.getFixedIssues();

			if (((patch.getStatus() != PatchStatus.INSTALLABLE) &&
				 (patch.getStatus() != PatchStatus.OVERRIDDEN)) ||
				(patchFixedIssues == null) || patchFixedIssues.isEmpty()) {

				continue;
			}

			Set<String> foundIssues = new HashSet<>();
			Set<Patch> replacementPatches = new HashSet<>();

			// Recomputed for each patch, so a patch discarded earlier in the same pass no longer
			// serves as a replacement.
			for (Patch tested : getInstallablePatches(patches)) {
				if (tested == patch) {
					continue;
				}

				List<String> testedFixedIssues = tested.getFixedIssues();

				if ((testedFixedIssues == null) || testedFixedIssues.isEmpty()) {
					continue;
				}

				for (String issue : extendWithAdditionalIssues(
						tested.getFixedIssues(), patches)) {

					for (String origIssue : extendWithAdditionalIssues(
							patch.getFixedIssues(), patches)) {

						if (isReplacementFix(origIssue, issue)) {
							foundIssues.add(origIssue);
							replacementPatches.add(tested);
						}
					}
				}
			}

			List<String> extendedList = extendWithAdditionalIssues(
				patch.getFixedIssues(), patches);

			List<String> conditionalFilteredOnExtendedList = filterConditional(
				extendedList);

			List<String> conditionalFilteredOnFoundIssues = filterConditional(
				foundIssues);

			// With no plain issues left both sizes are zero, so a patch whose fixes are all
			// conditional is treated as covered.
			if (conditionalFilteredOnExtendedList.size() ==
					conditionalFilteredOnFoundIssues.size()) {

				boolean linked = false;

				List<PatchRequirement> requirementList =
					patch.getRequirementList();

				if ((requirementList.size() == 1) &&
					(replacementPatches.size() == 1)) {

					PatchRequirement requirement = requirementList.get(0);

					Iterator<Patch> it = replacementPatches.iterator();

					Patch replacement = it.next();

					Integer versionGot = replacement.getVersion();

					// A missing version is passed to the requirement check as 0.
					if (versionGot == null) {
						versionGot = 0;
					}

					Boolean check = requirement.checkRequirements(
						replacement.getComponent(), versionGot.intValue(),
						replacement.getFixedIssues());

					// A null result from checkRequirements counts as not linked.
					if ((check != null) && check) {
						linked = true;
					}
				}

				if (!linked) {
					patch.setStatus(PatchStatus.DISCARDED);

					Stream<Patch> stream = replacementPatches.stream();

					String joinedList = stream.map(
						Patch::getName
					).collect(
						Collectors.joining(",")
					);

					patch.setStatusMessage(
						"the same issues were fixed in the " +
							"following patch(es): " + joinedList);

					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Marks every INSTALLABLE patch whose joined fixed issues contain "LPP" with a warning
	 * message, replacing any earlier message; its status stays the same.
	 */
	private void _filterDebugPatches(Set<Patch> patches) {
		for (Patch patch : patches) {
			String fixedIssues = String.join(",", patch.getFixedIssues());

			if ((patch.getStatus() == PatchStatus.INSTALLABLE) &&
				!StringUtil.isNull(fixedIssues) &&
				fixedIssues.contains("LPP")) {

				patch.setStatusMessage(
					" is a DEBUG patch and should be utilized for diagnosis " +
						"purposes only. Do NOT deploy it in a production " +
							"environment.");
			}
		}
	}

	/**
	 * True as soon as one entry contains '='; an empty list gives false.
	 */
	private boolean _hasConditionalFix(List<String> issues) {
		for (String issue : issues) {
			if (isConditionalFix(issue)) {
				return true;
			}
		}

		return false;
	}

}
