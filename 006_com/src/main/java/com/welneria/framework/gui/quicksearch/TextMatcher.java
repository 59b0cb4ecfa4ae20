package com.welneria.framework.gui.quicksearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches texts against a SearchContext: first as a plain search (SearchMatcher, with '*'
 * wildcards), then, with CamelHumps on, hump by hump, so that "CH" or "CaHu" match "CamelHump".
 * The matched range is kept in a HighlightState for highlighting.
 */
public class TextMatcher
{
  private TextMatcher() {}

  /**
   * A matched range of a text; start and end are -1 while nothing is matched, end is exclusive.
   */
  public static class HighlightState extends MatchRange
  {
    public HighlightState()
    {
      clear();
    }

    void set(int start, int end)
    {
      this.start = start;
      this.end = end;
    }

    void clear()
    {
      set(-1, -1);
    }

    public boolean isMatched()
    {
      return isValid();
    }

    public int start()
    {
      return start;
    }

    public int matchEnd()
    {
      return end;
    }

    public int getLength()
    {
      return isValid() ? end - start : 0;
    }
  }

  public static boolean matches(String text, SearchContext context)
  {
    return match(text, context, new HighlightState());
  }

  /**
   * With delimiters, the match must end before the first delimiter that the text contains.
   */
  public static boolean matches(String text, char[] delimiters, SearchContext context)
  {
    if (text == null) {
      return false;
    }
    HighlightState state = new HighlightState();
    if (!match(text, context, state)) {
      return false;
    }
    return state.end <= delimiterLimit(text, delimiters);
  }

  public static boolean matches(String[] texts, char[] delimiters, SearchContext context)
  {
    for (String text : texts) {
      if (matches(text, delimiters, context)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the first match in the text and stores it in the state; returns whether there is one.
   */
  public static boolean match(String text, SearchContext context, HighlightState state)
  {
    return find(text, context, state, 0, false).isMatched();
  }

  public static void highlight(String text, SearchContext context, HighlightState state)
  {
    highlight(text, context, state, 0);
  }

  /**
   * Stores the first match at or after the offset in the state, or clears it.
   */
  public static void highlight(String text, SearchContext context, HighlightState state, int offset)
  {
    find(text, context, state, offset, false);
  }

  /**
   * Searches forward from fromIndex, or backward for the last match that starts before fromIndex.
   * A null state is created; the state returned is cleared when nothing matches.
   */
  public static HighlightState find(String text, SearchContext context, HighlightState state, int fromIndex, boolean backwards)
  {
    if (state == null) {
      state = new HighlightState();
    }
    state.clear();
    if (text == null || context == null || context.getSearchText().isEmpty()) {
      return state;
    }
    if (!backwards) {
      findForward(text, context, state, Math.max(0, fromIndex));
    } else {
      for (int offset = Math.min(fromIndex, text.length()) - 1; offset >= 0; offset--) {
        if (matchesAt(text, context, state, offset)) {
          break;
        }
      }
    }
    return state;
  }

  private static void findForward(String text, SearchContext context, HighlightState state, int fromIndex)
  {
    String pattern = context.getSearchText();
    MatchRange range = SearchMatcher.findRange(text, pattern, state, fromIndex, ignoresCase(context));
    if (range.isValid()) {
      return;
    }
    state.clear();
    if (useCamelHumps(context)) {
      List<String> humps = splitHumps(pattern);
      for (int offset = fromIndex; offset < text.length(); offset++) {
        if (matchHumpsAt(text, humps, offset, context.isMatchCase(), state)) {
          return;
        }
      }
    }
  }

  /**
   * Whether a match starts exactly at the offset; the state then holds it.
   */
  private static boolean matchesAt(String text, SearchContext context, HighlightState state, int offset)
  {
    String pattern = context.getSearchText();
    MatchRange range = SearchMatcher.findRange(text, pattern, state, offset, ignoresCase(context));
    if (range.isValid() && range.start == offset) {
      return true;
    }
    state.clear();
    if (useCamelHumps(context) && matchHumpsAt(text, splitHumps(context.getSearchText()), offset, context.isMatchCase(), state)) {
      return true;
    }
    state.clear();
    return false;
  }

  /**
   * SearchMatcher's flag selects the case-ignoring search when it is true.
   */
  private static boolean ignoresCase(SearchContext context)
  {
    return !context.isMatchCase();
  }

  private static boolean useCamelHumps(SearchContext context)
  {
    return context.isCamelHumps() && splitHumps(context.getSearchText()).size() > 1;
  }

  /**
   * Splits the pattern before each upper case letter: "CaHu" gives "Ca" and "Hu".
   */
  private static List<String> splitHumps(String pattern)
  {
    List<String> humps = new ArrayList<>();
    int start = 0;
    for (int i = 1; i < pattern.length(); i++) {
      if (Character.isUpperCase(pattern.charAt(i))) {
        humps.add(pattern.substring(start, i));
        start = i;
      }
    }
    humps.add(pattern.substring(start));
    return humps;
  }

  /**
   * The first hump must start a word at the offset, each further hump starts one of the following
   * words; words in between may be skipped.
   */
  private static boolean matchHumpsAt(String text, List<String> humps, int offset, boolean matchCase, HighlightState state)
  {
    if (!isWordStart(text, offset) || !text.regionMatches(!matchCase, offset, humps.get(0), 0, humps.get(0).length())) {
      return false;
    }
    int position = offset + humps.get(0).length();
    for (int i = 1; i < humps.size(); i++) {
      String hump = humps.get(i);
      int next = position;
      while (next < text.length() && !(isWordStart(text, next) && text.regionMatches(!matchCase, next, hump, 0, hump.length()))) {
        next++;
      }
      if (next >= text.length()) {
        return false;
      }
      position = next + hump.length();
    }
    state.set(offset, position);
    return true;
  }

  private static boolean isWordStart(String text, int index)
  {
    if (index >= text.length()) {
      return false;
    }
    char c = text.charAt(index);
    if (!Character.isLetterOrDigit(c)) {
      return false;
    }
    if (index == 0) {
      return true;
    }
    char previous = text.charAt(index - 1);
    return !Character.isLetterOrDigit(previous) || (Character.isUpperCase(c) && !Character.isUpperCase(previous));
  }

  private static int delimiterLimit(String text, char[] delimiters)
  {
    int limit = text.length();
    if (delimiters != null) {
      for (char delimiter : delimiters) {
        int index = text.indexOf(delimiter);
        if (index != -1) {
          limit = Math.min(limit, index);
        }
      }
    }
    return limit;
  }
}
