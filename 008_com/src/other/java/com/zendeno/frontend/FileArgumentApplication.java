/*
 * Base for command-line tools whose first argument may name snapshot files. Subclasses consume
 * those files in parseFiles, which runs before the remaining options are parsed. Helpers expand
 * wildcard patterns and check single snapshot paths.
 */
package com.zendeno.frontend;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class FileArgumentApplication extends OptionApplication {

	protected abstract void parseFiles(LinkedList<String> remainingArgs);

	@Override
	protected boolean requiresArgs() {
		return false;
	}

	@Override
	protected void applyProperties(LinkedList<String> args) {
		// Order matters: files must be taken off the front of the list first, because option
		// parsing stops at the first argument not starting with "-".
		parseFiles(args);
		super.applyProperties(args);
	}

	protected Collection<File> expandSnapshots(String pattern) throws IOException {
		if (pattern.contains("*")) {
			List<File> files=new ArrayList<File>();
			File reg = new File(pattern);
			File dir = reg.getParentFile();
			if (dir == null) {
				dir = new File(System.getProperty("user.dir"));
			}
			File canonicalDir = dir.getCanonicalFile();
			File[] children = canonicalDir.listFiles();
			String localRegex = reg.getName();
			// Only the file name part may hold wildcards. "run*.jps" becomes the regex
			// "run.*\.jps" and matches "run1.jps" in the parent directory, or in the working
			// directory when none is given. Subdirectories are not searched.
			localRegex = localRegex.replace(".", "\\.").replace("(", "\\(").replace(")", "\\)")
						.replace("*", ".*");
			if (children != null) {
				for (File child : children) {
					String name = child.getName();
					if (name.matches(localRegex)) {
						files.add(child);
					}
				}
			}
			return files;
		}
		else {
			return Collections.singleton(checkSnapshotFile(pattern));
		}
	}

	protected File checkSnapshotFile(String s) {
		// The extension check is case-insensitive. A wrong extension or a missing file exits with
		// status 1.
		String lowerCase = s.toLowerCase();
		if (!lowerCase.endsWith(".jps") && !lowerCase.endsWith(".hprof") && 
                !lowerCase.endsWith(".dat")) {
			System.err.println("Error: "+s+" is not a valid snapshot file. Snapshot files have a .jps, " +
                    ".hprof, or .dat extension.");
			System.exit(1);
		}
		File file = new File(s);
		if (!file.exists()) {
			System.err.println("The snapshot file "+file+" does not exist.");
			System.exit(1);
		}
		return file;
	}


}
