/*
 * Pairs display text with a separate sort key, which defaults to the text. Ordering uses the key
 * alone, so two names with different text but equal keys compare as 0.
 */
package com.zendeno.core.heap;

public class DisplayName implements Comparable {
  private String text;
  private String sortKey;

  public DisplayName(String text) {
    this(text, text);
  }

  public DisplayName(String text, String sortKey) {
    this.text = text;
    this.sortKey = sortKey;
  }

  public String getText() {
    return text;
  }

  public String getSortKey() {
    return sortKey;
  }

  public int compareSortKey(DisplayName other) {
    return sortKey.compareTo(other.sortKey);
  }

  // Comparable interface -----------------------------------------------------

  public int compareTo(Object o) {
    return compareSortKey((DisplayName) o);
  }
}
