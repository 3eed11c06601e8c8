package com.liferay.tools.patching.comparator;

import com.liferay.tools.patching.product.Plugin;

import java.util.Comparator;

/**
 * Orders plugins by path, which is unique, so no two plugins of a sorted set are taken as equal.
 */
public class PluginComparator implements Comparator<Plugin> {

	@Override
	public int compare(Plugin plugin1, Plugin plugin2) {
		return plugin1.getPath().compareTo(plugin2.getPath());
	}

}
