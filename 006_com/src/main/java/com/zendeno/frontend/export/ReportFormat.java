/*
 * Base class for export formats, built on extension-based file filters. The first extension
 * doubles as the format name, and getFormatId returns the subclass's getExtension.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.ExtensionFileFilter;
import com.zendeno.settings.ExportFormatClass;

import java.util.HashMap;
import java.util.Map;

public abstract class ReportFormat extends ExtensionFileFilter {

    /**
     * getTranslations hands out this live map, so callers fill it. translate returns defaultValue
     * when a key is missing or maps to null.
     */
    private Map translations = new HashMap();

    protected ReportFormat(String[] strings, String s) {
        super(strings, s);
    }

    protected ReportFormat(String string, String s) {
        super(new String[] {string}, s);
    }
    
    public String getName() {
        return getExtensions()[0];
    }

    public Map getTranslations() {
        return translations;
    }

    public String translate(String key, String defaultValue) {
        String s = (String)translations.get(key);
        if (s != null) return s; else return defaultValue;
    }

    public String getFormatId() {
        return getExtension();
    }

    public abstract String getExtension();

    public abstract ExportFormatClass getFormatClass();

}
