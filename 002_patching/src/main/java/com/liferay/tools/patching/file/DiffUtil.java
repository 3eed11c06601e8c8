package com.liferay.tools.patching.file;

import com.liferay.tools.patching.PTFile;
import com.liferay.tools.patching.PatchUtils;
import com.liferay.tools.patching.engine.Collision;
import com.liferay.tools.patching.engine.PortalPatcher;
import com.liferay.tools.patching.util.SetUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * This class includes static methods used whilst finding diff/source files from various paths.
 */
public class DiffUtil
{
	/**
	 * Logs only the message at error level and the full stack trace at debug level.
	 */
	private static Logger logger = Logger.getLogger(DiffUtil.class);	

	/**
	 * Extracts the names of the assignments which are accepted by
	 * {@link PatchResolver#allRequiredFixedIn} for the given fixed issues.
	 * 
	 * @param issues the fixed issues
	 * @return the list of assignment names for the qualifying assignments
	 */
	public static Set extractAssignmentNames(Set issues)
	{
		// An issue assignment has the form name=value. For "a=x+y" the name collected is
		// "a", cut at the first '='.
		Set targetAssignments = new HashSet();
		
		// Collect the left hand side names of the qualifying assignments.
		for(Iterator it = issues.iterator(); it.hasNext();)
		{
			String issue = (String) it.next();
			if(PatchResolver.hasAssignment(issue))
				if(PatchResolver.allRequiredFixedIn(issue, issues))
					targetAssignments.add(issue.substring(0, issue.indexOf('=')));
		}
		return targetAssignments;
	}

	/**
	 * Builds the diff and source paths for the baselines of the resolved patches.
	 * Baselines which do not map to a different source path are placed under
	 * <code>portal-web/docroot/</code>.
	 * 
	 * @return the set of diff and source paths
	 */
	public static Set buildDiffAndSrcPaths()
	{
		PortalPatcher patcher = (PortalPatcher) PatchUtils.getConfig();
		// The configured PatchConfig must be a PortalPatcher, or the cast above throws
		// ClassCastException.
		Collision[] collisions = PatchResolver.resolvePatches(patcher);
		Set diffAndSrcPaths = new HashSet();
		for(int i = 0; i < collisions.length; i++)
		{
			// Example: a baseline under "WEB-INF/ext-impl/ext-impl.jar/com/Foo.class" maps to
			// "portal-impl/src/com/Foo.java", giving "diff/portal-impl/src/com/Foo.java.diff" and
			// "src/portal-impl/src/com/Foo.java".
			String sourcePath = StoreUtil.toSourcePath(collisions[i].getFile());
			// An unchanged path means no prefix or extension was rewritten, so it is treated as a
			// docroot resource. For example, "html/main.js" becomes
			// "diff/portal-web/docroot/html/main.js.diff".
			if(!sourcePath.equals(collisions[i].getFile()))
			{
				StringBuilder diffPath = new StringBuilder(4);
				diffPath.append("diff");
				diffPath.append("/");
				diffPath.append(sourcePath);
				diffPath.append(".diff");
				diffAndSrcPaths.add(diffPath.toString());
				StringBuilder srcPath = new StringBuilder(3);
				srcPath.append("src");
				srcPath.append("/");
				srcPath.append(sourcePath);
				diffAndSrcPaths.add(srcPath.toString());
			}
			else
			{
				StringBuilder diffPath = new StringBuilder(5);
				diffPath.append("diff");
				diffPath.append("/");
				diffPath.append("portal-web/docroot/");
				diffPath.append(sourcePath);
				diffPath.append(".diff");
				diffAndSrcPaths.add(diffPath.toString());
				StringBuilder srcPath = new StringBuilder(4);
				srcPath.append("src");
				srcPath.append("/");
				srcPath.append("portal-web/docroot/");
				srcPath.append(sourcePath);
				diffAndSrcPaths.add(srcPath.toString());
			}
		}
		
		return diffAndSrcPaths;
	}

	/**
	 * Returns all fixed issues that are assignments.
	 * 
	 * @param issues the fixed issues
	 * @return the fixed issues that are assignments
	 */	
	public static Set collectAssignments(Set issues)
	{
		Set targetAssignments = new HashSet();
		for(Iterator it = issues.iterator(); it.hasNext();)
		{
			String issue = (String) it.next();
			if(PatchResolver.hasAssignment(issue))
				targetAssignments.add(issue);
		}
		return targetAssignments;
	}

	/**
	 * Builds the intersection of both sets and removes the diff paths which have a
	 * corresponding source path in the intersection.
	 *
	 * @param basePaths the file paths of the base store
	 * @param comparedPaths the file paths of the compared store
	 * @return the set
	 */
	public static Set removeDiffsWithSrc(Set basePaths, Set comparedPaths)
	{
		// Entries are removed through the iterator, which avoids ConcurrentModificationException
		// while walking the set.
		Set intersection = SetUtil.getIntersection(basePaths, comparedPaths);
		for(Iterator it = intersection.iterator(); it.hasNext();)
		{
			String intersectionItem = (String) it.next();
			int index = intersectionItem.lastIndexOf(".diff");
			// Example: "diff/a/B.java.diff" drops its last five characters and its first "diff"
			// becomes "src", giving "src/a/B.java". The first "diff" is the leading prefix for
			// paths built by buildDiffAndSrcPaths.
			if(index > 0)
			{
				intersectionItem = intersectionItem.substring(0, intersectionItem.length() - 5);
				String intersectionItemSrc = intersectionItem.replaceFirst("diff", "src");
				if(intersection.contains(intersectionItemSrc))
					it.remove();
			}	
		}
		return intersection;
	}
	
	/**
	 * Returns differences between the specified source and target files as a
	 * string format.
	 *
	 * @param sourcePath the source path
	 * @param targetPath the target path
	 * @return the differences
	 */
	public static ByteArrayOutputStream diffContents(String sourcePath, String targetPath)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Lines that differ only in whitespace count as equal under WS_IGNORE_ALL.
			RawText t1 = new RawText(new PTFile(sourcePath).getFile());
			RawText t2 = new RawText(new PTFile(targetPath).getFile());
			EditList editList = new EditList();
			editList.addAll(new HistogramDiff().diff(RawTextComparator.WS_IGNORE_ALL, t1, t2));
			DiffFormatter df = new DiffFormatter(baos);
			df.format(editList, t1, t2);
		}
		catch(IOException e)
		{
			logger.error(e.getMessage());
			logger.debug(e, e);
			throw new UncheckedIOException(e);
		}
		return baos;
	}
	
	/**
	 * Returns the difference of the source and diff sets without the paths
	 * starting with <code>src</code>.
	 * 
	 * @param diffSet the identifiers from the diff file set
	 * @param srcSet the identifiers from the source file set
	 * 
	 * @return the remaining identifiers
	 */
	public static Set removeSrcPaths(Set diffSet, Set srcSet)
	{
		// The argument order follows SetUtil.getAsymmetricDifference. Any remaining entry that begins with
		// the three letters "src" is then dropped, not only those under "src/".
		Set diffSetWithoutSrc = SetUtil.getAsymmetricDifference(srcSet, diffSet);
		for(Iterator it2 = diffSetWithoutSrc.iterator(); it2.hasNext();)
		{
			String diffSetWithoutSrcItem = (String) it2.next();
			if(diffSetWithoutSrcItem.startsWith("src"))
				it2.remove();			
		}
		return diffSetWithoutSrc;
	}
		
	/**
	 * Retrieves all values assigned to the assignment names returned by
	 * {@link #extractAssignmentNames}. The right hand side of an assignment
	 * may hold several values separated by <code>+</code>.
	 * 
	 * @param issues the fixed issues
	 * @return the assigned values
	 */	
	public static Set collectAssignedValues(Set issues)
	{
		// Only assignments whose name passed extractAssignmentNames contribute values.
		Set assigned = extractAssignmentNames(issues);
		Set assignmentRules = collectAssignments(issues);
		Set icluded = new HashSet();
		for(Iterator it = assignmentRules.iterator(); it.hasNext();)
		{
			String assignment = (String) it.next();
			String lhs = assignment.substring(0, assignment.indexOf('='));
			if(assigned.contains(lhs))
			{
				String rhs = assignment.substring(assignment.indexOf("=") + 1);
				// The '+' is escaped because split takes a regex. For example, "a=x+y" adds "x"
				// and "y".
				icluded.addAll(Arrays.asList(rhs.split("\\+")));
			}
		}
		return icluded;
	}
	
	/**
	 * Swaps + and - signs at the beginning of lines.
	 * 
	 * @param input the text input
	 * @return the output with swapped +,- signs at the beginnings of lines
	 */
	public static String swapDiffSigns(String input)
	{
		StringBuilder sb = new StringBuilder(input);
		// Every line starting with '+' or '-' is swapped except the "+++ " and "--- " header
		// lines, so "+foo" becomes "-foo".
		Pattern p = Pattern.compile("^(?!\\+\\+\\+ |--- )[+-]", Pattern.MULTILINE);
		Matcher m = p.matcher(sb);
		while(m.find())
		{
			// setCharAt keeps the length, so the matcher's positions stay valid while it scans the
			// same builder.
			if (sb.charAt(m.start()) == '+')
				sb.setCharAt(m.start(), '-');
			else sb.setCharAt(m.start(), '+');
		}
		return sb.toString();
	}
}
