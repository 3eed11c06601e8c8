// Stand-in for the internal modules that the tool downloads and loads (006's InitUtil): built
// into patching-tool-internal-modules-<version>.jar by stubs/make_files.py; only says it was
// loaded.

package com.liferay.tools.patching.internal;

public class Modules {

	public void init() {
		System.out.println("Internal modules stand-in loaded");
	}

}
