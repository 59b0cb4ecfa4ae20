/*
 * Composite classpath for an archive in which each nested .jar or .war entry becomes a child
 * entry, backed by a temporary copy extracted from the archive.
 */
package com.welneria.framework.classpath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveClasspath extends ZipClasspath implements ZipClasspath.ZipEntryVisitor
{
	@Override
	public void setArchivePath(String path)
	{
		// Every call walks the archive again; child entries that are already present are ignored
		// by addEntry's duplicate check.
		super.setArchivePath(path);

		// Add sub-archives
		forEachEntry(getArchiveFile(), this);
	}

	@Override
	public void visit(ZipEntry e, ZipFile zipFile) throws IOException
	{
		if (e.isDirectory())
			return;

		InputStream in;
		File copiedArchive;

		// Matching ignores case, so App.JAR counts. Other entries, loose class files included, are
		// ignored, and an entry whose extraction fails is skipped.
		String name = e.getName().toLowerCase();
		if (name.endsWith(".jar"))
		{
			in = zipFile.getInputStream(e);
			copiedArchive = extractToTempFile(in);
			if (copiedArchive != null)
			{
				JarClasspathEntry jce = new JarClasspathEntry();
				jce.setDirectory(copiedArchive.getPath());
				addEntry(jce);
			}
		}
		else if (name.endsWith(".war"))
		{
			in = zipFile.getInputStream(e);
			copiedArchive = extractToTempFile(in);
			if (copiedArchive != null)
			{
				WarClasspathEntry wce = new WarClasspathEntry();
				wce.setArchivePath(copiedArchive.getPath());
				addEntry(wce);
			}
		}
	}
}
