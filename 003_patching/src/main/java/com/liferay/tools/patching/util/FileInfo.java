package com.liferay.tools.patching.util;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.Patch;

import net.java.truevfs.access.TFile;

/**
 * A <code>FileInfo</code> contains file information.
 *
 */
public class FileInfo {

	/**
	 * Constructor
	 *
	 * @param patchFile TFile of the patch
	 * @param originalFile TFile of the original file
	 * @param patch Patch to which the file belongs to
	 * @param patchPath Path inside the <code>patch</code> to access the file
	 * @param append if the patched file has to be appended
	 * @param remove if the patched file has to be removed or not
	 * @param newFile if the patched file is new
	 */
	public FileInfo(
		TFile patchFile, TFile originalFile, Patch patch,
		String patchPath, boolean append, boolean remove, boolean newFile) {

		// Holds one patched file's data. The flags are stored as given, and nothing checks that
		// append, remove and newFile are consistent with each other.
		super();
		_append = append;
		_newFile = newFile;
		_originalFile = originalFile;
		_patch = patch;
		_patchFile = patchFile;
		_patchPath = patchPath;
		_remove = remove;
	}

	/**
	 * Returns the original file
	 *
	 * @return original file
	 */
	public TFile getOriginalFile() {
		// The stored TFile goes through PTFile on every call instead of being returned directly.
		return new PTFile(_originalFile).getFile();
	}

	/**
	 * Returns the patch this file belongs to
	 *
	 * @return patch the file belongs to
	 */
	public Patch getPatch() {
		return _patch;
	}

	/**
	 * Returns the patch file
	 *
	 * @return patch file
	 */
	public TFile getPatchFile() {
		// Same as getOriginalFile: the result is rebuilt through PTFile on each call.
		return new PTFile(_patchFile).getFile();
	}

	/**
	 * Returns the path inside the patch to access the file
	 *
	 * @return path in patch to the file
	 */
	public String getPatchPath() {
		return _patchPath;
	}

	/**
	 * Returns if this file has to be appended in the application server
	 *
	 * @return true if the file has to be appended, false otherwise
	 */
	public boolean isAppend() {
		return _append;
	}

	/**
	 * Returns if this is a new file
	 *
	 * @return true if it's a new file, false otherwise
	 */
	public boolean isNewFile() {
		return _newFile;
	}

	/**
	 * Returns if this file has to be removed from the application server
	 *
	 * @return true if the file has to be removed, false otherwise
	 */
	public boolean isRemove() {
		return _remove;
	}

	private boolean _append;
	private boolean _newFile;
	private TFile _originalFile;
	private Patch _patch;
	private TFile _patchFile;
	private String _patchPath;
	private boolean _remove;

}
