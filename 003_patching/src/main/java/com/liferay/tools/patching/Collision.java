/*
 * Holds a file path together with a Patch, a Plugin and an int type code. All four values are set
 * once by the constructor and are only read afterwards.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.product.Plugin;

public class Collision {

	public static final int TYPE_EXT = 1;
	public static final int TYPE_HOOK = 0;

	public Collision(String file, Patch patch, Plugin plugin, int type) {
		this._file = file;
		this._patch = patch;
		this._plugin = plugin;
		this._type = type;
	}

	public String getFile() {
		return _file;
	}

	public Patch getPatch() {
		return _patch;
	}

	public Plugin getPlugin() {
		return _plugin;
	}

	/**
	 * By convention this is TYPE_HOOK (0) or TYPE_EXT (1), but the constructor does not check it.
	 */
	public int getType() {
		return _type;
	}

	private String _file;
	private Patch _patch;
	private Plugin _plugin;
	private int _type;
}
