/*
 * Maps an archive entry name to the permission mode stored for that entry.
 */
package com.welneria.framework.archive;

public interface EntryModeResolver {
   int getMode(String entryName);
}
