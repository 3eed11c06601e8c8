package com.liferay.tools.patching.file;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.engine.PatchConfig;
import com.liferay.tools.patching.product.PluginDependency;
import com.liferay.tools.patching.util.StringUtil;
import com.liferay.tools.patching.util.XMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;
import net.java.truevfs.access.TFileInputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads and saves plugin_dependencies.xml.
 */
public class PluginDependencies 
{
	private static Logger logger = Logger.getLogger(PluginDependencies.class);
	/**
	 * Paths below portal-impl.jar are read inside the archive through TFile.
	 */
	private static String[] dependencyPaths = {
		"/WEB-INF/liferay-web.xml",
		"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/session-filters-web.xml",
		"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/ignore-filters-web.xml",
		"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/servlet-context-include-filters-web.xml",
		"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/remoting-web.xml",
		"/WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/speed-filters-web.xml",
	};
	
	/**
	 * Computes MD5 checksums for crucial data under the WAR path. Essentially this is the content of files:
	 * <code>
	 * /WEB-INF/liferay-web.xml
	 * /WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/session-filters-web.xml
	 * /WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/ignore-filters-web.xml
	 * /WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/servlet-context-include-filters-web.xml
	 * /WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/remoting-web.xml
	 * /WEB-INF/lib/portal-impl.jar/com/liferay/portal/deploy/dependencies/speed-filters-web.xml
	 * </code>
	 * 
	 * When a file does not exist, the checksum for an empty string is used.
	 * 
	 * @return the map of checksums for the crucial data files 
	 */
	@SneakyThrows
	public static Map computeChecksums()
	{
		Map checksums = new HashMap();
		// Checksums are keyed by file name only, e.g. "liferay-web.xml". A new path must not share
		// a file name with an existing one, or it overwrites that entry.
		for(String dependencyPath: dependencyPaths)
		{
			TFile sourceLocation = new TFile(PatchingConfig.getWarPath() + dependencyPath);
			String output = "";
			try 
			{
				// A missing or unreadable file hashes as empty content, so it cannot be told apart
				// from an empty file.
				if (sourceLocation.exists())
					output = FileUtil.readFileToString(sourceLocation);
			}
			catch(IOException ioe){ logger.debug("Cannot open " + sourceLocation.getName(), ioe);}
			checksums.put(sourceLocation.getName(), StringUtil.getHash(output, "MD5"));
		}
		return checksums;
	}

	/**
	 * Checks each of the supplied data items for equality with another map of checksums.
	 * 
	 * @param reference the reference checksum data
	 * @param checked the checksum data to check
	 * 
	 * @return true, if all reference checksums match
	 */
	public static boolean checksumsMatch(Map reference, Map checked)
	{
		// Only keys of the reference map are compared. Extra keys in checked are ignored, but
		// every reference key must be present in checked.
		Iterator it = reference.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry e = (Map.Entry) it.next();
			String k = (String) e.getKey();
			String v = (String) e.getValue();
			String w = (String) checked.get(k);
			if(!w.equals(v))
				return false;
		}
		return true;		
	}
	
	/**
	 * Loads the plugin dependencies stored in <code>deps/plugin_dependencies.xml</code>
	 * of the supplied configuration.
	 * 
	 * @param config the configuration resolving the file path
	 * @return the list of plugin dependency entries, empty if the file does not exist
	 */	
	@SneakyThrows
	public static PluginDependency[] getPluginDependencies(PatchConfig config)
	{
		TFile dependenciesFile = new PTFile(config.getBackupFilePath("deps", "plugin_dependencies.xml")).getFile();
		if(!dependenciesFile.exists())
			return new PluginDependency[0];
		Document dependenciesDocument = XMLUtil.getDocument(new TFileInputStream(dependenciesFile));
		return parseDependencies(dependenciesDocument);
	}

	/**
	 * Returns the <code>plugin-dependency</code> children of the
	 * <code>plugin-dependencies</code> element as an array of
	 * <code>PluginDependency</code> objects.
	 * 
	 * @param document the document
	 * 
	 * @return the plugin dependency entries
	 */
	@SneakyThrows
	public static PluginDependency[] parseDependencies(Document document)
	{
		NodeList nodes = document.getElementsByTagName("plugin-dependencies");
		// Exactly one plugin-dependencies element is required. With none or several, the result is
		// empty.
		if(nodes == null || nodes.getLength() != 1 || !nodes.item(0).hasChildNodes())
			return new PluginDependency[0];
		NodeList children = nodes.item(0).getChildNodes();
		// A HashSet merges entries that PluginDependency equality treats as duplicates, and the returned
		// order is not document order.
		Set entries = new HashSet();
		for(int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			String nodeName = child.getNodeName();
			if(nodeName != null && nodeName.equals("plugin-dependency"))
				entries.add(new PluginDependency(child));
		}
		return (PluginDependency[]) entries.toArray(new PluginDependency[entries.size()]);
	}
	
	/**
	 * Writes file entries as XML to an output stream.
	 * 
	 * @param dependencies the dependencies
	 * @param os the output stream
	 */
	@SneakyThrows
	public static void writeDependencies(PluginDependency[] dependencies, OutputStream os)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element root = doc.createElement("plugin-dependencies");
		doc.appendChild(root);
		
		for(PluginDependency dependency: dependencies)
			root.appendChild(dependency.export(doc));
		
		// The default transformer applies no indentation settings. The caller owns the stream,
		// which is not closed here.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(os);
		transformer.transform(source, result);
	}	
}
