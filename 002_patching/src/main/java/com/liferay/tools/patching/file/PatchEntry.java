package com.liferay.tools.patching.file;

import com.liferay.tools.patching.FixPack;
import com.liferay.tools.patching.PTFile;

import net.java.truevfs.access.TFile;

/**
 * Holds a source and a target file together with the patch they belong to.
 */
public final class PatchEntry 
{
	/**
	 * There are no setters, so every value is fixed at construction.
	 */
	private boolean		newFile;
	private TFile		source;
	private FixPack		patch;
	private TFile		target;	
	private String		name;
	
	/**
	 * Instantiates a new patch entry.
	 */
	public PatchEntry(TFile target, TFile source, FixPack patch, String name,
			boolean append, boolean remove, boolean newFile)
	{
		this.newFile = newFile;
		this.source = source;
		this.patch  = patch;
		this.target = target;
		// The name argument is stored as the entry name.
		this.name   = name;
	}
	
	/**
	 * Gets the source file.
	 *
	 * @return the source file
	 */
	public final TFile getSource()
	{
		// Each call goes through PTFile rather than returning the stored field directly.
		return new PTFile(source).getFile();
	}

	/**
	 * Gets the patch.
	 *
	 * @return the patch
	 */
	public final FixPack getPatch()
	{
		return patch;
	}
	
	/**
	 * Gets the target.
	 *
	 * @return the target
	 */
	public final TFile getTarget()
	{
		return new PTFile(target).getFile();
	}	
		
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Checks if the entry is a new file.
	 *
	 * @return true, if it is a new file
	 */
	public final boolean isNewFile()
	{
		return newFile;
	}	
}
