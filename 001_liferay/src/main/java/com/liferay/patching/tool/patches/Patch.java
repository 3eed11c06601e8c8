/*
 * Holds one patch's metadata, read once from a map keyed by names such as "patch.id", "build.date"
 * or "file-checksums". Each value is cast to its field's type, so a missing key leaves the field
 * null, and a value of another type throws ClassCastException in the constructor. Status starts as
 * INSTALLABLE, and callers change it through setStatus and setStatusMessage. getRequirementList
 * parses the comma-separated requirements text on first use and caches the result, and subclasses
 * decide what getComponent returns.
 */
package com.liferay.patching.tool.patches;

import com.liferay.patching.tool.constants.PatchStatus;
import com.liferay.patching.tool.patches.model.FileChecksum;
import com.liferay.patching.tool.patches.model.JarFileChangeEntry;
import com.liferay.patching.tool.patches.model.LPKGChangeEntry;
import com.liferay.patching.tool.patches.model.PatchRequirement;
import com.liferay.patching.tool.patches.model.RenamesListEntry;
import com.liferay.tools.patching.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class Patch {

	/**
	 * The lists are cast as raw types, so their element types are not checked here, and a wrong
	 * element type fails only where the element is read. patch.version and patching-tool.version
	 * must be boxed Integer values, because a Long would fail the cast.
	 */
	public Patch(Map<String, Object> data) {
		id = (String)data.get("patch.id");
		name = (String)data.get("patch.name");
		type = (String)data.get("patch.type");
		builtFor = (String)data.get("patch.built-for");
		customerTicket = (String)data.get("patch.customer-ticket");
		requirements = (String)data.get("patch.requirements");
		component = (String)data.get("patch.component");
		product = (String)data.get("patch.product");
		version = (Integer)data.get("patch.version");
		rank = (String)data.get("patch.rank");

		buildDate = (Date)data.get("build.date");
		buildId = (String)data.get("build.id");
		buildName = (String)data.get("build.name");
		gitRevision = (String)data.get("build.git-revision");

		fixedIssues = (List)data.get("fixed-issues");

		patchingToolVersion = (Integer)data.get("patching-tool.version");
		incompatiblePatchingToolVersionMessage = (String)data.get("patching-tool.incompatible-version-message");

		lpkgChanges = (List)data.get("lpkg_changes");
		jarFileChanges = (List)data.get("jar_files");

		removedFiles = (List)data.get("removed_files");
		addedFiles = (List)data.get("added_files");
		modifiedFiles = (List)data.get("modified_files");
		// Status is not read from data, so every patch starts as installable.
		status = PatchStatus.INSTALLABLE;

		fileCheckSums = (List)data.get("file-checksums");

		mainChecksum = (FileChecksum)data.get("main-checksum");

		renames = (List)data.get("renames_list");
		newFilesList = (List)data.get("new_files_list");
		newArchivesList = (List)data.get("new_archives_list");

		zipPath = (String)data.get("zip-path");



	}

	/**
	 * This getter and the other list getters return the list object taken from the data map, so
	 * any change made through them is seen by every other holder of that list.
	 */
	public List<String> getAddedFiles() {
		return addedFiles;
	}

	public String getBuildName() {
		return buildName;
	}

	public String getBuiltFor() {
		return builtFor;
	}
	/**
	 * Fixpack returns patch.component, and Hotfix returns an empty string.
	 */
	public abstract String getComponent();

	public String getCustomerTicket() {
		return customerTicket;
	}

	public List<FileChecksum> getFileCheckSums() {
		return fileCheckSums;
	}

	public List<String> getFixedIssues() {
		return fixedIssues;
	}

	public String getId() {
		return id;
	}

	public String getIncompatiblePatchingToolVersionMessage() {
		return incompatiblePatchingToolVersionMessage;
	}

	public List<JarFileChangeEntry> getJarFileChanges() {
		return jarFileChanges;
	}

	public List<LPKGChangeEntry> getLPKGChanges() {
		return lpkgChanges;
	}

	public FileChecksum getMainChecksum() {
		return mainChecksum;
	}

	public List<String> getModifiedFiles() {
		return modifiedFiles;
	}

	public String getName() {
		return name;
	}

	public List<String> getNewArchivesList() {
		return newArchivesList;
	}

	public List<String> getNewFilesList() {
		return newFilesList;
	}

	public Integer getPatchingToolVersion() {
		return patchingToolVersion;
	}

	/**
	 * Returns the value read from patch.product.
	 */
	public String getProductVersion() {
		return product;
	}

	public String getRank() {
		return rank;
	}

	public List<String> getRemovedFiles() {
		return removedFiles;
	}

	public List<RenamesListEntry> getRenames() {
		return renames;
	}

	/**
	 * Builds the list once and returns the same instance afterwards, so later changes to
	 * requirements are not reflected. Pieces go to PatchRequirement untrimmed, and String.split
	 * drops trailing empty pieces but keeps leading ones: "a,b," gives two requirements, and ",a"
	 * gives two with the first one empty. Text that StringUtil.isNull treats as null gives an
	 * empty list.
	 */
	public List<PatchRequirement> getRequirementList() {
		if (requirementList != null) {
			return requirementList;
		}

		if (!StringUtil.isNull(getRequirements())) {
			String[] requirementTexts = getRequirements().split(",");

			requirementList = new ArrayList<>();

			for (String requirementText : requirementTexts) {
				PatchRequirement requirement = new PatchRequirement(
					requirementText);

				requirementList.add(requirement);
			}
		}
		else {
			requirementList = new ArrayList<>();
		}

		return requirementList;
	}

	public String getRequirements() {
		return requirements;
	}

	public PatchStatus getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getType() {
		return type;
	}

	public Integer getVersion() {
		return version;
	}

	public String getZipPath() {
		return zipPath;
	}

	public void setStatus(PatchStatus status) {
		this.status = status;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	protected List<String> addedFiles;
	protected Date buildDate;
	protected String buildId;
	protected String buildName;
	protected String builtFor;
	protected String component;
	protected String customerTicket;
	protected List<FileChecksum> fileCheckSums;
	protected List<String> fixedIssues;
	protected String gitRevision;
	protected String id;
	protected String incompatiblePatchingToolVersionMessage;
	protected List<JarFileChangeEntry> jarFileChanges;
	protected List<LPKGChangeEntry> lpkgChanges;
	protected FileChecksum mainChecksum;
	protected List<String> modifiedFiles;
	protected String name;
	protected List<String> newArchivesList;
	protected List<String> newFilesList;
	protected Integer patchingToolVersion;
	protected String product;
	protected String rank;
	protected List<String> removedFiles;
	protected List<RenamesListEntry> renames;
	/**
	 * Cache for getRequirementList, which stays null until that method is first called.
	 */
	protected List<PatchRequirement> requirementList;
	protected String requirements;
	protected PatchStatus status;
	protected String statusMessage;
	protected String type;
	protected Integer version;
	protected String zipPath;

}
