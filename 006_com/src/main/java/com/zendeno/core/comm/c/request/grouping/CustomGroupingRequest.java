/*
 * Grouping request whose inspection type is always CUSTOM_GROUPING. It carries a file, a name and
 * a label, which are stored as given and only returned by the getters.
 */
package com.zendeno.core.comm.c.request.grouping;

import com.zendeno.core.analysis2.InspectionType;

import java.io.File;

public class CustomGroupingRequest extends GroupingRequest
{
    private File file;
    private String name;
    private String label;

    public CustomGroupingRequest(int messageId, File file, String name, String label)
    {
        super(messageId, InspectionType.CUSTOM_GROUPING);
        this.file = file;
        this.name = name;
        this.label = label;
    }

    public File getFile()
    {
        return file;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }
}
