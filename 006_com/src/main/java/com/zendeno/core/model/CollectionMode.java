/*
 * Picks how ReferenceStats treats repeated values: COUNT counts every call, while SET and LIST
 * skip values already seen.
 */
package com.zendeno.core.model;

public enum CollectionMode {
	COUNT, SET, LIST;
}
