/*
 * Chooses source path entries with the inherited jar class path chooser. A file picked inside a
 * .jar or .zip archive is reduced to the archive file itself.
 */
package com.zendeno.frontend.session;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;

public class SourcePathDialog extends JarClassPathChooser
{
	public SourcePathDialog(JDialog owner)
	{
		super(owner);
	}

	public SourcePathDialog(JDialog owner, List<String> value)
	{
		super(owner, value);
	}

	@Override
	protected String getPathLabel()
	{
		return "source path";
	}

	@Override
	protected File getArchiveFile(File selectedFile)
	{
		File file = super.getArchiveFile(selectedFile);
		String canonicalPath = file.getPath();
		// Lowercasing is used only for the search, so matching ignores case while the returned
		// path keeps its original case.
		String lower = canonicalPath.toLowerCase();
		int jarSeparator = lower.indexOf(".jar!");
		if (jarSeparator < 0)
		{
			jarSeparator = lower.indexOf(".zip!");
		}
		if (jarSeparator > 0)
		{
			// Adding 4 keeps the extension, so "/lib/src.jar!/a/B.java" becomes "/lib/src.jar".
			file = new File(canonicalPath.substring(0, jarSeparator + 4));
		}
		return file;
	}

}
