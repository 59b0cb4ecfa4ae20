/*
 * Enumerates export format classes, each with a numeric string code used as its Labeled key and a
 * flag for multi-file output.
 */
package com.zendeno.settings;

import com.welneria.framework.platform.Labeled;

public enum ExportFormatClass implements Labeled
{
    /**
     * Only HTML is single-file; CSV and XML set multiFile.
     */
    FORMAT_CLASS_HTML("1", false),
    FORMAT_CLASS_CSV("2", true),
    FORMAT_CLASS_XML("3", true);

    private String code;
    private boolean multiFile;

    private ExportFormatClass(String code, boolean multiFile)
    {
        this.code = code;
        this.multiFile = multiFile;
    }

    public boolean isMultiFile()
    {
        return multiFile;
    }

    @Override
    public String getKey()
    {
        return code;
    }

    public ExportFormatClass[] getAllFormats()
    {
        return values();
    }

    @Override
    public Enum[] getAllValues()
    {
        return getAllFormats();
    }
}
