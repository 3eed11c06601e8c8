/*
 * Loads a patch from a folder by parsing its fixpack_documentation.xml descriptor in the public
 * constructors, then answers questions about the patch's metadata and contents. File queries
 * resolve names against the patch folder path and walk subfolders such as diff, jdk6, properties
 * and indexes. They return Unix-style paths relative to the folder walked. verify checks the
 * descriptor's signature, then checks each file in the patch's subfolders against the checksums
 * read from the descriptor. Besides the protected setters, only the status and status message
 * change after construction.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.filter.PropertyFileNameFilter;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.product.Product;
import com.liferay.tools.patching.util.FileUtil;
import com.liferay.tools.patching.util.PatchUtil;
import com.liferay.tools.patching.util.PluginDependencyUtil;
import com.liferay.tools.patching.util.ProductUtil;
import com.liferay.tools.patching.util.SignatureUtil;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Patch {
	public static final String PORTAL_MODULE_ID = "portal";

	public static final String PORTAL_MODULE_NAME = "Liferay Portal";

	/**
	 * Stores the canonical path and then parses the descriptor. A missing or malformed descriptor,
	 * or one that needs a newer tool, makes the constructor throw.
	 */
	public Patch(File file) throws Exception {
		this._fileName = file.getCanonicalPath();

		_parseFile();
	}

	/**
	 * Uses the name exactly as given, not canonicalized, as the folder that later relative names
	 * are resolved against.
	 */
	public Patch(String fileName) throws Exception {
		this._fileName = fileName;

		_parseFile();
	}

	/**
	 * Appends every plain file under f as a path relative to basePath with Unix separators,
	 * recursing through directories, which add no entry of their own. With basePath /p/diff, the
	 * file /p/diff/a/b.diff yields a/b.diff. A nonexistent f adds nothing. Any failure is
	 * rethrown, wrapped with the path that failed.
	 */
	public void buildFileList(
		File f, List<String> l, final String basePath) throws PatchFileStructureException {

		if (!f.exists())
			return;

		try {
			if (!f.isDirectory()) {
				String p = f.getAbsolutePath().substring(basePath.length() + 1);
				p = StringUtil.pathNormalizeToUnix(p);
				l.add(p);
			}
			else {
				for (java.io.File fc2 : f.listFiles()) {
					File fc = new File(fc2);
					buildFileList(fc, l, basePath);
				}
			}
		}
		catch(Exception e) {
			throw new PatchFileStructureException("Problem while reading " + f.getAbsolutePath(), e);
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
	 * Entries are relative to the diff folder itself, with no diff/ prefix. A missing diff folder
	 * gives an empty list.
	 */
	public List<String> getDiffFiles() throws PatchFileStructureException {
		List<String> diffFileList = _getFilesFromFolder("diff");

		Iterator<String> it = diffFileList.iterator();

		while (it.hasNext()) {
			String file = it.next();

			if (!file.endsWith(".diff")) {
				it.remove();
			}
		}

		return diffFileList;
	}

	public File getFile(String fileName) {
		return new File(_fileName + "/" + fileName);
	}

	public Map<String, String> getFileCheckSums() {
		return _fileCheckSums;
	}

	public String getFileName() {
		return _fileName;
	}

	public List<String> getFiles(Product product) throws PatchFileStructureException {
		return getFiles(product.getInstallationFolderInPatch());
	}

	/**
	 * Builds a fresh list in this order: files under the installation folder (relative to it),
	 * then jdk6 jars for source products, then properties files, then index files, then
	 * delete-file entries. Nothing is deduplicated.
	 */
	public List<String> getFiles(String installationFolder) throws PatchFileStructureException {
		List<String> propertiesFileList = getPropertiesFiles();
		List<String> indexFiles = getIndexFiles();
		List<String> fileList = _getFilesFromFolder(installationFolder);

		try {
			if (ProductUtil.isSourceProduct()) {
				List<String> jarFiles = getJarFiles();
				fileList.addAll(jarFiles);
			}
		}
		catch (ConfigurationException e) {

			// Configuration problems are ignored here; the jdk6 jars are then
			// left out of the list.
		}

		fileList.addAll(propertiesFileList);
		fileList.addAll(indexFiles);

		if ((_deletedFiles != null) && (_deletedFiles.length > 0)) {
			fileList.addAll(Arrays.asList(_deletedFiles));
		}

		return fileList;
	}

	public String[] getFixedIssues() {
		return _fixedIssues;
	}

	/**
	 * For each entry that PatchUtil reports as conditional and satisfied by the given patches,
	 * adds the part before the first '=' as an extra issue and keeps the original entries. So [A,
	 * B=C] with B=C satisfied gives [A, B=C, B]. When nothing is added, the stored array itself is
	 * returned.
	 */
	public String[] getFixedIssues(Patch[] patches) {
		List<String> additionalIssues = new ArrayList<String>();

		for (String issue : _fixedIssues) {
			if (PatchUtil.isConditionalFix(issue)
					&& PatchUtil.isFixConditionSatisfied(issue, patches)) {

				additionalIssues.add(issue.substring(0, issue.indexOf('=')));
			}
		}

		if (additionalIssues.size() > 0) {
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
		return _name + "-" + _productVersion;
	}

	/**
	 * Looks only at the top level of indexes, skips names starting with a dot and add.sql, and
	 * prefixes each remaining name with indexes/.
	 */
	public List<String> getIndexFiles() {
		File indexesFolder = new File(_fileName + "/" + "indexes");

		List<String> indexesFileList = new ArrayList<String>();

		if (indexesFolder.exists()) {
			for (String file : indexesFolder.list()) {
				if (!file.startsWith(".") && !file.equals("add.sql")) {
					indexesFileList.add("indexes/" + file);
				}
			}
		}

		return indexesFileList;
	}

	/**
	 * Walks jdk6 recursively, keeps names ending in .jar, and only then adds the jdk6/ prefix that
	 * the walk left off.
	 */
	public List<String> getJarFiles() throws PatchFileStructureException {
		List<String> jarFileList = _getFilesFromFolder("jdk6");

		Iterator<String> it = jarFileList.iterator();

		while (it.hasNext()) {
			String file = it.next();

			if (!file.endsWith(".jar")) {
				it.remove();
			}
		}

		return StringUtil.addPrefix("jdk6/", jarFileList);
	}

	public String getManifestId() {
		return _manifestId;
	}

	/**
	 * Get module IDs
	 *
	 * This returns an array of Strings containing the module IDs for which this
	 * patch will update files. If the tag module-id is missing from the patch
	 * description XML file, this is a portal patch and the array holds only
	 * PORTAL_MODULE_ID.
	 *
	 * @return The array of Strings containing module IDs for which to patch
	 * modules
	 */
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

	/**
	 * Names start at the properties segment, for example properties/a/p. An absent folder gives an
	 * empty list.
	 */
	public List<String> getPropertiesFiles() {
		File propertiesRootFolder = new File(_fileName + "/" + "properties");
		List<String> propertiesFileList = new ArrayList<String>();

		if (propertiesRootFolder.exists()) {
			propertiesFileList.addAll(_getPropertiesFilesInFolder(propertiesRootFolder));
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

	public String getUpdatedProductVersion() {
		return _updatedProductVersion;
	}

	public int getVersion() {
		return _version;
	}

	public boolean isIncremental() {
		return _incremental;
	}

	/**
	 * Uses exact string equality against the delete-file entries, so a path spelled with other
	 * separators is not found.
	 */
	public boolean isMarkedForDeletion(String file) {
		if ((_deletedFiles == null) || (file == null)) {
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
		if ((_optionalFileReplacements == null) || (file == null)) {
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

	public boolean isServicePack() {
		// _component is non-null after parsing, because a missing component element throws and a
		// blank one yields an empty string.
		return _component.equals("service-pack");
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

	/**
	 * The status is never read from the descriptor and starts at 0. PatchRequirement counts only
	 * patches whose status equals PatcherConstants.STATE_INSTALLABLE.
	 */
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

	/**
	 * Returns without checking for product versions 6012, 6110 and 6120. Otherwise it checks the
	 * descriptor against the hex signature in its .sign file. It then requires every file under
	 * the patch's subfolders to have a checksum entry that matches the file's computed hex
	 * checksum. Any failure surfaces as InvalidPatchSignatureException.
	 */
	public void verify() throws InvalidPatchSignatureException {
		if (_productVersion.equals("6012") || _productVersion.equals("6110") ||
			_productVersion.equals("6120")) {

			return;
		}

		String descriptionFileName =
			_fileName + "/" + "fixpack_documentation.xml";

		File descriptionFile = new File(descriptionFileName);
		File descriptionFileSign = new File(descriptionFileName + ".sign");

		try {
			byte[] xmlData = FileUtil.readToByteArray(descriptionFile);
			byte[] xmlSign = SignatureUtil.hexStringToByteArray(
				FileUtil.read(descriptionFileSign));

			SignatureUtil.verify(xmlData, xmlSign);

			File patchFolder = new File(_fileName);
			List<String> fileList = new ArrayList<String>();

			// Only subdirectories are walked, so files lying directly in the patch folder are
			// never compared with the checksum list.
			for (String fileName : patchFolder.list()) {
				File file = new File(
					patchFolder.getCanonicalPath() + "/" + fileName);

				if (file.isDirectory()) {
					// Using the patch folder as the base gives entries such as diff/a.diff, which
					// is the form the checksum map is looked up by.
					buildFileList(
						file, fileList, patchFolder.getAbsolutePath());
				}
			}

			fileList.remove("fixpack_documentation.xml");
			fileList.remove("fixpack_documentation.xml.sign");

			for (String file : fileList) {
				if (!_fileCheckSums.containsKey(file)) {
					throw new InvalidPatchSignatureException(
						file + " is not listed as a valid file in the fix " +
							"pack. [" + getName() + "]");
				}

				// The descriptor must store each checksum in the same hex form that
				// byteArraytoHexString produces, because the comparison is plain string equality.
				String checksum = SignatureUtil.byteArraytoHexString(
					FileUtil.getChecksum(getFile(file)));

				if (!checksum.equals(_fileCheckSums.get(file))) {
					throw new InvalidPatchSignatureException(
						file + " is corrupted. [" + getName() + "]");
				}
			}
		}
		catch (Exception e) {
			throw new InvalidPatchSignatureException(e);
		}
	}

	/**
	 * Parses nothing and leaves every field unset, so getters return null or zero until a subclass
	 * fills them.
	 */
	protected Patch() {
	}

	/**
	 * The folder is both the start and the base of the walk, so the paths carry no folder prefix.
	 * A missing folder gives an empty list rather than an error.
	 */
	protected List<String> _getFilesFromFolder(String patchFolder)
		throws PatchFileStructureException {

		String folderPath = _fileName + "/" + patchFolder;
		File filesFolder = new File(folderPath);
		List<String> fileList = new ArrayList<String>();

		if (!filesFolder.exists()) {
			return fileList;
		}

		try {
			buildFileList(filesFolder, fileList, filesFolder.getAbsolutePath());
		}
		catch (PatchFileStructureException pfse) {
			// Log the problem and pass it on; a partial list is not returned
			_log.warn(pfse.getMessage());

			throw pfse;
		}

		return fileList;
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b". Null or empty gives an
	 * empty array, never null.
	 */
	protected void setBuildName(String buildName) {
		if ((buildName == null) || buildName.equals("")) {
			_buildName = new String[0];
		}
		else {
			_buildName = buildName.split(",");
		}
	}

	/**
	 * Splits on commas and then drops duplicates. The resulting order may differ from the order in
	 * the descriptor.
	 */
	protected void setFixedIssues(String fixedIssues) {
		if ((fixedIssues == null) || fixedIssues.equals("")) {
			_fixedIssues = new String[0];
		}
		else {
			_fixedIssues = fixedIssues.split(",");
		}

		_normalizeFixedIssues();
	}

	/**
	 * Maps each file-checksum element's file attribute to its untrimmed text. A repeated file
	 * attribute keeps the later element's checksum.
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

	private static Logger _log = Logger.getLogger(Patch.class);

	private String _getElement(Document doc, String nodeName)
		throws PatchFormatException {

		return _getElement(doc, nodeName, "", true);
	}

	/**
	 * Expects exactly one element: zero or several throw when the element is required and give the
	 * default otherwise. A single element whose content StringUtil.isNull accepts gives the
	 * default even when required; any other content is trimmed.
	 */
	private String _getElement(Document doc, String nodeName, String defaultValue, boolean required)
		throws PatchFormatException {

		NodeList nodes = doc.getElementsByTagName(nodeName);
		if (nodes.getLength() != 1) {
			if (required) {
				throw new PatchFormatException(
					"Missing or too many xml descriptor field: " + nodeName);
			}

			return defaultValue;
		}

		String content = nodes.item(0).getTextContent();
		if (StringUtil.isNull(content)) {
			return defaultValue;
		}

		return content.trim();
	}

	/**
	 * An empty value reaches parseInt as "", so a non-number and an empty element both end in
	 * PatchFormatException.
	 */
	private int _getIntElement(Document doc, String nodeName)
		throws PatchFormatException {

		try {
			return Integer.parseInt(_getElement(doc, nodeName));
		}
		catch (NumberFormatException nfe) {
			throw new PatchFormatException("Problem parsing value of " + nodeName, nfe);
		}
	}

	/**
	 * Collects files accepted by PropertyFileNameFilter from this folder and, recursively, from
	 * every subfolder. Each path is cut just after the slash of its last /properties, so
	 * /x/patch/properties/a holding p gives properties/a/p. Folders named sql are skipped together
	 * with everything under them.
	 */
	private List<String> _getPropertiesFilesInFolder(java.io.File folder) {
		if (folder.getName().equals("sql")) {
			return new ArrayList<String>();
		}

		List<String> tmpList = Arrays.asList(
			folder.list(new PropertyFileNameFilter()));
		String path = StringUtil.pathNormalizeToUnix(folder.getAbsolutePath());
		String propertiesFileSeparator = "/properties";
		int index = path.lastIndexOf(propertiesFileSeparator);

		if (index != -1) {
			path = path.substring(index + 1);
		}

		List<String> retList = new ArrayList<String>();

		for (String fileName : tmpList) {
			String relativePath =
				path.toString() + (path.length() > 0 ? "/" : "");
			String relativeFileName = relativePath + fileName;
			retList.add(relativeFileName);
		}

		for (java.io.File child : folder.listFiles()) {
			if (child.isDirectory()) {
				retList.addAll(_getPropertiesFilesInFolder(child));
			}
		}

		return retList;
	}

	/**
	 * Returns null when the element is absent or the first one is null or empty. Otherwise it
	 * returns every element's untrimmed text in document order, and throws if a later element is
	 * null or empty.
	 */
	private String[] _getXmlArrayElement(Document doc, String name)
		throws PatchFormatException {

		NodeList nodes = doc.getElementsByTagName(name);

		if ((nodes.getLength() < 1)
				|| StringUtil.isNull(nodes.item(0).getTextContent())) {

			return null;
		}

		String[] values = new String[nodes.getLength()];

		for (int i = 0; i < nodes.getLength(); i++) {
			String value = nodes.item(i).getTextContent();

			if (StringUtil.isNull(value)) {
				throw new PatchFormatException(name + " is null or empty");
			}

			values[i] = value;
		}

		return values;
	}

	/**
	 * Rebuilding from a HashSet removes duplicate issues but does not keep their original order.
	 */
	private void _normalizeFixedIssues() {
		Set<String> fixedIssues = new HashSet<String>(Arrays.asList(_fixedIssues));

		_fixedIssues = fixedIssues.toArray(new String[fixedIssues.size()]);
	}

	/**
	 * Closes the stream even if parsing fails. The tool version is checked before any other field,
	 * so an outdated tool is reported instead of failing on some later element.
	 */
	private void _parseFile() throws Exception {
		String descriptionFileName =
			_fileName + "/" + "fixpack_documentation.xml";

		FileInputStream fis = new FileInputStream(descriptionFileName);
		Document doc;

		try {
			doc = XMLUtil.getDocument(fis);
		}
		finally {
			FileUtil.closeFileInputStream(fis);
		}

		_patchingToolVersion = _getIntElement(doc, "patching-tool-version");

		// The default message embeds the required version, so patching-tool-version 12 with no
		// custom message asks for version 1.0.12 or higher.
		String incompatiblePTVMessage = _getElement(doc,
			"incompatible-patching-tool-version-message",
			"Please update Patching Tool to version 1.0." +
				Integer.toString(_patchingToolVersion) +
					" or higher in order to use this patch.", false);

		if (_patchingToolVersion > PatchUtil.getPatchingToolVersion()) {
			_log.debug(
				"Patch with filename " + _fileName + " requires patching-tool version " +
					_patchingToolVersion + ", installation is stopped.");

			String fileName = FileUtil.getFileName(_fileName);

			throw new PatchingToolIsOutDatedException(
				"'" + fileName + "' is incompatible with Patching Tool version " +
					PatchUtil.getPatchingToolVersionDisplayName() +
						". " + incompatiblePTVMessage);
		}

		_baseline = _getElement(doc, "baseline", "", false);
		_component = _getElement(doc, "component");
		_deletedFiles = _getXmlArrayElement(doc, "delete-file");
		// The element is required, and only the exact trimmed text true counts; True or yes give
		// false.
		_incremental = "true".equals(_getElement(doc, "incremental"));
		_singular = "true".equals(_getElement(doc, "singular", "false", false));
		_manifestId = _getElement(doc, "id");

		_moduleIds = _getXmlArrayElement(doc, "module-id");

		// An absent module-id, or an empty first one, is what marks a portal patch.
		if (_moduleIds == null) {
			// If missing, then this is a portal patch
			_moduleIds = new String[] {
				PORTAL_MODULE_ID
			};

			_portalPatch = true;
		}
		else {
			_portalPatch = false;
		}

		_moduleName = _getElement(doc, "module-name", PORTAL_MODULE_NAME, false);
		_name = _getElement(doc, "name");
		// The product version must be read before updated-product-version, which falls back to it.
		_productVersion = _getElement(doc, "product");

		_rank = _getElement(doc, "rank");
		_requirements = _getElement(doc, "requirements");
		_tunnelWebRequired =
			"true".equals(_getElement(doc, "tunnel-web", "false", false));
		_updatedProductVersion = _getElement(doc, "updated-product-version", _productVersion, false);

		_version = _getIntElement(doc, "version");

		_builtFor = _getElement(doc, "built-for", "", false);
		_customerTicket = _getElement(doc, "customer-ticket", "", false);

		String fixedIssues = _getElement(doc, "fixed-issues", "", false);
		setFixedIssues(fixedIssues);

		String buildName = _getElement(doc, "build-name", "", false);
		setBuildName(buildName);

		// Missing replace-file and optional-file lists become empty arrays. delete-file stays
		// null, which is why the deleted-files checks test for null.
		_fullFileReplacements = _getXmlArrayElement(doc, "replace-file");

		if (_fullFileReplacements == null) {
			_fullFileReplacements = new String[0];
		}

		_optionalFileReplacements = _getXmlArrayElement(doc, "optional-file");

		if (_optionalFileReplacements == null) {
			_optionalFileReplacements = new String[0];
		}

		_pluginDependencies = PluginDependencyUtil.loadPluginDependencies(doc);
		_fileCheckSums = _getFileCheckSums(doc);

		// source-available defaults to "true" when the element is missing
		_sourceAvailable = _getElement(doc, "source-available", "true", false).equals("true");
	}

	private String _baseline;
	private String[] _buildName;
	private String _builtFor;
	private String _component;
	private String _customerTicket;
	private String[] _deletedFiles;
	/**
	 * Keys are paths relative to the patch folder, as written in the descriptor. verify looks them
	 * up with Unix-separated relative paths.
	 */
	private Map<String, String> _fileCheckSums;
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
	private int _status;
	private String _statusMessage;
	private boolean _tunnelWebRequired;
	private String _updatedProductVersion;
	private int _version;

}
