package com.welneria.framework.util;

import com.welneria.framework.util.MatchOptions.MatchType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WildcardMatcher {
	/**
	 * Returned for null filter text. Its null matchers make passesFilter let everything through.
	 */
	private static final Filter EMPTY = new Filter(null, null, null);
	/**
	 * Only "*" and "?" are wildcards. Each becomes a regex "." plus the wildcard char, i.e. ".*"
	 * or ".?".
	 */
	private static final Pattern WILDCARD_PATTERN = Pattern.compile("\\*|\\?");
	/**
	 * Reluctant match, so each \Q...\E section is handled on its own.
	 */
	private static final Pattern QUOTE_PATTERN = Pattern.compile("\\\\Q(.*?)\\\\E");
	private static final Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("([\\\\\\.\\[\\{\\(\\]\\}\\)\\*\\+\\?\\^\\$\\|])");
	/**
	 * Default match options used when null is passed in as an argument.
	 */
	private static final MatchOptions DEFAULT_OPTIONS = new MatchOptions();

	/**
	 * Parses a filter.
	 * 
	 * @param s Filter text.
	 * @return Filter object.
	 */
	public static Filter parse(String s, MatchOptions opts) {
		// A null filter gives EMPTY, which passes every string.
		if (s == null) {
			return EMPTY;
		}
		List<String> includes = new ArrayList<>();
		for (String inc : s.split(",")) {
			// Empty entries from ",," are dropped before trimming, so a whitespace-only entry
			// still becomes "".
			if (!inc.isEmpty()) {
				includes.add(inc.trim());
			}
		}
		boolean[] negate = new boolean[includes.size()];
		for (int i = 0; i < includes.size(); i++) {
			// Entries starting with "-" or "!" are marked as exclusions.
			negate[i] = includes.get(i).startsWith("-") || includes.get(i).startsWith("!");
		}
		// Matchers are built from the raw text split on commas, so their positions line up with
		// negate only when no entry was empty.
		Matcher[] matchers = buildMatchers(s, opts, true, false, true);
		return new Filter(includes, matchers, negate);
	}

	/**
	 * Create matchers from a comma delimited list of strings which may represent wildcards or regular
	 * expressions. Each entry represents a pattern.
	 */
	public static Matcher[] createMatchers(String patterns, MatchOptions opts) {
		return buildMatchers(patterns, opts, false, false, true);
	}

	/**
	 * @param s A comma delimited list of wildcards or regular expressions
	 * @param options match options, null to use the default {@link #DEFAULT_OPTIONS}
	 * @param checkExclude true if the strings passed in may be prefixed with an exclude character
	 * @param singlePattern true to treat the input as a single pattern. Otherwise the input is split on commas.
	 * @param expandWildcards true to expand * and ? as wildcards for every match type
	 * @return array of matchers read to use by first resetting them
	 */
	public static Matcher[] buildMatchers(String s, MatchOptions options, boolean checkExclude, boolean singlePattern, boolean expandWildcards) {
		// Null or empty input gives null, which matchesAny treats as matching everything.
		if (s == null || s.equals("")) {
			return null;
		}
		if (options == null) {
			options = DEFAULT_OPTIONS;
		}
		MatchType type = options.getMatchType();
		Matcher[] ret;
		int flags = buildFlags(options);
		if (type == MatchType.REGEX) {
			StringBuilder regex = new StringBuilder();
			// Anchors already in the pattern suppress the match type's own prefix or suffix.
			if (!s.startsWith("^")) {
				regex.append(type.getPrefix());
			}
			regex.append(s);
			if (!s.endsWith("$")) {
				regex.append(type.getSuffix());
			}
			try {
				// Regex mode always yields one matcher for the whole string, with no comma
				// splitting.
				return new Matcher[] { Pattern.compile(regex.toString(), flags).matcher("") };
			} catch (Exception e) {
			}
			// An invalid regex gives an empty array, which matches nothing. Compare null, which
			// matches everything.
			return new Matcher[0];
		}
		String[] patterns = singlePattern ? new String[] { s } : s.split(",");

		ret = new Matcher[patterns.length];
		for (int i = 0; i < patterns.length; i++) {
			String pattern = patterns[i].trim();
			// Only "-" is stripped here. A "!" prefix stays part of the pattern.
			if (checkExclude && pattern.startsWith("-")) {
				pattern = pattern.substring(1);
			}

			Matcher m = WILDCARD_PATTERN.matcher(pattern);
			StringBuffer ret2 = new StringBuffer();
			ret2.append(type.getPrefix());
			/*
			 * Quote the pattern literally, placing each * or ? wildcard outside the quotes as a regex
			 * wildcard.
			 */
			ret2.append("\\Q");
			if (expandWildcards || type == MatchType.WILDCARD) {
				while (m.find()) {
					// Closes the literal quote, emits "." plus the wildcard, then reopens the
					// quote. "a*b" becomes \Qa\E.*\Qb\E.
					m.appendReplacement(ret2, "\\\\E.$0\\\\Q");
				}
				m.appendTail(ret2);
			} else {
				ret2.append(pattern);
			}
			ret2.append("\\E");
			ret2.append(type.getSuffix());

			// The \Q...\E sections are replaced by escaped text, so the pattern compiles without
			// relying on quote markers.
			String compiledString = escapeSpecialRegexChars(ret2.toString());
			// Compile the matcher for each input string
			try {
				ret[i] = Pattern.compile(compiledString, flags).matcher("");
			} catch (Exception e) {
				e.printStackTrace();
				// One bad entry discards all matchers and returns null, which matches everything.
				return null;
			}
		}
		return ret;
	}

	/**
	 * Replaces each \Q...\E quoted section with its content, escaping regular expression special characters in it.
	 */
	private static String escapeSpecialRegexChars(String wildcardReplaced) {
		StringBuffer ret2 = new StringBuffer();

		Matcher quotedExpressionMatcher = QUOTE_PATTERN.matcher(wildcardReplaced);
		while (quotedExpressionMatcher.find()) {
			String quoted = quotedExpressionMatcher.group(1);
			Matcher escapeMatcher = SPECIAL_CHARS_PATTERN.matcher(quoted);
			// Each special char is prefixed with a backslash. quoteReplacement keeps those
			// backslashes literal in appendReplacement.
			String quotedEsc = escapeMatcher.replaceAll("\\\\$1");
			quotedExpressionMatcher.appendReplacement(ret2, Matcher.quoteReplacement(quotedEsc));
		}
		quotedExpressionMatcher.appendTail(ret2);
		return ret2.toString();
	}

	private static int buildFlags(MatchOptions options) {
		int ret = 0;
		if (!options.isNegated()) {
			ret |= Pattern.CASE_INSENSITIVE;
		}
		return ret;
	}

	/**
	 * Checks if any matchers match the string. If there are no matchers in the array, it is considered a match.
	 * 
	 * @param s String to check.
	 * @param matchers Array of matchers to apply to check the string. A null array is considered a match.
	 * @return True if the string passed the check.
	 */
	public static boolean matchesAny(final String s, final Matcher[] matchers) {
		// A null matcher array passes everything. A null string fails otherwise.
		if (matchers == null) {
			return true;
		}
		if (s == null) {
			return false;
		}
		for (Matcher matcher : matchers) {
			if (matcher == null) {
				continue;
			}
			// Matchers are shared and reset per call, so concurrent use of the same array would
			// interfere.
			matcher.reset(s);
			if (matcher.matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a filter allows a particular string.
	 * 
	 * @param s The string to check.
	 * @param filter The filter to apply.
	 * @return True if the string was allowed by the filter.
	 */
	public static boolean passesFilter(final String s, final Filter filter) {
		if (filter == null || filter.getMatchers() == null) {
			return true;
		}
		if (s == null) {
			return false;
		}
		boolean ret = false;
		Matcher[] matchers = filter.getMatchers();
		boolean[] negate = filter.isNegated();
		// Entries are applied in order and later ones win. An include sets true on a match. An
		// exclude sets false on a match.
		for (int i = 0; i < matchers.length; i++) {
			Matcher matcher = matchers[i];
			if (matcher == null) {
				continue;
			}
			matcher.reset(s);
			boolean m = matcher.matches();
			if (negate[i]) {
				if (m) {
					ret = false;
				} else if (i == 0) {
					ret = true;
				}
			} else {
				if (m) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Filter predicate for strings. Similar to an implementation of java.util.function.Predicate, only applies to strings.
	 */
	public static class Filter {
		private final List<String> includes;
		private final Matcher[] matchers;
		private final boolean[] negated;

		public Filter(List<String> includes, Matcher[] matchers, boolean[] negated) {
			this.includes = includes;
			this.matchers = matchers;
			this.negated = negated;
		}

		public List<String> getIncludes() {
			return includes;
		}

		public Matcher[] getMatchers() {
			return matchers;
		}

		public boolean[] isNegated() {
			return negated;
		}

		public boolean isEmpty() {
			return includes == null || includes.size() == 0;
		}
	}
}
