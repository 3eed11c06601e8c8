package com.liferay.tools.patching;

import com.liferay.patching.tool.util.PublicKeyUtil;
import com.liferay.patching.tool.util.SignatureUtil;
import com.liferay.tools.patching.config.ConfigurationException;
import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.PatchResolver;
import com.liferay.tools.patching.file.PluginDependencies;
import com.liferay.tools.patching.filter.PropertiesFileFilter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FixPack class to represent a Liferay patch basic informations.
 */
public class FixPack {

	private static Logger logger = Logger.getLogger(FixPack.class);

	private String baseline;

	private String[] buildNames;

	private String builtFor;

	private String component;

	private String customerTicket;

	private String[] deleteFiles;
	private Map fileChecksums;
	private String patchDir;
	private String[] fixedIssues;
	private String[] replaceFiles;
	private boolean incremental;
	private String patchId;
	private String[] moduleIds;
	private String moduleName;
	private String name;
	private String[] optionalFiles;
	private int patchingToolVersion;
	private PluginDependency[] entries;
	private boolean usesDefaultModule;
	private String product;
	private String rank;
	private String requirements;
	private boolean singular;
	private boolean sourceAvailable;
	private int status;
	private String statusMessage;
	private boolean tunnelWeb;
	private int version;

	/**
	 * Reads the patch descriptor file.
	 *
	 * @param file
	 *            patch root path
	 * @throws DescriptorException
	 *             patch descriptor loading error
	 */
	public FixPack(TFile file) throws Exception {
		patchDir = file.getCanonicalPath();

		TFileInputStream is = new TFileInputStream(
				patchDir + "/fixpack_documentation.xml");
		Document document;

		try {
			document = XMLUtil.getDocument(is);
		}
		finally {
			FileUtil.closeQuietly(is);
		}

		this.patchingToolVersion = readIntField(document,
				"patching-tool-version");

		String incompatibleMessage = readOptionalField(document,
				"incompatible-patching-tool-version-message",
				"Please update Patching Tool to version 1.0."
						+ Integer.toString(patchingToolVersion)
						+ " or higher in order to use this patch.", false);

		if (patchingToolVersion > PatchResolver.getToolVersion()) {
			logger.debug("Patch with filename " + patchDir
					+ " requires patching-tool version "
					+ patchingToolVersion
					+ ", installation is stopped.");

			String fileName = FileUtil.getFileName(patchDir);
			throw new IncompatiblePatchException("'" + fileName
					+ "' is incompatible with Patching Tool version "
					+ PatchResolver.getToolVersionName() + ". "
					+ incompatibleMessage);
		}

		this.baseline = readOptionalField(document, "baseline", "", false);
		this.component = readRequiredField(document, "component");
		this.deleteFiles = readFieldList(document, "delete-file");
		this.incremental = "true".equals(readRequiredField(document,
				"incremental"));
		this.singular = "true".equals(readOptionalField(document, "singular",
				"false", false));

		this.patchId = readRequiredField(document, "id");

		this.moduleIds = readFieldList(document, "module-id");

		if (moduleIds == null) {
			this.moduleIds = new String[1];

			moduleIds[0] = "portal";

			this.usesDefaultModule = true;
		}
		else {
			this.usesDefaultModule = false;
		}

		this.moduleName = readOptionalField(document, "module-name",
				"Liferay Portal", false);

		this.name = readRequiredField(document, "name");
		this.product = readRequiredField(document, "product");
		this.rank = readRequiredField(document, "rank");
		this.requirements = readRequiredField(document, "requirements");
		this.tunnelWeb = "true".equals(readOptionalField(document,
				"tunnel-web", "false", false));
		this.version = readIntField(document, "version");
		this.builtFor = readOptionalField(document, "built-for", "", false);
		this.customerTicket = readOptionalField(document, "customer-ticket",
				"", false);

		setFixedIssues(readOptionalField(document, "fixed-issues", "", false));

		String buildNamesStr = readOptionalField(document, "build-name", "",
				false);

		if ((buildNamesStr != null) && !buildNamesStr.equals("")) {
			this.buildNames = buildNamesStr.split(",");
		}
		else {
			this.buildNames = new String[0];
		}

		this.replaceFiles = readFieldList(document, "replace-file");

		if (replaceFiles == null) {
			replaceFiles = new String[0];
		}

		this.optionalFiles = readFieldList(document, "optional-file");

		if (optionalFiles == null) {
			optionalFiles = new String[0];
		}

		this.entries = PluginDependencies.parseDependencies(document);
		this.fileChecksums = readFileChecksums(document);
		this.sourceAvailable = readOptionalField(document, "source-available",
				"true", false).equals("true");
	}

	/**
	 * Returns the baseline of this fix pack
	 *
	 * @return {@link String} baseline
	 */
	public final String getBaseline() {
		return baseline;
	}

	/**
	 * Returns the build names for this fix pack
	 *
	 * @return {@link String[]} build names
	 */
	public final String[] getBuildNames() {
		return buildNames;
	}

	/**
	 * Returns the value this fix pack was built for
	 *
	 * @return {@link String} built for
	 */
	public final String getBuiltFor() {
		return builtFor;
	}

	/**
	 * Returns the component of this fix pack
	 *
	 * @return {@link String} component
	 */
	public final String getComponent() {
		return component;
	}

	/**
	 * Returns the customer ticket ID
	 *
	 * @return {@link String} ticket ID
	 */
	public final String getCustomerTicket() {
		return customerTicket;
	}

	/**
	 * Returns the diff files
	 *
	 * @return {@link List} file list
	 */
	public final List getDiffFiles() throws FileReadException {
		List files = listFilesIn("diff");

		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			String file = (String)iterator.next();

			if (!file.endsWith(".diff")) {
				iterator.remove();
			}
		}

		return files;
	}

	/**
	 * Returns a {@link File} inside the fix pack
	 *
	 * @param filePath path relative to the fix pack
	 * @return {@link File}
	 */
	public final TFile resolveFile(String filePath) {
		return new PTFile(patchDir + "/" + filePath).getFile();
	}

	/**
	 * Returns the list of files and their checksums for this fix pack
	 *
	 * @return {@link Map} checksums map
	 */
	public final Map getFileChecksums() {
		return fileChecksums;
	}

	public final List listAllFiles(String changesFolder)
		throws FileReadException {

		TFile propertiesDir = new PTFile(patchDir + "/properties").getFile();

		List propertyFiles = new ArrayList();
		if (propertiesDir.exists()) {
			propertyFiles.addAll(listDirectoryFiles(propertiesDir));
		}

		List indexFiles = this.listIndexFiles();

		List liferayFiles = listFilesIn(changesFolder);

		try {
			if (PatchUtils.isJdk6Enabled()) {
				liferayFiles.addAll(listJdk6Files());
			}
		}
		catch (ConfigurationException e) {
			// jdk6 files are left out when the setting cannot be read
		}

		liferayFiles.addAll(propertyFiles);

		liferayFiles.addAll(indexFiles);

		if ((this.deleteFiles != null) && (this.deleteFiles.length > 0)) {
			List deleteFileList = Arrays.asList(this.deleteFiles);

			liferayFiles.addAll(deleteFileList);
		}

		return liferayFiles;
	}

	/**
	 * Returns the fixed issues included with this fix pack
	 *
	 * @return {@link String[]} issues
	 */
	public final String[] getFixedIssues() {
		return fixedIssues;
	}

	/**
	 * Returns additional fixed issues from required patches, if they are
	 * already installed.
	 *
	 * @param installed
	 *            {@link FixPack[]}
	 * @return issues list
	 */
	public final String[] expandFixedIssues(FixPack[] installed) {
		List additionalIssues = new ArrayList();

		for (String issue : fixedIssues) {
			if (PatchResolver.hasAssignment(issue)) {
				if (PatchResolver.allRequiredFixedInPatches(issue, installed)) {
					additionalIssues.add(issue.substring(0, issue.indexOf('=')));
				}
			}
		}

		if (additionalIssues.size() > 0) {
			String[] result = Arrays.copyOf(fixedIssues, fixedIssues.length
					+ additionalIssues.size());

			for (int i = 0; i < additionalIssues.size(); i++) {
				result[fixedIssues.length + i] = (String)additionalIssues.get(i);
			}

			return result;
		}

		return fixedIssues;
	}

	/**
	 * Returns the replaced files included with this fix pack
	 *
	 * @return {@link String[]}
	 */
	public final String[] getReplaceFiles() {
		return replaceFiles;
	}

	/**
	 * Returns the full name of the fix pack
	 *
	 * @return {@link String}
	 */
	public final String getFullName() {
		return name + "-" + product;
	}

	/**
	 * Returns fix pack index files
	 *
	 * @return {@link List}
	 */
	private List listIndexFiles() {
		TFile indexDir = new PTFile(patchDir + "/indexes").getFile();

		List indexFiles = new ArrayList();

		if (indexDir.exists()) {
			for (String file : indexDir.list()) {
				if (file.startsWith(".")) {
					continue;
				}

				if (file.equals("add.sql")) {
					continue;
				}

				indexFiles.add("indexes" + "/" + file);
			}
		}

		return indexFiles;
	}

	/**
	 * Returns jdk6 compiled files
	 *
	 * @return {@link List}
	 */
	private List listJdk6Files() throws FileReadException {
		List files = listFilesIn("jdk6");

		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			String file = (String)iterator.next();

			if (!file.endsWith(".jar")) {
				iterator.remove();
			}
		}

		if (files == null) {
			return Collections.emptyList();
		}

		List modifiedFiles = new ArrayList(files.size());

		for (String file : (List<String>)files) {
			modifiedFiles.add("jdk6" + "/" + file);
		}

		return modifiedFiles;
	}

	/**
	 * Patch id
	 */
	public final String getId() {
		return patchId;
	}

	/**
	 * Returns the target modules for this fix pack
	 *
	 * @return {@link String[]} modules
	 */
	public final String[] getModuleIds() {
		return moduleIds;
	}

	/**
	 * Returns the module name of this fix pack
	 *
	 * @return {@link String} module name
	 */
	public final String getModuleName() {
		return moduleName;
	}

	/**
	 * Returns the patch name
	 *
	 * @return {@link String}
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the plugin entries
	 *
	 * @return plugin entries
	 */
	public final PluginDependency[] getEntries() {
		return entries;
	}

	/**
	 * Returs the product version
	 *
	 * @return {@link String}
	 */
	public final String getProduct() {
		return product;
	}

	/**
	 * Returns the fix pack rank
	 *
	 * @return {@link String}
	 */
	public final String getRank() {
		return rank;
	}

	/**
	 * Returns the fix pack requirements
	 *
	 * @return {@link String}
	 */
	public final String getRequirements() {
		return requirements;
	}

	/**
	 * Returns the installation status of the fix pack
	 *
	 * @return {@link Integer}
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * Returns the installation status message
	 *
	 * @return {@link String} status message
	 */
	public final String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * Returns the fix pack version
	 *
	 * @return {@link Integer}
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * @return true if the patch is incremental, false otherwise
	 */
	public final boolean isIncremental() {
		return incremental;
	}

	public final boolean isDeleted(String file) {
		if ((this.deleteFiles == null) || (file == null)) {
			return false;
		}

		for (String deletedFile : this.deleteFiles) {
			if (file.equals(deletedFile)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks if the file is an optional file patch file
	 *
	 * @param file
	 *            {@link String} file
	 * @return {@link Boolean}
	 */
	public final boolean isOptional(String file) {
		if ((this.optionalFiles == null) || (file == null)) {
			return false;
		}

		for (String optionalFile : this.optionalFiles) {
			if (file.equals(optionalFile)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if no module id was given and the default portal module is
	 * used
	 *
	 * @return {@link Boolean}
	 */
	public final boolean isUsingDefaultModule() {
		return usesDefaultModule;
	}

	public final boolean isSingular() {
		return singular;
	}

	/**
	 * @return true if the source is available, false otherwise
	 */
	public final boolean isSourceAvailable() {
		return sourceAvailable;
	}

	/**
	 * Returns the fix pack tunnel-web value
	 *
	 * @return {@link Boolean}
	 */
	public final boolean isTunnelWeb() {
		return tunnelWeb;
	}

	/**
	 * Sets the installation status
	 *
	 * @param status
	 *            {@link Integer}
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Sets the installation status message
	 *
	 * @param statusMessage
	 *            {@link String}
	 */
	public final void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return patchId;
	}

	/**
	 * Checks the descriptor signature and the checksums of the fix pack files.
	 *
	 * @throws PatchInstallException
	 *             invalid signature, unlisted or corrupted file
	 */
	public final void verify() throws PatchInstallException {
		if (product.equals("6012") || product.equals("6110")
				|| product.equals("6120")) {
			return;
		}

		String documentationPath = patchDir + "/fixpack_documentation.xml";
		String sign = documentationPath + ".sign";

		TFile documentation = new PTFile(documentationPath).getFile();
		TFile documentationSignFile = new PTFile(sign).getFile();

		try {
			new SignatureUtil().verify(
					FileUtil.readFileBytes(documentation),
					new SignatureUtil().hexStringToByteArray(
							FileUtil.readFileToString(documentationSignFile)),
					new PublicKeyUtil().get());

			TFile root = new PTFile(patchDir).getFile();
			List allFiles = new ArrayList();

			for (String name : root.list()) {
				TFile file = new PTFile(root.getCanonicalPath() + "/" + name)
						.getFile();

				if (file.isDirectory()) {
					collectFiles(file, allFiles, root.getAbsolutePath());
				}
			}

			allFiles.remove("fixpack_documentation.xml");
			allFiles.remove("fixpack_documentation.xml.sign");

			for (String path : (List<String>)allFiles) {
				if (!fileChecksums.containsKey(path)) {
					throw new PatchInstallException(path
							+ " is not listed as a valid file in the fix pack. ["
							+ name + "]");
				}
				else {
					String entryChecksum = new SignatureUtil().byteArrayToHexString(
							FileUtil.computeMd5(resolveFile(path)));

					String localChecksum = (String)fileChecksums.get(path);

					if (!entryChecksum.equals(localChecksum)) {
						throw new PatchInstallException(path
								+ " is corrupted. [" + name + "]");
					}
				}
			}
		}
		catch (Exception e) {
			throw new PatchInstallException(e);
		}
	}

	protected FixPack() {
	}

	private void collectFiles(TFile file, List list, String rootDir)
		throws FileReadException {

		if (!file.exists()) {
			return;
		}

		try {
			if (file.isDirectory()) {
				TFile[] files = file.listFiles();

				for (TFile childFile : files) {
					TFile f = new PTFile((File)childFile).getFile();

					collectFiles(f, list, rootDir);
				}
			}
			else {
				String path = file.getAbsolutePath().substring(
						rootDir.length() + 1);

				list.add(StringUtil.pathNormalizeToUnix(path));
			}
		}
		catch (Exception e) {
			throw new FileReadException("Problem while reading "
					+ file.getAbsolutePath(), e);
		}
	}

	/**
	 * Returns fix pack files or directories
	 *
	 * @param filePath
	 *            path relative to the fix pack
	 * @return {@link List} fix pack files or directories
	 */
	private List listFilesIn(String filePath) throws FileReadException {
		TFile dir = new PTFile(patchDir + "/" + filePath).getFile();

		List filelist = new ArrayList();

		if (!dir.exists()) {
			return filelist;
		}

		try {
			String absolutePath = dir.getAbsolutePath();

			collectFiles(new PTFile(patchDir + "/" + filePath).getFile(),
					filelist, absolutePath);
		}
		catch (FileReadException e) {
			logger.warn(e.getMessage());

			throw e;
		}

		return filelist;
	}

	protected final void setFixedIssues(String str) {
		if ((str != null) && !str.equals("")) {
			fixedIssues = str.split(",");
		}
		else {
			fixedIssues = new String[0];
		}

		Set setItems = new HashSet(Arrays.asList(fixedIssues));

		fixedIssues = (String[])setItems.toArray(new String[setItems.size()]);
	}

	private static Map readFileChecksums(Document document) {
		Map fileChecksums = new HashMap();

		NodeList nodeList = document.getElementsByTagName("file-checksum");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			String file = XMLUtil.getAttribute(node, "file");

			fileChecksums.put(file, node.getTextContent());
		}

		return fileChecksums;
	}

	private String readRequiredField(Document document, String fieldName)
		throws DescriptorException {

		return readOptionalField(document, fieldName, "", true);
	}

	private static String readOptionalField(Document document, String fieldName,
			String defaultValue, boolean required) throws DescriptorException {

		NodeList nodeList = document.getElementsByTagName(fieldName);

		String value;
		if (nodeList.getLength() == 1) {
			value = nodeList.item(0).getTextContent();

			if (StringUtil.isNull(value)) {
				return defaultValue;
			}
			else {
				return value.trim();
			}
		}
		else {
			if (required) {
				throw new DescriptorException(
						"Missing or too many xml descriptor field: "
								+ fieldName);
			}
			else {
				return defaultValue;
			}
		}
	}

	private int readIntField(Document document, String fieldName)
		throws DescriptorException {

		try {
			return Integer.parseInt(readRequiredField(document, fieldName));
		}
		catch (NumberFormatException e) {
			throw new DescriptorException("Problem parsing value of "
					+ fieldName, e);
		}
	}

	/**
	 * Lists files beneath this path and returns it as a {@link ArrayList}
	 *
	 * @param file {@link File}
	 * @return {@link List}
	 */
	private List listDirectoryFiles(File file) {
		if (file.getName().equals("sql")) {
			return new ArrayList();
		}

		List result = new ArrayList();

		if ((file.list() == null) || (file.listFiles() == null)) {
			logger.debug("You do not have permission to read the contents of "
					+ "directory: " + file.getAbsolutePath());
			return new ArrayList();
		}

		List files = Arrays.asList(
				file.list(new PropertiesFileFilter()));

		String filePath = StringUtil.pathNormalizeToUnix(file.getAbsolutePath());

		int index = filePath.lastIndexOf("/properties");

		if (index != -1) {
			filePath = filePath.substring(index + 1);
		}

		String parent = filePath + ((filePath.length() > 0) ? "/" : "");

		for (String str : (List<String>)files) {
			result.add(parent + str);
		}

		for (File dir : file.listFiles()) {
			if (dir.isDirectory()) {
				List dirFiles = listDirectoryFiles(dir);

				result.addAll(dirFiles);
			}
		}

		return result;
	}

	private static String[] readFieldList(Document document, String fieldName)
		throws DescriptorException {

		NodeList nodeList = document.getElementsByTagName(fieldName);

		if ((nodeList.getLength() == 0)
				|| StringUtil.isNull(nodeList.item(0).getTextContent())) {

			return null;
		}

		String[] result = new String[nodeList.getLength()];

		for (int i = 0; i < nodeList.getLength(); i++) {
			String field = nodeList.item(i).getTextContent();

			if (StringUtil.isNull(field)) {
				throw new DescriptorException(fieldName + " is null or empty");
			}

			result[i] = field;
		}

		return result;
	}

}
