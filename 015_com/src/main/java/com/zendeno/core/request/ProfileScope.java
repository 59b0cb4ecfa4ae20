/*
 * Lists the granularities a profile can be grouped by, each with a numeric id, a padded display
 * label, an XML name and an alias. Lookups by XML name or label turn stored text back into a
 * constant, and a fixed subset is offered through getSelectableScopes.
 */
package com.zendeno.core.request;

import com.welneria.framework.enums.XmlNameProvider;

public enum ProfileScope implements XmlNameProvider {
    /**
     * The id is what ScopedRequest writes on the wire, so existing ids have to stay stable.
     */
    METHOD(0, "Methods ", "method", "method"),
    CLASS(1, "Classes ", "class", "class"),
    PACKAGE(2, "Packages ", "package", "package"),
    J2EE_COMPONENTS(3, "Java EE Components ", "component", "JEE component");
    
    public static ProfileScope[] getSelectableScopes() {
        // Returns the shared array itself, so a caller writing into it changes it for every other
        // caller; METHOD is not part of it.
        return selectableScopes;
    }
    
    /**
     * Null gives METHOD and an unknown name gives null.
     */
    public static ProfileScope forXmlName(String s) {
        if (s == null) {
            return METHOD;
        } else {
            ProfileScope[] pss = values();
            int i = 0;
            ProfileScope ps;
            for(int count = pss.length; i < count; ++i) {
                ps = pss[i];
                if (ps.getXmlName().equals(s)) {
                    return ps;
                }
            }
            return null;
        }
    }
    
    /**
     * Unlike HotSpotMode.forLabel this comparison is case-sensitive: "Classes" returns CLASS but
     * "classes" returns null.
     */
    public static ProfileScope forLabel(String s) {
        if (s == null) {
            return METHOD;
        } else {
            ProfileScope[] pss = values();
            int i = 0;
            ProfileScope ps;
            for(int count = pss.length; i < count; ++i) {
                ps = pss[i];
                if (ps.getLabel().trim().equals(s)) {
                    return ps;
                }
            }
            return null;
        }
    }
    
    private ProfileScope(int id, String label, String xmlName, String alias) {
        this.id = id;
        this.label = label;
        this.xmlName = xmlName;
        this.alias = alias;
    }
    
    public int getId() {
        return this.id;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    @Override
    public String getXmlName() {
        return this.xmlName;
    }
    
    public String getAlias() {
        return this.alias;
    }
    
    public String toString() {
        return this.label;
    }
    
    private static final ProfileScope[] selectableScopes;
    private int id;
    private String label;
    private String xmlName;
    private String alias;
    
    static {
        selectableScopes = new ProfileScope[]{CLASS, PACKAGE, J2EE_COMPONENTS};
    }
}
