/*
 * Holds one lazily created, process-wide instance of each patching-tool service and utility. The
 * first call to a getter creates the instance, and every later call returns that same instance.
 * The verifier getter builds its verifier from the file, signature, public-key and zip getters, so
 * the verifier shares those cached instances with all other callers. Every field is static, so any
 * state kept inside a service is shared across the whole JVM.
 */
package com.liferay.patching.tool.service;

import com.liferay.patching.tool.util.PublicKeyUtil;
import com.liferay.patching.tool.util.SignatureUtil;
import com.liferay.patching.tool.util.ZipUtil;
import com.liferay.patching.tool.util.xml.XMLParser;

public class ServiceRegistry {

	public static AutoDiscoveryService getAutoDiscoveryService() {
		if (_autoDiscoveryService == null) {
			_autoDiscoveryService = new AutoDiscoveryService();
		}

		return _autoDiscoveryService;
	}

	public static CacheService getCacheService() {
		if (_cacheService == null) {
			_cacheService = new CacheService();
		}

		return _cacheService;
	}

	public static ConfigurationService getConfigService() {
		if (_configService == null) {
			_configService = new ConfigurationService();
		}

		return _configService;
	}

	public static FileService getFileService() {
		if (_fileServiceService == null) {
			_fileServiceService = new FileService();
		}

		return _fileServiceService;
	}

	public static InstallService getInstallService() {
		if (_installService == null) {
			_installService = new InstallService();
		}

		return _installService;
	}

	public static PatchingService getPatchingService() {
		if (_patchingService == null) {
			_patchingService = new PatchingService();
		}

		return _patchingService;
	}

	public static PatchingToolValidatorService getPatchingToolValidatorService() {
		if (_ptValidatorService == null) {
			_ptValidatorService = new PatchingToolValidatorService();
		}

		return _ptValidatorService;
	}

	public static PatchService getPatchService() {
		if (_patchService == null) {
			_patchService = new PatchService();
		}

		return _patchService;
	}

	public static ProductVerifierService getProductVerifierService() {
		if (_productVerifierService == null) {
			_productVerifierService = new ProductVerifierService();
		}

		return _productVerifierService;
	}

	/**
	 * The public-key, signature, XML and zip utilities are cached here like the services, so one
	 * instance of each is handed to every caller.
	 */
	public static PublicKeyUtil getPublicKeyUtilService() {
		if (_publicKeyUtilService == null) {
			_publicKeyUtilService = new PublicKeyUtil();
		}

		return _publicKeyUtilService;
	}

	public static RevertService getRevertService() {
		if (_revertService == null) {
			_revertService = new RevertService();
		}

		return _revertService;
	}

	public static SignatureUtil getSignatureUtilService() {
		if (_signatureUtilService == null) {
			_signatureUtilService = new SignatureUtil();
		}

		return _signatureUtilService;
	}

	public static TempBackupService getTempBackupService() {
		if (_tempBackupService == null) {
			_tempBackupService = new TempBackupService();
		}

		return _tempBackupService;
	}

	/**
	 * The withArchives flag picks the implementation only on the first call. Once _verifierService
	 * is set, later calls return that instance whatever flag they pass. true builds the variant
	 * that also opens jars nested in the patch zip. false builds the one that reads the zip as a
	 * file system and normalises entry names.
	 */
	public static VerifierService getVerifierService(boolean withArchives) {
		if (_verifierService == null) {
			if (withArchives) {
				_verifierService = new VerifierServiceArchives(
						getFileService(), getSignatureUtilService(),
						getPublicKeyUtilService(), getZipUtilService());
			}
			else {
				_verifierService = new VerifierServiceNoArchives(
						getFileService(), getSignatureUtilService(),
						getPublicKeyUtilService(), getZipUtilService());
			}
		}

		return _verifierService;
	}

	public static XMLParser getXmlParserService() {
		if (_xmlParserService == null) {
			_xmlParserService = new XMLParser();
		}

		return _xmlParserService;
	}

	public static ZipUtil getZipUtilService() {
		if (_zipUtilService == null) {
			_zipUtilService = new ZipUtil();
		}

		return _zipUtilService;
	}

	private static AutoDiscoveryService _autoDiscoveryService = null;
	private static CacheService _cacheService = null;
	private static ConfigurationService _configService = null;
	/**
	 * The getter returns this instance, and the verifier built by getVerifierService receives the
	 * same object.
	 */
	private static FileService _fileServiceService = null;
	private static InstallService _installService = null;
	private static PatchingService _patchingService = null;
	private static PatchService _patchService = null;
	private static ProductVerifierService _productVerifierService = null;
	private static PatchingToolValidatorService _ptValidatorService = null;
	private static PublicKeyUtil _publicKeyUtilService = null;
	private static RevertService _revertService = null;
	private static SignatureUtil _signatureUtilService = null;
	private static TempBackupService _tempBackupService = null;
	/**
	 * The first getVerifierService call sets this and nothing here resets it, so that first
	 * caller's flag fixes the implementation for the rest of the run.
	 */
	private static VerifierService _verifierService = null;
	private static XMLParser _xmlParserService = null;
	private static ZipUtil _zipUtilService = null;

}
