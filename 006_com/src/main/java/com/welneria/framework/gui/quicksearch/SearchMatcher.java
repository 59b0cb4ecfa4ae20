/*
 * Static text-matching helpers for quick search: plain substring search, wildcard patterns whose
 * '*'-separated pieces must appear in order, a variant limited to text before delimiter
 * characters, and lookup of a tree node's display text. Matches are reported through a MatchRange.
 * That range is supplied by the caller, or taken per thread from rangeCache, or omitted when only
 * a yes/no answer is needed. Wildcard patterns are split once and cached, and a null text or null
 * pattern never matches.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.TextSource2;
import com.welneria.framework.gui.TreeCellRendererPanel;
import com.welneria.framework.platform.StringUtils;

import java.awt.Component;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public class SearchMatcher
{
  /**
   * Maps a pattern string to its pieces split on '*'. Weak keys let an entry go once that pattern
   * string is no longer referenced elsewhere.
   */
  private static WeakHashMap splitCache = new WeakHashMap();
  
  /**
   * Matches {name:anything} and captures name. Braces with no colon inside them are not matched.
   */
  private static final Pattern braceTextPattern = Pattern.compile("\\{([^:}]*):[^}]*\\}");
  
  private static ThreadLocal rangeCache = new MatchRangeThreadLocal();
  
  private SearchMatcher() {}
  
  public static boolean matches(String text, String pattern, boolean caseSensitive)
  {
    return matchAt(text, pattern, null, 0, caseSensitive);
  }
  
  public static boolean matchesAny(String[] texts, String pattern, boolean caseSensitive)
  {
	    // An empty array matches nothing, and null elements simply fail.
	    for (String text : texts) {
	    	
	      if (matchAt(text, pattern, null, 0, caseSensitive)) {
	        return true;
	      }
	    }
	    
	    return false;
  }
  
  public static boolean matchesBeforeDelimiters(String text, char[] delimiters, String pattern, boolean caseSensitive)
  {
	// Example: the text "name=value" with delimiter '=' gives a limit of 4. Pattern "nam" ends at
	// 3 and passes, while "val" ends at 8 and fails. Only the first match is checked against the
	// limit.
	int limit = text.length();
	
	if (delimiters != null)
	{		
		for (char delim : delimiters)
		{
			int index = text.indexOf(delim);
			
			if (index != -1) {
				limit = Math.min(index, limit);
			}
		}
	}
	
	// A per-thread scratch range, so no MatchRange is allocated on each call.
	MatchRange range = (MatchRange)rangeCache.get();
	
	boolean matched = matchAt(text, pattern, range, 0, caseSensitive);
    
	return matched && range.end <= limit;   
  }
  
  public static MatchRange findRange(String text, String pattern, MatchRange range, boolean caseSensitive)
  {
    return findRange(text, pattern, range, 0, caseSensitive);
  }
  
  public static MatchRange findRange(String text, String pattern, MatchRange range, int offset, boolean caseSensitive)
  {
    if (range == null) {
      range = new MatchRange();
    }
    if (!matchAt(text, pattern, range, offset, caseSensitive))
    {
      // Both ends become -1 on a miss, which makes isValid false.
      range.start = (range.end = -1);
    }
    return range;
  }
  
  public static String stripBraces(String s)
  {
    Matcher m = braceTextPattern.matcher(s);
    // Example: "Open {file:a.txt}" becomes "Open file".
    return m.replaceAll("$1");
  }
  
  private static boolean matchAt(String text, String pattern, MatchRange range, int offset, boolean caseSensitive)
  {
    if ((text == null) || (pattern == null)) {
      return false;
    }
    // Any '*' switches to wildcard matching. Otherwise the range covers the pattern's length from
    // the index where it was found.
    if (pattern.indexOf('*') > -1) {
      return matchWildcard(text, pattern, range, offset, caseSensitive);
    }
    int index = indexOfText(text, pattern, offset, caseSensitive);
    if ((range != null) && (index > -1))
    {
      range.start = index;
      range.end = (index + pattern.length());
    }
    return index > -1;
  }
  
  // Matches the parts between '*' one after another in the text
  private static boolean matchWildcard(String text, String pattern, MatchRange range, int offset, boolean caseSensitive)
  {
    int start = offset;
    int rangeStart = -1;
    // Example: "ab*cd" on "xxabyycdzz". "ab" is found at 2, which moves start to 4, and "cd" is
    // found at 6, which moves it to 8, giving the range [2,8). split drops trailing empty pieces,
    // so a trailing '*' adds nothing.
    String[] subPats = (String[])splitCache.get(pattern);
    if (subPats == null)
    {
      subPats = pattern.split("\\*");
      splitCache.put(pattern, subPats);
    }
    for (String sub : subPats)
    {
      int i = indexOfText(text, sub, start, caseSensitive);
      if (i == -1) {
        return false;
      }
      if (rangeStart == -1) {
        rangeStart = i;
      }
      start = i + sub.length();
    }
    if (range != null)
    {
      range.start = rangeStart;
      range.end = start;
    }
    return true;
  }
  
  private static int indexOfText(String text, String searchText, int start, boolean caseSensitive)
  {
    if (caseSensitive) {
      return StringUtils.indexOfIgnoreCase(text, searchText, start);
    }
    return text.indexOf(searchText, start);
  }
  
  public static String getNodeText(DefaultMutableTreeNode node, TreeCellRenderer renderer, JTree tree)
  {
    // Lookup order: a TextProvider node first, then the renderer component as a TextSource2, a
    // JLabel or a TreeCellRendererPanel, and finally the node's toString.
    if ((node instanceof TextProvider)) {
    	return ((TextProvider)node).getText();
    }

    // The renderer is asked for an unselected, collapsed, non-leaf, unfocused cell at row 0,
    // purely to read its text.
    Component c = renderer.getTreeCellRendererComponent(tree, node, false, false, false, 0, false);
    
    if ((c instanceof TextSource2)) {
    	return ((TextSource2)c).getText();
    }
    if ((c instanceof JLabel)) {
    	return ((JLabel)c).getText();
    }
    if ((c instanceof TreeCellRendererPanel)) {
    	return ((TreeCellRendererPanel)c).getLabelComponent().getText();
    }
    return node.toString();
  }
}
