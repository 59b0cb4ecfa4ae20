/*
 * Turns a web archive into class sources. WEB-INF/classes/ is read in place through a prefixed jar
 * source, and each jar under WEB-INF/lib/ is copied to a temporary file and added as its own
 * source.
 */
package com.welneria.framework.classsource;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WebInfArchive extends ArchiveSource implements ArchiveSource.ArchiveListener {
	@Override
	public void addWarClasses(String name) {
		super.addWarClasses(name);
		File tmpFile = getArchiveFile();
		// Without an archive file nothing is added, not even the classes source.
		if (tmpFile == null)
			return;
		final JarClassSource classSource = new JarClassSource();
		classSource.setPath(name);
		classSource.setPrefix("WEB-INF/classes/");
		addSource(classSource);
		scanArchive(tmpFile, this);
	}

	@Override
	public void addWarLibs(ZipEntry entry, ZipFile zipFile) throws IOException {
		if (!entry.isDirectory() && entry.getName().startsWith("WEB-INF/lib/")) {
			File tmpFile = extractToTempFile(zipFile.getInputStream(entry));
			if (tmpFile != null) {
				JarClassSource classSource = new JarClassSource();
				classSource.setPath(tmpFile.getPath());
				addSource(classSource);
			}
		}
	}
}
