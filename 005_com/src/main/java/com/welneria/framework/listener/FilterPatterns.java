/*
 * Turns a comma-separated filter string into regex Patterns and reusable Matchers, then tests text
 * against them. In compilePatternsFlags, REGEX mode compiles the whole string as one pattern.
 * Other modes split on commas, quote each value, optionally turn * and ? into wildcards, add the
 * mode's prefix and suffix, and let escapeQuoted turn the quoted regions into backslash-escaped
 * text. compileRules also records which values are negated, and isAccepted applies those rules in
 * order, while matchesAny accepts on any full match. A null matcher array means no filter.
 */
package com.welneria.framework.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.welneria.framework.listener.FilterOptions.MatchMode;

public class FilterPatterns {
	
	
	 /**
	  * Returned for a null filter; its null matchers make isAccepted accept every value.
	  */
	 private static final FilterRules DEFAULT_RULES = new FilterRules(null, null, null);
	 /**
	  * Each wildcard character is kept and preceded by '.', so "*" becomes ".*" and "?" becomes
	  * ".?".
	  */
	 private static final Pattern WILDCARD_CHARS = Pattern.compile("[*?]");
	 /**
	  * Matches the literal \Q...\E regions built by compilePatternsFlags; the lazy group stops at
	  * the first \E.
	  */
	 private static final Pattern QUOTED_PATTERN = Pattern.compile("\\\\Q(.*?)\\\\E");
	 /**
	  * Regex metacharacters that escapeQuoted prefixes with a backslash inside quoted regions.
	  */
	 private static final Pattern SPECIAL_CHARS = Pattern.compile("([\\\\.\\[{(\\]})*+?^$|])");
	 
	 /**
	  * Used when callers pass null options: STARTS_WITH and case-insensitive.
	  */
	 private static final FilterOptions DEFAULT_OPTIONS = new FilterOptions();
	 
	 
   /**
    * Trims the non-empty comma parts and marks a part as negated if it starts with "-" or "!". The
    * patterns are compiled with cleanNegation, so a leading "-" is dropped from the pattern, and
    * isAccepted reads negated[i] for matchers[i]. An input of "" gives no values and null
    * matchers, so the rules are empty and accept everything.
    */
   public static FilterRules compileRules(String filterValue, FilterOptions filterOptions) {
       if (filterValue == null) {
           return DEFAULT_RULES;
       }
       String[] matchValues = filterValue.split(",");
       List<String> filterValues = new ArrayList<>();
       for (String filterV : matchValues) {
           if (!filterV.isEmpty()) {
                   filterValues.add(filterV.trim());
           }
       }
       boolean[] negated = new boolean[filterValues.size()];
       for (int i = 0; i < filterValues.size(); i++) {
           negated[i] = filterValues.get(i).startsWith("-") || filterValues.get(i).startsWith("!");
       }
       Matcher[] matchers = compileMatchersFlags(filterValue, filterOptions, true, false, true);
       FilterRules options = new FilterRules(filterValues, matchers, negated);
       return options;
   }
	 
   /**
    * Splits on commas with wildcards on, keeping a leading "-" as literal text.
    */
   public static Matcher[] compileMatchers(String filterValue, FilterOptions filterOptions) {
       return compileMatchersFlags(filterValue, filterOptions, false, false, true);
   }
	 
   /**
    * cleanNegation strips a leading "-", noSplit treats the whole string as one value, and
    * filterWildcards turns * and ? into wildcards.
    */
   public static Matcher[] compileMatchersFlags(String filterValue, FilterOptions filterOptions, boolean cleanNegation, boolean noSplit, boolean filterWildcards) {
       return toMatchers(compilePatternsFlags(filterValue, filterOptions, cleanNegation, noSplit, filterWildcards));
   }
   
   /**
    * Each Matcher starts on empty input and is later re-targeted with reset(text), so one array
    * can serve many tests.
    */
   public static Matcher[] toMatchers(Pattern[] in) {
       if (in == null) {
           return null;
       }
       Matcher[] out = new Matcher[in.length];
       for (int i = 0; i < in.length; i++) {
           out[i] = in[i].matcher("");
       }
       return out;
   }
   
   /**
    * Compiles the comma separated filter with the given options.
    *
    * @return the patterns, or null if {@code filterValue} is null or empty
    */
   public static Pattern[] compilePatterns(String filterValue, FilterOptions filterMode) {
       return compilePatternsFlags(filterValue, filterMode, false, false, true);
   }

   /**
    * @return the patterns, or null if {@code filterV} is null or empty or a pattern fails to compile
    */
   public static Pattern[] compilePatternsFlags(String filterV, FilterOptions options, boolean cleanNegation, boolean noSplit, boolean filterWildcards) {
       if (filterV == null || filterV.equals("")) {
           return null;
       }
       if (options == null) {
    	   options = DEFAULT_OPTIONS;
       }
       MatchMode matchMode = options.getMatchMode();
       int flags = buildFlags(options);
       // In REGEX mode the whole string, commas included, becomes one pattern. If it fails to
       // compile, an empty array is returned, and matchesAny then matches nothing.
       if (matchMode == MatchMode.REGEX) {
           StringBuilder patternBuilder = new StringBuilder();
           // prefix and suffix are only added where the regex is not already anchored
           if (!filterV.startsWith("^")) {
               patternBuilder.append(matchMode.getPrefix());
           }
           // For example, "ab" becomes ".*?ab.*?", so matches() acts as a search, while "^ab$" is
           // compiled unchanged.
           patternBuilder.append(filterV);
           if (!filterV.endsWith("$")) {
               patternBuilder.append(matchMode.getSuffix());
           }
           try {
               Pattern pattern = Pattern.compile(patternBuilder.toString(), flags);

               Pattern[] patterns = new Pattern[1];
               patterns[0] = pattern;
               return patterns;
           } catch (Exception e) {
               return new Pattern[0];
           }
       } else {
           String[] matchValues = null;
           // noSplit keeps commas as part of the single value.
           if (noSplit == true) {
               matchValues = new String[] { filterV };
           } else {
               matchValues = filterV.split(",");
           }
           Pattern[] matchers = new Pattern[matchValues.length];
           for (int j = 0; j < matchValues.length; j++) {
               String filterValue = matchValues[j].trim();
               // The value is trimmed first, so " -x" also loses its "-".
               if (cleanNegation && filterValue.startsWith("-")) {
                   filterValue = filterValue.substring(1);
               }

               Matcher wildcardsMatcher = WILDCARD_CHARS.matcher(filterValue);
               StringBuilder patternBuilder = new StringBuilder();
               // Tracing STARTS_WITH with "a*b": the builder produces "\Qa\E.*\Qb\E.*?", which
               // escapeQuoted turns into "a.*b.*?".
               patternBuilder.append(matchMode.getPrefix());
               patternBuilder.append("\\Q");
               // With wildcards off outside WILDCARD mode, the text stays in one quoted region, so
               // "*" only matches a literal asterisk.
               if (filterWildcards == false && matchMode != MatchMode.WILDCARD) {
                    patternBuilder.append(filterValue);
               } else {
                   while (wildcardsMatcher.find()) {
                       wildcardsMatcher.appendReplacement(patternBuilder, "\\\\E.$0\\\\Q");
                   }
                   wildcardsMatcher.appendTail(patternBuilder);
               }
               patternBuilder.append("\\E").append(matchMode.getSuffix());

               String regex = patternBuilder.toString();
               regex = escapeQuoted(regex);
               try {
                   matchers[j] = Pattern.compile(regex, flags);
               } catch (Exception e) {
                   e.printStackTrace();
                   return null;
               }
           }
           return matchers;
       }
   }
   
   /**
    * Replaces each \Q...\E region with its content and backslash-escapes SPECIAL_CHARS, so
    * "\Qa.b\E" becomes "a\.b". Text outside the regions, such as the mode prefix or ".*", is
    * copied unchanged.
    */
   private static String escapeQuoted(String source) {
       StringBuilder builder = new StringBuilder();
       // now look for quoted regions and escape them
       Matcher matcher = QUOTED_PATTERN.matcher(source);
       while (matcher.find()) {
           String matchedQuote = matcher.group(1);
           Matcher replacer = SPECIAL_CHARS.matcher(matchedQuote);
           matchedQuote = replacer.replaceAll("\\\\$1");
           // quoteReplacement stops appendReplacement from reading the inserted backslashes, or
           // any '$', as group syntax.
           matcher.appendReplacement(builder, Matcher.quoteReplacement(matchedQuote));
       }
       matcher.appendTail(builder);
       return builder.toString();
   }
   
   private static int buildFlags(FilterOptions options) {
       // DOTALL lets wildcards match across line breaks
       int flags = Pattern.DOTALL;
       // Case sensitivity is opt-in, so default options add CASE_INSENSITIVE.
       if (!options.isCaseSensitive()) {
           flags |= Pattern.CASE_INSENSITIVE;
       }
       return flags;
   }

   /**
    * Uses matches(), so the whole text must match; the mode's prefix and suffix provide the open
    * ends. Null matchers accept, null text is rejected and null entries are skipped.
    */
   public static boolean matchesAny(String text, Matcher[] matchers) {
       if (matchers == null) { // empty filter
           return true;
       }
       if (text == null) {
           return false;
       }
       for (Matcher matcher : matchers) {
           if (matcher == null) {
               continue;
           }
           // Re-targets the shared matcher instead of creating a new one for each call.
           matcher.reset(text);
           if (matcher.matches()) {
               return true;
           }
       }
       return false;
   }
   
	/**
	 * Returns true if value is accepted, false if {@code value} doesn't match any rules or is excluded.
	 */
	public static boolean isAccepted(String value, FilterRules filterRules) {
       // Checked before the null-value test, so with no filter even null is accepted.
       if (filterRules == null || filterRules.getMatchers() == null) {
           return true;
       }
	    if(value == null) return false;
		Matcher[] filterMatchers = filterRules.getMatchers();
		boolean[] negated = filterRules.getNegated();

	    // Rules are applied in order, and a later matching rule overrides earlier ones.
	    boolean allow = false;
		for(int i = 0; i < filterMatchers.length; ++i) {
			Matcher matcher = filterMatchers[i]; 
	       if (matcher == null) {
	           continue;
	       }
	       matcher.reset(value);

			boolean match = matcher.matches();

			// For "foo*,-foobar", "foobar" is allowed by rule 0 and then excluded by rule 1,
			// giving false. "fooz" matches only rule 0, giving true.
			if (negated[i]) {
				if (match) {
					allow = false;
				} else if (i == 0) {
				    // a leading exclusion accepts everything it does not exclude
					allow = true;
				}
			} else if (match) {
				allow = true;
			}
		}
		return allow;
	}
	
	
	
	/**
	 * Holds the compileRules output. The getters return the stored list and arrays themselves, and
	 * isEmpty looks only at values.
	 */
	public static class FilterRules {
     private final List<String> values;
     private final Matcher[] matchers;
     private final boolean[] negated;
     public FilterRules(List<String> values, Matcher[] matchers, boolean[] negated) {
         this.values = values;
         this.matchers = matchers;
         this.negated = negated;
     }
     public List<String> getValues() {
         return values;
     }
     public Matcher[] getMatchers() {
         return matchers;
     }
     public boolean[] getNegated() {
         return negated;
     }
     public boolean isEmpty() {
         return values == null || values.size() == 0;
     }
	}
}
