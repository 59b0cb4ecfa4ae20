/*
 * Parameters for the CUSTOM_GROUPING inspection, which the constructor fixes. Callers supply only
 * the id, a file, and a prefix and suffix string.
 */
package com.zendeno.core.messages.parameters;

import com.zendeno.core.e.report.InspectionType;

import java.io.File;

public class FileGroupingParameters extends BaseInspectionParameters
{

	private File file;
	private String prefix;
	private String suffix;

	public FileGroupingParameters(int id, File f, String prefix, String suffix)
	{
		super(id, InspectionType.CUSTOM_GROUPING);
		file = f;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	public File getFile()
	{
		return file;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getSuffix()
	{
		return suffix;
	}

}
