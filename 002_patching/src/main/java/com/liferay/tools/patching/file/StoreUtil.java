package com.liferay.tools.patching.file;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.ToolException;
import com.liferay.tools.patching.config.PatchingConfig;
import com.liferay.tools.patching.constants.CliConstants;
import com.liferay.tools.patching.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import net.java.truevfs.access.TFile;

import org.apache.log4j.Logger;

public class StoreUtil 
{
	private static Logger logger = Logger.getLogger(StoreUtil.class);

	@SneakyThrows
	public static void deleteStore(String store) throws FileNotFoundException
	{
		String storePath = buildStorePath(store, null);
		// A missing folder is logged and then reported as FileNotFoundException.
		if (!FileUtil.isDirectoryPath(storePath))
		{
			logger.warn("The specified folder does not exist: " + store);
			throw new FileNotFoundException();
		}
		else FileUtil.deletePath(storePath);
		logger.info("  * " + store + " successfully deleted.");	
	}
	
	/**
	 * Displays the patch names documented in the specified store.
	 * 
	 * @param store the name of the store
	 */
	@SneakyThrows
	public static void showStoreInfo(String store) throws IOException
	{
		String storePath = buildStorePath(store, null);
		// Relies on buildStorePath ending the store folder with a separator.
		String patchNamesTxtPath = storePath + "patch-names.txt";
		TFile patchNamesFile = new PTFile(patchNamesTxtPath).getFile();
		if (!patchNamesFile.exists())
		{
			logger.info("Could not find the specified store's documentation file in: " + PatchUtils.getStoreDirectory(storePath));
			throw new FileNotFoundException();
		}
		else
		{
			String contents = FileUtil.readFileToString(patchNamesFile);
			StringBuilder sb = new StringBuilder(9);
			sb.append("Stored patches in ");
			sb.append("'");
			sb.append(store);
			sb.append("'");
			sb.append(":");
			sb.append(" ");
			sb.append("\r\n");
			sb.append("  * ");
			sb.append(contents.trim());
			logger.info(sb.toString());			
		}
	}

	public static String getStorePath(String store)
	{
		return buildStorePath(store, null);
	}

	/**
	 * Builds a path to the specified store folder.
	 * @param store the name of the store
	 * @param subPath the path relative to the local store
	 * @return the path as <code>String</code>
	 *
	 * @see PatchingConfig
	 */
	public static String buildStorePath(String store, String subPath)
	{
		StringBuilder sb = new StringBuilder(5);
		// A store path of "/" adds no prefix. Example: with "/opt/stores", store "s1" and subPath
		// "x", the result is "/opt/stores/s1/x" before normalizing. With "/", the store "s1" alone
		// gives "s1/".
		if(!PatchingConfig.getStorePath().equals("/"))
		{
			sb.append(PatchingConfig.getStorePath());
			sb.append("/");
		}
		sb.append(store);
		sb.append("/");
		if(subPath != null)
			sb.append(subPath);
		return StringUtil.pathNormalizeToUnix(sb.toString());		
	}
	
	/**
	 * If the configured store folder doesn't already exist, this method creates it.
	 */
	public static void ensureStoreFolder()
	{
		createStoreFolder(null);
	}

	private static void createStoreFolder(String path)
	{
		// Null selects the configured store folder.
		if(path == null)
			path = PatchingConfig.getStorePath();
		TFile resolved = new PTFile(StringUtil.pathNormalizeToUnix(path)).getFile();
		if (!resolved.exists())
		{
			logger.debug("Specified store folder does not exist. \r\n  * Creating: " + path);
			boolean success = resolved.mkdirs();
			// A failed mkdirs is only logged, so callers continue without the folder.
			if(!success)
				logger.error("Not able to create the specified store folder: " + path);
		}
	}

	/**
	 * Checks whether the specified name is a valid store name. The store name
	 * needs to meet the tool's general directory naming conventions and also
	 * needs to be distinct from the commands provided by the tool.
	 * 
	 * @param storeName the name of the store
	 * @param skipKeywordCheck whether to skip the keyword conformance check
	 * 
	 * @return true, if successful
	 */	
	@SneakyThrows
	public static boolean validateStoreName(String storeName, boolean skipKeywordCheck)
	{
		if(!FileUtil.isValidFileName(storeName))
		{
			logger.error("The specified store name does not meet" +
					" the general directory naming conventions.");
			return false;
		}
		if(!skipKeywordCheck)
		{
			// Matching is exact and case-sensitive.
			for(String keyword : CliConstants.RESTRICTED_STORE_FOLDER_NAMES)
			{
				if(storeName.equals(keyword))
				{
					logger.error("'" + storeName + "' is a restricted keyword.");
					return false;
				}
			}
		}
		String path = buildStorePath(storeName, null);
		TFile target = new PTFile(path).getFile();
		// When the write check fails, the method throws only if the skip flag is off. False is
		// returned only for a bad name or a keyword.
		if(!FileUtil.waitForWritable(target) && !PatchingConfig.isSkipWritePermissionCheck())
			throw new IOException("There is no write permission for the following directory: " + target.getCanonicalPath());
		return true;
	}

	/**
	 * Prints the stored patch levels in the current store directory to the console.
	 */
	@SneakyThrows
	public static void printPatchLevels() throws ToolException
	{
		String storePath = PatchingConfig.getStorePath();
		// The folder is created first, so a store that does not yet exist is listed rather than
		// missing.
		createStoreFolder(storePath);
		String[] filenames = FileUtil.listFileNames(storePath);
		if(filenames == null)
			throw new ToolException();
		// The TreeSet sorts the names and drops "_current" from the listing. An empty result
		// throws ToolException.
		Set ids = new TreeSet(Arrays.asList(filenames));
		ids.remove("_current");
		if(ids.size() > 0)
		{
			logger.info("Stored patch levels in: " + storePath);
			for(Iterator it = ids.iterator(); it.hasNext();)
				logger.info("  * " + (String) it.next());
		}
		else throw new ToolException();
	}
	
	/**
	 * Converts a baseline path to the corresponding source path.
	 *
	 * @param baselinePath the path
	 * @return the path as <code>String</code>
	 */
	public static String toSourcePath(String baselinePath)
	{
		String sourcePath = null;
		// The two arrays are paired by index, so an entry added to one needs its counterpart at
		// the same position.
		sourcePath = StringUtil.replaceFirst
		(
			baselinePath,
			new String[]
		    {
				"WEB-INF/ext-impl/ext-impl.jar",
			    "WEB-INF/ext-service/ext-service.jar",
			    "WEB-INF/ext-util-bridges/ext-util-bridges.jar",
			    "WEB-INF/ext-util-java/ext-util-java.jar",
			    "WEB-INF/ext-util-taglib/ext-util-taglib.jar",
			    "WEB-INF/ext-web/docroot"			    
		    },
		    new String[]
			{
		    	"portal-impl/src",
			    "portal-service/src",
			    "util-bridges/src",
			    "util-java/src",	
			    "util-taglib/src",
			    "portal-web/docroot"
			}
		);

		String compValue = ".java";
		String substitutedPath;
		String testValue = ".class";
		String comparee = sourcePath;
		
		if(sourcePath == null)
			return null;
		if(compValue.equals(testValue))
		  substitutedPath = sourcePath;
		else
		{
			// Only the last ".class" is rewritten. For example, "com/Foo$Bar.class" becomes
			// "com/Foo$Bar.java".
			int subIndex = comparee.lastIndexOf(testValue);
			if(subIndex < 0)
			  substitutedPath = sourcePath;
			else
			{
				StringBuilder sb = new StringBuilder();
				String tmpStr = comparee.substring(0, subIndex);
				sb.append(tmpStr);
				sb.append(compValue);
				tmpStr = comparee.substring(subIndex + testValue.length());
				sb.append(tmpStr);
				comparee = sb.toString();
				substitutedPath = comparee;
			}
		}	
		return substitutedPath;
	}
}
