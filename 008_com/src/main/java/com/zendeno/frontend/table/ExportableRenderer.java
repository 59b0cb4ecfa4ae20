/*
 * Lets a column renderer supply its own export header and values.
 */
package com.zendeno.frontend.table;

import java.util.List;

public interface ExportableRenderer
{
    void addHeader( List<String> headers, String value );

    void addValue( List<String> values, Object value );
}
