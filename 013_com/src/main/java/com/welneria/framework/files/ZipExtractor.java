package com.welneria.framework.files;

import com.install4j.api.Util;
import com.install4j.api.unix.UnixFileSystem;
import com.install4j.runtime.beans.actions.files.ExtractTarFileAction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Extracts zip archives using {@link org.apache.commons.compress.archivers.zip.ZipFile}.
 */
public class ZipExtractor
{
	/**
	 * Returning null from mapEntry skips the entry.
	 */
	public interface NameMapper
	{
		String mapEntry( String name );
	}

	/**
	 * Unzip {@code sourceFile} into {@code targetDir}.
	 *
	 * @param overwriteExistingFiles If false, existing files are skipped.
	 * @param nameMapper             Optional remapping of entry names, null for no remapping.
	 * @param symlinkHandler         Handler for unix symlinks in the archive.
	 * @param applyUnixPermissions   If true, apply unix file permissions (no-op on Windows).
	 */
	public static void extractZip( File sourceFile, File targetDir,
		boolean overwriteExistingFiles, NameMapper nameMapper,
		ExtractTarFileAction.SymlinkHandler symlinkHandler,
		boolean applyUnixPermissions ) throws IOException
	{
		// Canonical form is needed because the containment check below compares canonical path
		// strings.
		File absTargetDir = targetDir.getCanonicalFile();
		try ( ZipFile zipFile = new ZipFile.Builder().setFile( sourceFile ).get() )
		{
			// Identity mapping when no mapper is given, so extractEntry never receives a null
			// mapper.
			NameMapper mapper = nameMapper != null ? nameMapper : name -> name;
			for ( Enumeration<ZipArchiveEntry> it = zipFile.getEntries();
				  it.hasMoreElements(); )
			{
				extractEntry( zipFile, it.nextElement(), absTargetDir,
					overwriteExistingFiles, mapper, symlinkHandler,
					applyUnixPermissions );
			}
		}
	}

	private static void extractEntry( ZipFile zipFile, ZipArchiveEntry entry,
		File absTargetDir, boolean overwriteExistingFiles,
		NameMapper mapper, ExtractTarFileAction.SymlinkHandler symlinkHandler,
		boolean applyUnixPermissions ) throws IOException
	{
		// Directory entries are skipped. Directories are created on demand as parents of the
		// files.
		if ( entry.isDirectory() )
			return;

		String entryName = mapper.mapEntry( entry.getName() );
		if ( entryName == null )
			return;

		// Skip entries that would end up outside the target directory
		File targetFile = new File( absTargetDir, entryName ).getCanonicalFile();
		// The separator suffix also rejects the target directory itself and sibling paths with the
		// same prefix, such as "out2" next to "out".
		if ( !targetFile.getPath().startsWith( absTargetDir.getPath() + File.separator ) )
			return;

		if ( targetFile.exists() && !overwriteExistingFiles )
			return;

		File targetParent = targetFile.getParentFile();
		if ( !targetParent.isDirectory() )
			targetParent.mkdirs();

		try ( InputStream in = new BufferedInputStream( zipFile.getInputStream( entry ) ) )
		{
			// For a symlink entry, the stored data is the link target as UTF-8 text. Nothing is
			// written as file content; symlinkHandler decides what to create.
			if ( entry.isUnixSymlink() )
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				IoUtils.copy( in, buf );
				String target = new String( buf.toByteArray(), StandardCharsets.UTF_8 );
				symlinkHandler.handle( target, targetFile );
			}
			else
			{
				try ( OutputStream out = new BufferedOutputStream(
					new FileOutputStream( targetFile ) ) )
				{
					IoUtils.copy( in, out );
				}
			}
			if ( applyUnixPermissions && !Util.isWindows() )
			{
				int mode = entry.getUnixMode();
				// A mode of 0 means the archive holds no unix permissions, so the file keeps its
				// default mode.
				if ( mode != 0 )
				{
					// Ensure at least read+write for the owner.
					mode |= 0_600;
					// Only the permission bits are passed on. Setuid, setgid, sticky bits and the
					// file-type bits are masked off. Example: 0_100644 becomes 0_644.
					UnixFileSystem.setMode( mode & 0_777, targetFile );
				}
			}
		}
	}
}
