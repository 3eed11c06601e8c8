/*
 * Loads a patch from a folder or archive path by reading its fixpack_documentation.xml descriptor
 * in the constructor and storing each descriptor value in fields that the getters return
 * afterwards. File listings walk the patch's subfolders through TrueVFS TFile objects and give
 * Unix-style relative paths. getFiles merges installation files, properties files, index files,
 * jar files for source products and deleted-file entries. verify checks the descriptor's
 * signature, then checks each file under a subfolder of the patch root against the checksums
 * parsed from the descriptor. Status and status message can be changed after construction through
 * public setters.
 */
package com.liferay.tools.patching;

import com.liferay.patching.tool.util.PublicKeyUtil;
import com.liferay.patching.tool.util.SignatureUtil;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.filter.PropertyFileNameFilter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Patch {

	/**
	 * Module id given to a patch whose descriptor has no module-id element; such a patch is also
	 * flagged as a portal patch.
	 */
	public static final String PORTAL_MODULE_ID = "portal";

	/**
	 * Module name used when the descriptor has no module-name element.
	 */
	public static final String PORTAL_MODULE_NAME = "Liferay Portal";

	/**
	 * Parsing happens here, so a missing or malformed descriptor makes construction itself throw.
	 */
	public Patch(String fileName) throws Exception {
		_fileName = fileName;

		_parseFile();
	}

	public Patch(TFile file) throws Exception {
		// The canonical path becomes the root to which every patch-relative path is appended after
		// a '/'.
		_fileName = file.getCanonicalPath();
		_parseFile();
	}

	/**
	 * Recursively fill list with the concatenation of the folder names
	 * files.
	 */
	public void buildFileList(
			TFile file, List<String> fileList, String basePath)
		throws PatchFileStructureException{

		// A missing path adds nothing instead of failing.
		if (!file.exists()) {
			return;
		}

		try {
			if (!file.isDirectory()) {
				// The cut at basePath length plus one drops the separator after the base, e.g.
				// base /p and file /p/diff/a.diff give diff/a.diff; the file's absolute path must
				// therefore begin with basePath.
				fileList.add(StringUtil.pathNormalizeToUnix(file.getAbsolutePath().
						substring(basePath.length() + 1)));
			}
			else {
				TFile[] files = file.listFiles();

				// Recursion goes depth first, and directories themselves are never added, only the
				// files inside them.
				for (File child : files) {
					buildFileList(
						new PTFile(child).getFile(),
						fileList, basePath);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including one already wrapped by a nested call, is wrapped again with
			// the path being read at this level.
			throw new PatchFileStructureException(
				"Problem while reading " + file.getAbsolutePath(), e);
		}
	}

	public String getBaseline() {
		return _baseline;
	}

	public String[] getBuildName() {
		return _buildName;
	}

	public String getBuiltFor() {
		return _builtFor;
	}

	public String getComponent() {
		return _component;
	}

	public String getCustomerTicket() {
		return _customerTicket;
	}

	public String[] getDeletedFiles() {
		return _deletedFiles;
	}


	/**
	 * Lists everything under the diff folder and keeps only names ending in .diff; the paths are
	 * relative to the diff folder, not to the patch root.
	 */
	public List<String> getDiffFiles() throws PatchFileStructureException {
		List<String> diffFileList = _getFilesFromFolder("diff");

		Iterator<String> it = diffFileList.iterator();

		while (it.hasNext()) {
			String file = it.next();

			if (file.endsWith(".diff")) {
				continue;
			}

			it.remove();
		}

		return diffFileList;
	}

	public TFile getFile(String fileName) {
		// Expects a path relative to the patch root, such as the ones verify collects.
		return new PTFile(_fileName + "/" + fileName).getFile();
	}

	public Map<String, String> getFileCheckSums() {
		return _fileCheckSums;
	}

	public String getFileName() {
		return _fileName;
	}

	/**
	 * Returns all the files in the product specific installation folders of
	 * the patch
	 *
	 * @param product
	 *   the product is used to find product specific files
	 * @return
	 *   list of file paths in unix-format (and relative to the fileName root)
	 * @throws PatchFileStructureException
	 */
	 public List<String> getFiles(Product product)
		throws PatchFileStructureException {

		return getFiles(product.getInstallationFolderInPatch());
	}

	public List<String> getFiles(String installationFolder)
			throws PatchFileStructureException {

		List<String> propertiesFileList = getPropertiesFiles();

		List<String> dbFileList = getIndexFiles();

		// Installation files come back relative to the installation folder, while the properties,
		// index and jar entries carry their own folder prefix.
		List<String> fileList = _getFilesFromFolder(installationFolder);

		try {
			// Jar files are added only for a source product; a ConfigurationException from that
			// check is swallowed and the jars are left out.
			if (ProductUtil.isSourceProduct()) {
				fileList.addAll(getJarFiles());

			}
		}
		catch (ConfigurationException ce) {
			// if configuration not available, we ignore
		}

		fileList.addAll(propertiesFileList);
		fileList.addAll(dbFileList);

		// Deleted-file names are appended exactly as listed in the descriptor, so the result can
		// name files that are not in the patch.
		if (_deletedFiles != null && _deletedFiles.length > 0) {
			fileList.addAll(Arrays.asList(_deletedFiles));
		}

		return fileList;
	}

	public String[] getFixedIssues() {
		return _fixedIssues;
	}

	/**
	 * Returns the list of issues fixed by this patch, including conditionally
	 * fixed issues whose condition is satisfied by the given patches.
	 */
	public String[] getFixedIssues(Patch[] installedPatches) {
		List<String> additionalIssues = new ArrayList<String>();

		for (String issue : _fixedIssues) {
			// A conditional entry whose condition holds contributes the text before its first '='
			// as an extra issue, e.g. an entry 'A=B' adds 'A'; the conditional entry itself stays
			// in the array.
			if (PatchUtil.isConditionalFix(issue) &&
				PatchUtil.isFixConditionSatisfied(issue, installedPatches)) {

				additionalIssues.add(issue.substring(0, issue.indexOf('=')));
			}
		}

		// Without extra issues the stored array itself is returned, not a copy.
		if (additionalIssues.size() > 0) {
			// copyOf pads the new slots with nulls, which the loop then fills after the original
			// entries.
			String[] fixedIssues = Arrays.copyOf(
					_fixedIssues, _fixedIssues.length + additionalIssues.size());

			for (int i = 0; i < additionalIssues.size(); i++) {
				fixedIssues[_fixedIssues.length + i] = additionalIssues.get(i);
			}

			return fixedIssues;
		}

		return _fixedIssues;
	}

	public String[] getFullFileReplacements() {
		return _fullFileReplacements;
	}

	public String getId() {
		// Joins name and product version with a hyphen, e.g. name N and product P give N-P.
		return _name + "-" + _productVersion;
	}

	public List<String> getIndexFiles() {
		TFile indexesFolder = new PTFile(_fileName + "/" + "indexes").getFile();

		List<String> indexesFileList = new ArrayList<String>();

		if (indexesFolder.exists()) {
			// Only the top level of the indexes folder is listed, so nested entries appear by
			// their folder name only.
			for (String file : indexesFolder.list()) {
				if (file.startsWith(".") || file.equals("add.sql")) {

					// Ignore files starting with "." and the add.sql file

					continue;
				}

				// The folder prefix makes each entry relative to the patch root.
				indexesFileList.add("indexes" + "/" + file);
			}
		}

		return indexesFileList;
	}

	public List<String> getJarFiles() throws PatchFileStructureException {

		// These paths are relative to jdk6, so the prefix added below makes them relative to the
		// patch root.
		List<String> jarFileList = _getFilesFromFolder("jdk6");

		Iterator<String> it = jarFileList.iterator();

		while (it.hasNext()) {
			String file = it.next();

			if (file.endsWith(".jar")) {
				continue;
			}

			it.remove();
		}

		return StringUtil.addPrefix("jdk6/", jarFileList);
	}

	public String getManifestId() {
		return _manifestId;
	}

	public String[] getModuleIds() {
		return _moduleIds;
	}

	public String getModuleName() {
		return _moduleName;
	}

	public String getName() {
		return _name;
	}

	public String[] getOptionalFileReplacements() {
		return _optionalFileReplacements;
	}

	public int getPatchingToolVersion() {
		return _patchingToolVersion;
	}

	public PluginDependency[] getPluginDependencies() {
		return _pluginDependencies;
	}

	public String getProductVersion() {
		return _productVersion;
	}

	public List<String> getPropertiesFiles() {
		TFile propertiesRootFolder =
			new PTFile(_fileName + "/" + "properties").getFile();

		List<String> propertiesFileList = new ArrayList<String>();

		// A patch without a properties folder gives an empty list.
		if (propertiesRootFolder.exists()) {
			propertiesFileList.addAll(
				_getPropertiesFilesInFolder(propertiesRootFolder));
		}

		return propertiesFileList;
	}

	public String getRank() {
		return _rank;
	}

	public String getRequirements() {
		return _requirements;
	}

	public int getStatus() {
		return _status;
	}

	public String getStatusMessage() {
		return _statusMessage;
	}

	public int getVersion() {
		return _version;
	}

	public boolean isIncremental() {
		return _incremental;
	}

	public boolean isMarkedForDeletion(String file) {
		// Exact string match against the delete-file entries; false when the patch deletes nothing
		// or file is null.
		if (_deletedFiles == null || file == null) {
			return false;
		}

		for (String toDelete : _deletedFiles) {
			if (file.equals(toDelete)) {
				return true;
			}
		}

		return false;
	}

	public boolean isOptionalFile(String file) {
		// Exact string match against the optional-file entries; false when the array is unset or
		// file is null.
		if (_optionalFileReplacements == null || file == null) {
			return false;
		}

		for (String optionalFile : _optionalFileReplacements) {
			if (file.equals(optionalFile)) {
				return true;
			}
		}

		return false;
	}

	public boolean isPortalPatch() {
		return _portalPatch;
	}

	public boolean isSingular() {
		return _singular;
	}

	public boolean isSourceAvailable() {
		return _sourceAvailable;
	}

	public boolean isTunnelWebRequired() {
		return _tunnelWebRequired;
	}

	public void setStatus(int status) {
		_status = status;
	}

	public void setStatusMessage(String statusMessage) {
		_statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return _manifestId;
	}

	public void verify() throws InvalidPatchSignatureException {
		// Returning here skips both the signature check and every checksum check for these three
		// product versions.
		if (_productVersion.equals("6012")
				|| _productVersion.equals("6110")
				|| _productVersion.equals("6120")) {

			// Patches for these product versions are not signed.
			return;
		}

		String descriptionFileName =
			_fileName + "/" + "fixpack_documentation.xml";

		TFile descriptionFile =
			new PTFile(descriptionFileName).getFile();

		TFile descriptionFileSign =
			new PTFile(descriptionFileName + ".sign").getFile();

		try {
			byte[] xmlData =
				FileUtil.readToByteArray(descriptionFile);

			// The .sign file holds the signature as hex text, which is turned into bytes and
			// checked against the raw descriptor bytes with the key from PublicKeyUtil.
			byte[] xmlSign = new SignatureUtil().hexStringToByteArray(
				FileUtil.read(descriptionFileSign));

			new SignatureUtil().verify(
				xmlData, xmlSign, new PublicKeyUtil().get());

			// Check all files against the checksums in the descriptor.

			TFile patchFolder = new PTFile(
					_fileName).getFile();

			List<String> fileList = new ArrayList<String>();

			// Only subfolders of the patch root are walked, so loose files at the root, including
			// the descriptor and its signature, are never checked against the checksums.
			for (String file : patchFolder.list()) {
				TFile myTFile = new PTFile(patchFolder.getCanonicalPath() + "/"
					+ file).getFile();

				if (!myTFile.isDirectory()) {
					continue;
				}

				// The patch root is the base, so the collected paths take the form of the
				// descriptor's file-checksum keys, e.g. diff/a.diff.
				buildFileList(myTFile, fileList, patchFolder.getAbsolutePath());
			}

			fileList.remove("fixpack_documentation.xml");
			fileList.remove("fixpack_documentation.xml.sign");

			// Every collected file needs a checksum entry, and its computed checksum, as hex text,
			// must equal that entry.
			for (String file : fileList) {
				if (!_fileCheckSums.containsKey(file)) {

					throw new InvalidPatchSignatureException(
						file + " is not listed as a valid file in the fix " +
							"pack. [" + getName() + "]");
				}
				else {
					String checksum =
						new SignatureUtil().byteArrayToHexString(FileUtil.getChecksum(getFile(file)));

					// Exact string equality, so the stored checksum must match the case and
					// spacing that byteArrayToHexString produces.
					if (!checksum.equals(_fileCheckSums.get(file))) {
						throw new InvalidPatchSignatureException(
							file + " is corrupted. [" +
								getName() + "]");
					}
				}
			}
		}
		catch (Exception e) {
			// Every failure, including the two specific exceptions thrown above, is wrapped again,
			// so callers find the original as the cause.
			throw new InvalidPatchSignatureException(e);
		}
	}

	/**
	 * Leaves every field unset for subclasses, which must fill in what they use; the array getters
	 * may then return null.
	 */
	protected Patch() {
	}


	/**
	 * Utility function that returns all file paths in given folder within this
	 * patch to a List ArrayList<String>.
	 *
	 * If folder does not exists in the patch it returns an empty List.
	 *
	 * @param folder
	 *   Relative path of patch source folder to list files.
	 * @throws PatchFileStructureException
	 */
	protected List<String> _getFilesFromFolder(String folder)
		throws PatchFileStructureException {

		// The folder's own absolute path is the base handed to buildFileList, so the results are
		// relative to this folder.
		String folderPath = _fileName + "/" + folder;

		TFile filesFolder = new PTFile(folderPath).getFile();

		List<String> fileList = new ArrayList<String>();

		if (!filesFolder.exists()) {
			return fileList;
		}

		try {

			buildFileList(new PTFile(folderPath).getFile(), fileList, filesFolder.getAbsolutePath());

		}
		catch (PatchFileStructureException pfse) {

			// A partial list is logged as a warning and not returned.

			_log.warn(pfse.getMessage());

			throw pfse;
		}

		return fileList;
	}

	protected void setBuildName(String buildName) {
		// Null or empty input gives an empty array; otherwise the value is split on commas without
		// trimming, e.g. 'a, b' gives 'a' and ' b'.
		if ((buildName != null) && (!buildName.equals(""))) {
			_buildName = buildName.split(",");
		}
		else {
			_buildName = new String[0];
		}
	}

	protected void setFixedIssues(String fixedIssues) {
		if ((fixedIssues != null) && (!fixedIssues.equals(""))) {
			_fixedIssues = fixedIssues.split(",");
		}
		else {
			_fixedIssues = new String[0];
		}

		// Duplicates collapse through a HashSet, so the stored order is not the descriptor's
		// order.
		_normalizeFixedIssues();
	}

	/**
	 * Maps each file-checksum element's file attribute to its untrimmed text; when a file
	 * attribute repeats, the last element wins.
	 */
	private static Map<String, String> _getFileCheckSums(Document doc) {
		Map<String, String> checksums = new HashMap<String, String>();

		NodeList nodes = doc.getElementsByTagName("file-checksum");

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);

			String fileName = XMLUtil.getAttribute(node, "file");
			String checksum = node.getTextContent();

			checksums.put(fileName, checksum);
		}

		return checksums;
	}

	private String _getElement(Document doc, String nodeName)
		throws PatchFormatException {

		return _getElement(doc, nodeName, "", true);
	}

	private String _getElement(
			Document doc, String nodeName, String defaultValue, boolean required)
		throws PatchFormatException {

		NodeList nodes = doc.getElementsByTagName(nodeName);

		// Exactly one matching element is needed; zero or several throw when the field is required
		// and otherwise give the default.
		if (nodes.getLength() != 1) {
			if (required) {
				throw new PatchFormatException(
					"Missing or too many xml descriptor field: " + nodeName);
			}

			return defaultValue;
		}

		String content = nodes.item(0).getTextContent();

		// Content that StringUtil.isNull rejects also gives the default, which for required
		// lookups is the empty string.
		if (StringUtil.isNull(content)) {
			return defaultValue;
		}

		return content.trim();
	}

	private int _getIntElement(Document doc, String nodeName)
		throws PatchFormatException {
		try {
			// A required element whose text is not an integer, including one that came back as the
			// empty default, becomes a PatchFormatException.
			return Integer.parseInt(_getElement(doc, nodeName));
		}
		catch (NumberFormatException nfe) {
			throw new PatchFormatException(
				"Problem parsing value of " + nodeName, nfe);
		}
	}

	private List<String> _getPropertiesFilesInFolder(File folder) {
		if (folder.getName().equals("sql")) {

			// directories called 'sql' don't contain property files.

			return new ArrayList<String>();
		}

		if ((folder.list() == null) || (folder.listFiles() == null)) {

			// user does not have permissions to read the contents of this
			// directory.

			_log.debug("You do not have permission to read the contents of " +
				"directory: " +	folder.getAbsolutePath());
			return new ArrayList<String>();
		}

		// Only names accepted by PropertyFileNameFilter are taken at this level; subfolders are
		// handled by the loop below.
		List<String> tmpList =
			Arrays.asList(folder.list(new PropertyFileNameFilter()));

		String path = StringUtil.pathNormalizeToUnix(folder.getAbsolutePath());

		String fileSeparator = "/properties";

		// Cutting at the last '/properties' keeps the path from 'properties' on, e.g.
		// /x/p/properties/a becomes properties/a; without that text the whole absolute path is
		// kept.
		int index = path.lastIndexOf(fileSeparator);

		if (index != -1) {
			path = path.substring(index + 1);
		}

		List<String> retList = new ArrayList<String>();

		for (String fileName : tmpList) {
			// The separator is added only after a non-empty path, so no name starts with a bare
			// '/'.
			String relativePath = path + (path.length() > 0 ? "/" : "");

			String relativeFileName = relativePath + fileName;

			retList.add(relativeFileName);
		}

		// Recursion reaches every readable subfolder, while sql folders are cut off at the start
		// of each call.
		for (File child : folder.listFiles()) {
			if (child.isDirectory()) {
				retList.addAll(_getPropertiesFilesInFolder(child));
			}
		}

		return retList;
	}

	private String[] _getXmlArrayElement(Document doc, String name)
		throws PatchFormatException {

		NodeList nodes = doc.getElementsByTagName(name);

		// Null, not an empty array, means none; a blank element after the first throws instead of
		// being skipped.
		if ( (nodes.getLength() < 1) ||
				StringUtil.isNull(nodes.item(0).getTextContent())) {
			return null;
		}

		String[] values = new String[nodes.getLength()];

		for (int i = 0; i < nodes.getLength(); i++) {
			String value = nodes.item(i).getTextContent();

			if (StringUtil.isNull(value)) {
				throw new PatchFormatException(name + " is null or empty");
			}

			// Values are kept untrimmed.
			values[i] = value;
		}

		return values;
	}

	private void _normalizeFixedIssues() {
		Set<String> fixedIssues = new HashSet<String>(Arrays.asList(_fixedIssues));

		_fixedIssues = fixedIssues.toArray(
			new String[fixedIssues.size()]);
	}

	private void _parseFile() throws Exception {
		String descriptionFileName =
			_fileName + "/" + "fixpack_documentation.xml";

		TFileInputStream fis = new TFileInputStream(
				descriptionFileName);

		Document doc;

		try {
			// The stream is closed even when parsing fails, before any field is set.
			doc = XMLUtil.getDocument(fis);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}

		// The tool version is read first, so a patch needing a newer tool is rejected before any
		// other required field is checked.
		_patchingToolVersion = _getIntElement(doc, "patching-tool-version");

		// The default message names version 1.0 followed by the required number, e.g. a required
		// version 12 gives 'version 1.0.12 or higher'.
		String incompatiblePTVMessage =
			_getElement(doc, "incompatible-patching-tool-version-message",
				 "Please update Patching Tool to version 1.0." +
					Integer.toString(_patchingToolVersion) +
					" or higher in order to use this patch.", false);

		if (_patchingToolVersion > PatchUtil.getPatchingToolVersion()) {
			_log.debug("Patch with filename " + _fileName + " requires " +
				"patching-tool version " + _patchingToolVersion + ", " +
				"installation is stopped.");

			throw new PatchingToolIsOutDatedException("'" + FileUtil.getFileName(_fileName) +
				"' is incompatible with Patching Tool version " +
				PatchUtil.getPatchingToolVersionDisplayName() + ". " +
				incompatiblePTVMessage);
		}

		_baseline = _getElement(doc, "baseline", "", false);

		_component = _getElement(doc, "component");

		_deletedFiles = _getXmlArrayElement(doc, "delete-file");

		// The field is required, yet only the exact text 'true' sets the flag; any other value
		// gives false.
		_incremental = "true".equals(_getElement(doc, "incremental"));

		_singular =
			"true".equals(_getElement(doc, "singular", "false", false));

		_manifestId = _getElement(doc, "id");

		_moduleIds = _getXmlArrayElement(doc, "module-id");

		// Without module-id elements the patch counts as a portal patch with the single module id
		// 'portal'.
		if (_moduleIds == null) {
			_moduleIds = new String[] { PORTAL_MODULE_ID };

			_portalPatch = true;

		} else {
			_portalPatch = false;
		}

		_moduleName =
			_getElement(doc, "module-name", PORTAL_MODULE_NAME, false);

		_name = _getElement(doc, "name");

		_productVersion = _getElement(doc, "product");

		_rank = _getElement(doc, "rank");

		_requirements = _getElement(doc, "requirements");

		_tunnelWebRequired =
			"true".equals(_getElement(doc, "tunnel-web", "false", false));

		_version = _getIntElement(doc, "version");

		_builtFor = _getElement(doc, "built-for", "", false);

		_customerTicket =
			_getElement(doc, "customer-ticket", "", false);

		// Both fields are optional; absent ones become empty arrays through the setters.
		setFixedIssues(_getElement(doc, "fixed-issues", "", false));

		setBuildName(_getElement(doc, "build-name", "", false));

		_fullFileReplacements =
			_getXmlArrayElement(doc, "replace-file");

		if (_fullFileReplacements == null) {

			// Make it easier to use the full list of full file replacements

			_fullFileReplacements = new String[0];
		}

		_optionalFileReplacements =
			_getXmlArrayElement(doc, "optional-file");

		if (_optionalFileReplacements == null) {
			// make it easier to use list of optional file replacements

			_optionalFileReplacements = new String[0];
		}

		_pluginDependencies =
			PluginDependencyUtil.loadPluginDependencies(doc);

		_fileCheckSums =_getFileCheckSums(doc);

		// Defaults to true, so the flag is off only when the element holds some other text.
		_sourceAvailable = _getElement(doc, "source-available", "true", false).
			equals("true");

	}

	private static Logger _log = Logger.getLogger(
		Patch.class);

	private String _baseline;
	private String[] _buildName;
	private String _builtFor;
	private String _component;
	private String _customerTicket;
	private String[] _deletedFiles;
	/**
	 * Patch-root-relative file path mapped to its expected hex checksum, as read from the
	 * descriptor; verify compares against it.
	 */
	private Map<String, String> _fileCheckSums;
	/**
	 * Patch root path; every patch-relative path is formed by appending '/' and a relative name to
	 * it.
	 */
	private String _fileName;
	private String[] _fixedIssues;
	private String[] _fullFileReplacements;
	private boolean _incremental;
	private String _manifestId;
	private String[] _moduleIds;
	private String _moduleName;
	private String _name;
	private String[] _optionalFileReplacements;
	private int _patchingToolVersion;
	private PluginDependency[] _pluginDependencies;
	private boolean _portalPatch;
	private String _productVersion;
	private String _rank;
	private String _requirements;
	private boolean _singular;
	private boolean _sourceAvailable;
	/**
	 * Not read from the descriptor; starts at 0 and changes only through setStatus.
	 */
	private int _status;
	private String _statusMessage;
	private boolean _tunnelWebRequired;
	private int _version;

}
