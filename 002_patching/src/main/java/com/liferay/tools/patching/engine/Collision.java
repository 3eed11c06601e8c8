package com.liferay.tools.patching.engine;

import com.liferay.tools.patching.FixPack;

/**
 * A file that both a patch and a deployed plugin change; type 0 is a hook's file, 1 an ext
 * plugin's.
 */
public class Collision {

	private final String file;
	private final FixPack patch;
	private final ModuleInfo plugin;
	private final int type;

	public Collision(String file, FixPack patch, ModuleInfo plugin, int type) {
		this.file = file;
		this.patch = patch;
		this.plugin = plugin;
		this.type = type;
	}

	/**
	 * The colliding file as the plugin names it.
	 */
	public String getFile() {
		return file;
	}

	public FixPack getPatch() {
		return patch;
	}

	public ModuleInfo getPlugin() {
		return plugin;
	}
}
