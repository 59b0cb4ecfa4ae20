/*
 * Holds search settings: a match type, a case flag and a negation flag, with setters that return
 * the instance so calls can chain. Equality and hashing use all three fields. MatchType gives each
 * kind of match a label, a unique key, and regex and wildcard prefix and suffix strings that wrap
 * a pattern. Option gives keyed labels for exclude and case-sensitive. Both enums map a key back
 * to a constant through fromKey.
 */
package com.welneria.framework.util;

import com.welneria.framework.selection.Keyed;
import java.util.EnumSet;

public class MatchOptions {
	/**
	 * Defaults to STARTS_WITH, so a new instance matches by prefix until set otherwise.
	 */
	private MatchType matchType = MatchType.STARTS_WITH;
	private boolean ignoreCase;
	private boolean negated;

	/**
	 * Returning this lets calls chain, e.g. new
	 * MatchOptions().setIgnoreCase(true).setNegated(true).
	 */
	public MatchOptions setMatchType(MatchType matchType) {
		this.matchType = matchType;
		return this;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public MatchOptions setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
		return this;
	}

	public boolean isNegated() {
		return negated;
	}

	public MatchOptions setNegated(boolean negated) {
		this.negated = negated;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing getClass means a subclass instance is never equal to a plain MatchOptions.
		if (o == null || getClass() != o.getClass())
			return false;

		MatchOptions that = (MatchOptions) o;

		if (ignoreCase != that.ignoreCase)
			return false;
		if (negated != that.negated)
			return false;
		if (matchType != that.matchType)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal instances get equal hash codes.
		int result = matchType.hashCode();
		result = 31 * result + (ignoreCase ? 1 : 0);
		result = 31 * result + (negated ? 1 : 0);
		return result;
	}

	/**
	 * Match types used for searches. Each match type has a regular expression prefix and suffix and a
	 * wildcard prefix and suffix.
	 */
	public static enum MatchType implements Keyed {
		/**
		 * For example, STARTS_WITH turns "abc" into the regex "abc.*?" or the wildcard "abc*",
		 * while ENDS_WITH puts the affix in front.
		 */
		STARTS_WITH("Starts With", "startswith", "", ".*?", "", "*"),
		ENDS_WITH("Ends With", "endswith", ".*?", "", "*", ""),
		CONTAINS("Contains", "contains", ".*?", ".*?", "*", "*"),
		EQUALS("Equals", "equals", "", "", "", ""),
		/**
		 * EQUALS and WILDCARD add no affixes. REGEX wraps both sides with ".*?" but has no
		 * wildcard affixes.
		 */
		WILDCARD("Wildcards", "wildcard", "", "", "", ""),
		REGEX("Regular Expression", "regex", ".*?", ".*?", "", "");

		public static final EnumSet<MatchType> REGEX_OR_WILDCARD = EnumSet.of(REGEX, WILDCARD);
		/**
		 * Of the six types, removing REGEX and WILDCARD leaves an array of four: STARTS_WITH,
		 * ENDS_WITH, CONTAINS, EQUALS, in declaration order.
		 */
		public static final MatchType[] SEARCHABLE = EnumSet.complementOf(REGEX_OR_WILDCARD).toArray(new MatchType[values().length - REGEX_OR_WILDCARD.size()]);

		private final String label;
		private final String key;
		private final String prefix;
		private final String suffix;
		private final String wildcardPrefix;
		private final String wildcardSuffix;

		MatchType(String label, String key, String prefix, String suffix, String wildcardPrefix, String wildcardSuffix) {
			this.label = label;
			this.key = key;
			this.prefix = prefix;
			this.suffix = suffix;
			this.wildcardPrefix = wildcardPrefix;
			this.wildcardSuffix = wildcardSuffix;
		}

		/**
		 * @return The key, unique among all match types.
		 */
		@Override
		public String getKey() {
			return key;
		}

		/**
		 * @return Prefix.
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * @return Suffix.
		 */
		public String getSuffix() {
			return suffix;
		}

		/**
		 * @return Prefix for wildcards.
		 */
		public String getWildcardPrefix() {
			return wildcardPrefix;
		}

		/**
		 * @return Suffix for wildcards.
		 */
		public String getWildcardSuffix() {
			return wildcardSuffix;
		}

		@Override
		public String toString() {
			return label;
		}

		/**
		 * Returns the match type with a particular unique key.
		 */
		public static MatchType fromKey(String key, boolean excludeRegexOrWild) {
			// A null key gives CONTAINS, while an unknown key falls through to null.
			if (key == null) {
				return CONTAINS;
			}
			for (MatchType type : values()) {
				if (type.getKey().equals(key)) {
					// A REGEX or WILDCARD key gives null when excluded, the same result as an
					// unknown key.
					if (excludeRegexOrWild && REGEX_OR_WILDCARD.contains(type)) {
						return null;
					}
					return type;
				}
			}
			return null;
		}
	}

	public static enum Option implements Keyed {
		EXCLUDE("Exclude", "exclude"), CASE_SENSITIVE("Case sensitive", "casesensitive");
		private static final EnumSet<Option> EXCLUDED = EnumSet.of(EXCLUDE);
		/**
		 * Removing EXCLUDE from the two options leaves a one-element array holding CASE_SENSITIVE.
		 */
		public static final Option[] INCLUDED = EnumSet.complementOf(EXCLUDED).toArray(new Option[values().length - EXCLUDED.size()]);

		private final String label;
		private final String key;

		Option(String label, String key) {
			this.label = label;
			this.key = key;
		}

		/**
		 * @return Key label.
		 */
		@Override
		public String getKey() {
			return key;
		}

		/**
		 * @return Printable label.
		 */
		@Override
		public String toString() {
			return label;
		}

		/**
		 * Returns the option with a particular unique key.
		 */
		public static Option fromKey(String key) {
			// Unlike MatchType.fromKey, a null key gives null here rather than a default.
			if (key == null) {
				return null;
			}
			for (Option prop : values()) {
				if (prop.getKey().equals(key)) {
					return prop;
				}
			}
			return null;
		}
	}
}
