/*
 * Defines three export format classes, each pairing a string key, returned by getKey for
 * NamedEnum, with a flag saying whether the format is structured; getValues returns every
 * constant.
 */
package com.zendeno.settings;

import com.welneria.framework.listener.NamedEnum;

public enum ExportFormatClass implements NamedEnum<ExportFormatClass>
{
    FORMAT_CLASS_HTML("1", false),
    FORMAT_CLASS_CSV("2", true),
    FORMAT_CLASS_XML("3", true),
    ;

    private String key;
    private boolean structured;

    ExportFormatClass(String key, boolean structured) {
        this.key = key;
        this.structured = structured;
    }

    public boolean isStructured() {
        return structured;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ExportFormatClass[] getValues() {
        return values();
    }
}
