/*
 * Decides whether the folder holding a profile file could serve as a workspace. The folder is
 * listed, each entry becomes a name with a trailing separator for directories, and the profile
 * file's own name is dropped. The folder is accepted if a .metadata directory remains or every
 * remaining entry starts with a dot. A folder named desktop, in any case, is never accepted.
 */
package com.lorrotor.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class WorkspaceUtil {

	/**
	 * Returns the parent folder or null; for /w/p.xml, where /w holds p.xml and .project, /w is
	 * returned.
	 */
	public static File getPotentialWorkspace(File profileFile) {
		File result = null;
		IPath[] ignoreFileNames = new IPath[] {new Path(profileFile.getName())};
		if (isPotentialWorkspace(profileFile.getParentFile(), ignoreFileNames)) {
			result = profileFile.getParentFile();
		}
		return result;
	}
	
    private static boolean isPotentialWorkspace(File directory, IPath[] excludes) {
        if (directory == null || isDesktop(directory))
            return false;

        // A folder that does not exist or cannot be read has no listing and is no workspace.
        File[] files = directory.listFiles();
        if (files == null)
            return false;

        IPath[] contents = toIPaths(files);
        contents = filter(contents, excludes);
        return isPotentialWorkspace(contents);
    }

    public static boolean isPotentialWorkspace(IPath[] contents) {
        if (hasMetadata(contents))
            return true;

        if (isAlmostEmpty(contents))
            return true;

        return false;
    }

    private static boolean isDesktop(File directory) {
        return "desktop".equalsIgnoreCase(directory.getName());
    }

    private static IPath[] filter(IPath[] contents, IPath[] excludes) {
        List<IPath> resultList = new ArrayList<IPath>();
        resultList.addAll(Arrays.asList(contents));
        for (IPath excluded : excludes) {
            resultList.remove(excluded);
        }
        return resultList.toArray(new IPath[resultList.size()]);
    }

    private static IPath[] toIPaths(File[] files) {
        List<IPath> resultList = new ArrayList<IPath>();
        for (File file : files) {
            IPath path = new Path(file.getName());
            if (file.isDirectory())
                path = path.addTrailingSeparator();
            resultList.add(path);
        }
        return resultList.toArray(new IPath[resultList.size()]);
    }

    /**
     * An empty list gives true, so a folder holding only the profile file qualifies.
     */
    private static boolean isAlmostEmpty(IPath[] candidates) {
        for (IPath candidate : candidates) {
            if (!candidate.lastSegment().startsWith("."))
                return false;
        }
        return true;
    }

    private static boolean hasMetadata(IPath[] candidates) {
        for (IPath candidate : candidates) {
            // The trailing separator limits this to a directory; a plain .metadata file can still
            // pass isAlmostEmpty because of its leading dot.
            if (candidate.hasTrailingSeparator() && ".metadata".equals(candidate.lastSegment()))
                return true;
        }
        return false;
    }

}
