/*
 * Reads the manifest attributes of each given bundle file during construction and maps them by the
 * bundle's canonical-or-absolute path. A bundle whose attributes read as null is left out.
 * Progress goes through ProgressPrinter's start, tick and finish, with one tick per bundle,
 * skipped bundles included.
 */
package com.liferay.tools.patching.validation;

import com.liferay.tools.patching.file.FileUtil;
import com.liferay.tools.patching.file.ProgressPrinter;
import com.liferay.tools.patching.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class ManifestCollector {
	private static Logger logger = Logger.getLogger(ManifestCollector.class);
	  private Collection<TFile> bundles;
	  private Map<String, Attributes> manifestsByPath = new HashMap<>();
	  
	  public ManifestCollector(Collection<TFile> files)
	  {
	    // An empty collection is replaced by the shared immutable empty list. A null argument
	    // throws NullPointerException here.
	    if (!files.isEmpty()) {
	      this.bundles = files;
	    } else {
	      this.bundles = Collections.emptyList();
	    }
	    collectManifests();
	  }
	  
	  public final Map<String, Attributes> getManifestsByPath()
	  {
	    // The internal map itself is returned, so changes through it alter this collector's
	    // result.
	    return this.manifestsByPath;
	  }
	  
	  private void collectManifests()
	  {
	    ProgressPrinter.start("Processing bundles: ", this.bundles.size());
	    for (TFile bundle : this.bundles)
	    {
	      ProgressPrinter.tick();
	      // bundles cached in the OSGi state folder are skipped
	      if (!StringUtil.pathNormalizeToUnix(bundle.getCanOrAbsPath().toLowerCase()).contains("/osgi/state/"))
	      {
	        Attributes attributes;
	        if ((attributes = FileUtil.readJarManifestAttributes(bundle)) != null) {
	          // The key keeps the path's original case, although the OSGi state check above
	          // matched it in lower case.
	          this.manifestsByPath.put(bundle.getCanOrAbsPath(), attributes);
	        }
	      }
	    }
	    ProgressPrinter.finish();
	    logger.info("");
	  }
}
