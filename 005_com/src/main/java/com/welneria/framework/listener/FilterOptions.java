/*
 * Holds the settings for one text filter: a match mode plus exclude and case-sensitive flags, with
 * setters that return this so calls can be chained. writeTo and readFrom store and restore the
 * three fields in an XML element through XmlSettings, using the same keys and defaults in both
 * directions. Two nested enums supply localized display names and XML keys. MatchMode also carries
 * the regex and wildcard prefix and suffix strings that FilterPatterns wraps around each filter
 * value.
 */
package com.welneria.framework.listener;

import java.util.EnumSet;

import org.jdom2.Element;

public class FilterOptions {
	
	/**
	 * Defaults for a new instance; writeTo compares against them and readFrom falls back to them,
	 * so changing one changes both.
	 */
	private static final MatchMode DEFAULT_MODE = MatchMode.STARTS_WITH;
	private static final boolean DEFAULT_EXCLUDE = false;
	private static final boolean DEFAULT_CASE_SENSITIVE = false;

	private static final String MATCH_MODE_KEY = "matchMode";
	private static final String EXCLUDE_KEY = "exclude";
	private static final String CASE_SENSITIVE_KEY = "caseSensitive";

	/**
	 * A new instance starts as STARTS_WITH, not excluded and case-insensitive.
	 */
	public FilterOptions(){}
	
	private MatchMode matchMode = DEFAULT_MODE;
	private boolean exclude = DEFAULT_EXCLUDE;
	private boolean caseSensitive = DEFAULT_CASE_SENSITIVE;

	
	/**
	 * Keep the mode non-null, because hashCode calls matchMode.hashCode().
	 */
	public FilterOptions setMatchMode(MatchMode matchMode) {
		this.matchMode = matchMode;
		return this;
	}
	public MatchMode getMatchMode() {
		return matchMode;
	}
	
	public boolean isExclude() {
		return exclude;
	}
	public FilterOptions setExclude(boolean exclude){
		this.exclude = exclude;
		return this;
	}
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	public FilterOptions setCaseSensitive(boolean caseSensitive){
		this.caseSensitive = caseSensitive;
		return this;
	}
	
   
	@Override
	public boolean equals(Object obj) {
		if(this == obj){
			return true;
		}
		if((obj == null) || (getClass() != obj.getClass())){
			return false;
		}

		FilterOptions o = (FilterOptions) obj;

		if(exclude != o.exclude){
			return false;
		}
		if(caseSensitive != o.caseSensitive){
			return false;
		}
		if(matchMode != o.matchMode){
			return false;
		}

		return true;
	}
   
 	@Override
	public int hashCode(){
 		int result = matchMode.hashCode();
 		result = 31 * result + (exclude ? 1 : 0);
		result = 31 * result + (caseSensitive ? 1 : 0);
		
		return result;
	}

	/**
	 * Each field is passed with its key and its default. readFrom must use the same keys and
	 * defaults for the values to round-trip.
	 */
	public void writeTo(Element element) {
		XmlSettings.writeEnumIfChanged(element, MATCH_MODE_KEY, matchMode, DEFAULT_MODE);
		XmlSettings.writeBooleanIfChanged(element, EXCLUDE_KEY, exclude, DEFAULT_EXCLUDE);
		XmlSettings.writeBooleanIfChanged(element, CASE_SENSITIVE_KEY, caseSensitive, DEFAULT_CASE_SENSITIVE);
	}

	/**
	 * Overwrites all three fields, so state set earlier with the setters is replaced.
	 */
	public void readFrom(Element element) {
		matchMode = XmlSettings.readEnum(element, MATCH_MODE_KEY, DEFAULT_MODE);
		exclude = XmlSettings.readBoolean(element, EXCLUDE_KEY, DEFAULT_EXCLUDE);
		caseSensitive = XmlSettings.readBoolean(element, CASE_SENSITIVE_KEY, DEFAULT_CASE_SENSITIVE);
	}
 	
	/**
	 * Boolean filter flags with a localized label and a stable XML key. The labels are looked up
	 * in Messages when the enum class is first initialised.
	 */
	public enum FilterOption implements XmlKeyed {
    	EXCLUDE(com.welneria.framework.localization.Messages.getString("text.filter.boolean.option.exclude"), "exclude"),
        CASE_SENSITIVE(com.welneria.framework.localization.Messages.getString("text.filter.boolean.option.case.sensitive"), "casesensitive");
    	
    	private final String displayName;
    	private final String xmlKey;
    	
    	private FilterOption(String displayName, String xmlKey) {
    		this.displayName = displayName;
    		this.xmlKey = xmlKey;
    	}

		@Override
		public String getXmlKey() {
			return xmlKey;
		}
    	
    	@Override
	    	public String toString() {
	    	    return displayName;
	    	}
    	
    	/**
    	 * Needs an exact, case-sensitive match on the XML key, such as "casesensitive". Null or an
    	 * unknown key gives null.
    	 */
    	public static FilterOptions.FilterOption fromKey(String key) {
    	    if (key == null) {
    	        return null;
    	    }
    	    for (FilterOption option : values()) {
    	        if (option.getXmlKey().equals(key)) {
    	            return option;
    	        }
    	    }
    	    return null;
    	}
    	
		private static final EnumSet<FilterOption> EXCLUDE_ONLY = EnumSet.of(EXCLUDE);
    	
    	/**
    	 * Every option except EXCLUDE, in declaration order; the array is sized values().length
    	 * minus one. Static fields initialise in textual order, so this line must stay below
    	 * EXCLUDE_ONLY.
    	 */
    	public static final FilterOption[] NON_EXCLUDE_OPTIONS = EnumSet.complementOf(EXCLUDE_ONLY).toArray(new FilterOption[values().length - EXCLUDE_ONLY.size()]);
    }
	
	
    /**
     * The constructor arguments are, in order: display name, action label, getKey name, XML key,
     * regex prefix, regex suffix, wildcard prefix and wildcard suffix. FilterPatterns wraps the
     * regex prefix and suffix around each quoted value and then uses matches(). For example,
     * CONTAINS "ab" becomes ".*?ab.*?". EQUALS and WILDCARD add nothing, so the whole text must
     * match the value.
     */
    public enum MatchMode implements NamedEnum, XmlKeyed {
        STARTS_WITH(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.starts.with"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.starts.with.action"), "startsWith", "startswith", "", ".*?", "", "*"),
        ENDS_WITH(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.ends.with"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.ends.with.action"), "endWidth", "endswith", ".*?", "", "*", ""),
        CONTAINS(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.contains"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.contains.action"), "contains", "contains", ".*?", ".*?", "*", "*"),
        EQUALS(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.equals"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.equals.action"), "equals", "equals", "", "", "", ""),
        WILDCARD(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.wildcard"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.wildcard.action"), "wildcard", "wildcard", "", "", "", ""),
        REGEX(com.welneria.framework.localization.Messages.getString("text.filter.match.mode.regex"), com.welneria.framework.localization.Messages.getString("text.filter.match.mode.regex.action"), "regex", "regex", ".*?", ".*?", "", "");

        private final String displayName;
        private final String actionLabel;
        private final String keyName;
        private final String key;
        
        private final String prefix;
        private final String suffix;
        /**
         * The wildcard-syntax forms of the same open ends; for example, STARTS_WITH appends "*".
         */
        private final String wildcardPrefix;
        private final String wildcardSuffix;

        private MatchMode(String displayName, String actionLabel, String keyName, String key, String prefix, String suffix, String wildcardPrefix, String wildcardSuffix) {
            this.displayName = displayName;
            this.actionLabel = actionLabel;
            this.keyName = keyName;
            this.key = key;
            this.prefix = prefix;
            this.suffix = suffix;
            this.wildcardPrefix = wildcardPrefix;
            this.wildcardSuffix = wildcardSuffix;
        }

        @Override
		public String getXmlKey() {
        	return key;
        }
        
    	public String getPrefix() {
    		return prefix;
    	}
    	
    	public String getSuffix() {
    		return suffix;
    	}
    	
    	public String getWildcardPrefix() {
    		return wildcardPrefix;
    	}
    	
    	public String getWildcardSuffix() {
    		return wildcardSuffix;
    	}
    	
        public String getActionLabel() {
            return actionLabel;
        }

        @Override
        public String toString() {
            return displayName;
        }

        /**
         * Looks up by XML key (for example "startswith"), not by getKey. Null gives CONTAINS. If
         * regexAndWildcardDisabled is set, "regex" and "wildcard" return null, the same as an
         * unknown key.
         */
        public static MatchMode fromName(String xmlKey, boolean regexAndWildcardDisabled) {
            if (xmlKey == null) {
                return CONTAINS;
            }
            for (MatchMode mode : values()) {
                if (mode.getXmlKey().equals(xmlKey)) {
                    if (!regexAndWildcardDisabled || !REGEX_OR_WILDCARD.contains(mode)) {
                        return mode;
                    }
                }
            }
            return null;
        }
        
		@Override
		public String getKey() {
			return keyName;
		}
		
		
		@Override
		public Enum[] getValues() {
			return all();
		}
		 public MatchMode[] all() {
			 return values();
		 }


		    public static final EnumSet<MatchMode> REGEX_OR_WILDCARD = EnumSet.of(REGEX, WILDCARD);

		    /**
		     * Holds STARTS_WITH, ENDS_WITH, CONTAINS and EQUALS, an array of 6 - 2 = 4. It must
		     * stay below REGEX_OR_WILDCARD because static fields initialise in order.
		     */
		    public static final MatchMode[] NON_REGEX_OR_WILDCARD = EnumSet.complementOf(REGEX_OR_WILDCARD).toArray(new MatchMode[FilterOptions.MatchMode.values().length - REGEX_OR_WILDCARD.size()]);
    }	

}
