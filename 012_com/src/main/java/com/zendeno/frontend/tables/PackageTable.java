/*
 * ObjectTable for package rows that only sets the name-column header to "Package".
 */
package com.zendeno.frontend.tables;

public class PackageTable extends ObjectTable
{
    public PackageTable(PackagesPanel panel, MeasureUnit sizeRenderer, MeasureUnit countRenderer)
    {
        super(panel, sizeRenderer, countRenderer);
    }

    protected String getNameHeader()
    {
        return "Package";
    }
}
