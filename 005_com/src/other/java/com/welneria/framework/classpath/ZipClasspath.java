/*
 * Composite classpath tied to one archive file, with helpers that visit its zip entries and copy
 * entry streams to temporary files. Identity rests on the archive path string. Closing deletes the
 * temporary copies behind jar entries.
 */
package com.welneria.framework.classpath;

import com.welneria.framework.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipClasspath extends CompositeClasspath
{
	private static final String EXTRACTED_SUFFIX = "extracted";

	private String archivePath;
	private File archiveFile;

	public String getArchivePath()
	{
		return archivePath;
	}

	public void setArchivePath(String archivePath)
	{
		this.archivePath = archivePath;
		this.archiveFile = new File(archivePath);
		try
		{
			// A failed canonicalization leaves archiveFile null, which forEachEntry treats as
			// nothing to visit.
			archiveFile = archiveFile.getCanonicalFile();
		}
		catch (IOException ex)
		{
			archiveFile = null;
		}
	}

	@Override
	protected void closeEntry(ClasspathEntry entry)
	{
		super.closeEntry(entry);

		// Delete temporary copies of nested archives
		if (entry instanceof JarClasspathEntry)
		{
			JarClasspathEntry jar = (JarClasspathEntry)entry;
			// Temporary copies are recognized by the suffix their names get in extractToTempFile.
			if (jar.getDirectory().endsWith(EXTRACTED_SUFFIX))
				jar.getDirectoryFile().delete();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj.getClass() != getClass())
			return false;
		return archivePath.equals(((ZipClasspath)obj).archivePath);
	}

	@Override
	public int hashCode()
	{
		return archivePath.hashCode();
	}

	protected File getArchiveFile()
	{
		return archiveFile;
	}

	protected File extractToTempFile(InputStream in)
	{
		try
		{
			// The suffix marks the file as a copy for closeEntry. On any copy error, null is
			// returned and the caller skips the entry.
			File rc = File.createTempFile("classpath", EXTRACTED_SUFFIX);
			FileUtils.copy(in, rc);
			return rc;
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	protected void forEachEntry(File zipFile, ZipEntryVisitor visitor)
	{
		if (zipFile == null)
			return;

		ZipFile zf = null;
		try
		{
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			// An IOException while opening or from the visitor ends the walk silently; the zip
			// file is closed in finally either way.
			while (entries.hasMoreElements())
				visitor.visit(entries.nextElement(), zf);
		}
		catch (IOException ex)
		{
		}
		finally
		{
			if (zf != null)
			{
				try
				{
					zf.close();
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	protected static interface ZipEntryVisitor
	{
		public void visit(ZipEntry ze, ZipFile zf) throws IOException;
	}
}
