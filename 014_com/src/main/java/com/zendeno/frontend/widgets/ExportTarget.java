/*
 * Immutable pairing of the output file and the format chosen for one export, passed from file
 * selection into writeExport.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.export.ExportFormat;

import java.io.File;

public class ExportTarget
{
	private File file;
	private ExportFormat format;

	public ExportTarget(File file, ExportFormat format)
	{
		this.file = file;
		this.format = format;
	}

	public File getFile()
	{
		return file;
	}

	public ExportFormat getFormat()
	{
		return format;
	}

	@Override
	public String toString()
	{
		return "file: " + file.getPath() + ", format: " + format.toString();
	}
}
