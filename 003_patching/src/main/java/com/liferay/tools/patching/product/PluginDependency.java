/*
 * Holds one plugin dependency entry: a name and an auto flag as attributes, plus plugin-path and
 * portal-path child elements. The Node constructor reads that shape and export writes the same
 * shape back, so exported elements can be parsed again.
 */
package com.liferay.tools.patching.product;

import com.liferay.tools.patching.PatchFormatException;
import com.liferay.tools.patching.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PluginDependency {

	public PluginDependency(Node node)
		throws PatchFormatException {

		_name = XMLUtil.getAttribute(node, "name");
		// Boolean.valueOf yields true only for "true" in any letter case; any other value means
		// false.
		_auto = Boolean.valueOf(XMLUtil.getAttribute(node, "auto"));
		_pluginPath = XMLUtil.getChildElementData(node, "plugin-path");
		_portalPath = XMLUtil.getChildElementData(node, "portal-path");

		// Only the two path children are required; the name is not checked.
		if ((_pluginPath == null) || (_portalPath == null)) {
			throw new PatchFormatException();
		}
	}

	public PluginDependency(
		String name, boolean auto, String pluginPath, String portalPath) {

		_name = name;
		_auto = auto;
		_pluginPath = pluginPath;
		_portalPath = portalPath;
	}

	public Element export(Document doc) {
		Element pluginDependency = doc.createElement("plugin-dependency");

		pluginDependency.setAttribute("name", _name);
		pluginDependency.setAttribute("auto", String.valueOf(_auto));

		Element pluginPath = doc.createElement("plugin-path");

		pluginPath.appendChild(doc.createTextNode(_pluginPath));

		pluginDependency.appendChild(pluginPath);

		Element portalPath = doc.createElement("portal-path");

		portalPath.appendChild(doc.createTextNode(_portalPath));

		pluginDependency.appendChild(portalPath);

		return pluginDependency;
	}

	public String getName() {
		return _name;
	}

	public String getPluginPath() {
		return _pluginPath;
	}

	public String getPortalPath() {
		return _portalPath;
	}

	public boolean isAuto() {
		return _auto;
	}

	private boolean _auto;
	private String _name;
	private String _pluginPath;
	private String _portalPath;

}
