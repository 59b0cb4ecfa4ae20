/*
 * Lists the three kinds of filter rule and what configuration and display code need for each one:
 * a label, an XML value, two icon names, HTML help text and the matching core ProfileType. The XML
 * value differs from the label, so PROFILED is stored as "inclusive" and COMPACT as "exclusive".
 */
package com.zendeno.config.filter;

import com.welneria.framework.util.XmlEnum;
import com.zendeno.core.filter.ProfileType;

public enum FilterType implements XmlEnum {

    PROFILED("Profiled", "inclusive", "filter_profiled_16.png", "filter_profiled_table_16.png", ProfileType.PROFILED, "<html>All methods of <b>profiled</b> packages are shown in the call tree. " +
            "Start the filter list with this type to profile selected packages only."),
    COMPACT("Compact", "exclusive", "filter_compact_16.png", "filter_compact_table_16.png", ProfileType.COMPACT, "<html>The first call from a profiled class into a <b>compact</b> class is shown in the call tree, " +
            "but further calls into compact classes are not measured separately."),
    IGNORED("Ignored", "ignored", "filter_ignored_16.png", "filter_ignored_table_16.png", ProfileType.IGNORED, "<html><b>Ignored</b> packages or classes are not profiled at all.");

    private String label;
    private String xmlValue;
    private String icon;
    private String tableIcon;
    /**
     * Links each configuration type to the core profile type used when names are classified.
     */
    private final ProfileType profileType;
    private String help;

    FilterType(String label, String xmlValue, String icon, String tableIcon, ProfileType profileType, String help) {
        this.label = label;
        this.xmlValue = xmlValue;
        this.icon = icon;
        this.tableIcon = tableIcon;
        this.profileType = profileType;
        this.help = help;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getTableIcon() {
        return tableIcon;
    }

    public String getHelp() {
        return this.help;
    }

    public String toString() {
        return this.label;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * Delegates to the profile type, so it gives the same symbol FilterGroup puts in front of
     * non-compact patterns.
     */
    public char getSymbol() {
        return profileType.getSymbol();
    }

    public FilterType[] getAll() {
        return values();
    }

    public ProfileType getProfileType() {
        return profileType;
    }

    public String getAddText() {
        // Builds the text from the label; COMPACT, for example, gives "Add compact package or
        // class".
        return "Add " + toString().toLowerCase() + " package or class";
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
