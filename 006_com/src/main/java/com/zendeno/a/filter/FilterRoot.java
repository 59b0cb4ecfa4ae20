/*
 * The top-level filter list; it adds only the "filters" tag name to the inherited behaviour.
 */
package com.zendeno.a.filter;

public class FilterRoot extends FilterList {
  public static final String TAG = "filters";
}
