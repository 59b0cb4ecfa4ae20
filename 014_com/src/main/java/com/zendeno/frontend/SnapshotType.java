/*
 * Lists the snapshot file kinds, each with its extensions, a description and a file-chooser filter
 * built once in the constructor. Class initialisation builds supportedFilter from every extension
 * of every constant, and extensionList from each primary extension. addFileFilters installs the
 * combined filter followed by one filter per type, then preselects the combined one.
 * isSupportedFile decides by file name alone.
 */
package com.zendeno.frontend;

import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum SnapshotType {
   ZENDENO(".jps", "ZendeNo snapshots"),
   HPROF(new String[]{".hprof", ".bin"}, "HPROF snapshots"),
   HPZ(".hpz", "Compressed HPROF snapshots"),
   PHD(".phd", "IBM PHD snapshots");

   /**
    * Enum constants are created before this static field is initialised, so values() already holds
    * all four. The combined filter lists five extensions because HPROF contributes two.
    */
   public static MultiFileFilter supportedFilter = new MultiFileFilter(Arrays.stream(values()).flatMap((t) -> {
      return Arrays.stream(t.extensions);
   }).toArray((size) -> {
      return new String[size];
   }), "Supported snapshots");
   public static String extensionList;
   private String[] extensions;
   private String description;
   private MultiFileFilter filter;

   public static void addFileFilters(FileChooser chooser) {
      chooser.addFileFilter(supportedFilter);
      SnapshotType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         SnapshotType t = types[i];
         chooser.addFileFilter(t.getFilter());
      }

      chooser.selectedFileFilter(supportedFilter);
   }

   // Only the primary extension of each type is checked
   public static boolean isSupportedFile(String s) {
      // The name is lowercased first, so "Dump.HPROF" matches ".hprof".
      s = s.toLowerCase();
      SnapshotType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         SnapshotType t = types[i];
         if (s.endsWith(t.getPrimaryExtension())) {
            return true;
         }
      }

      return false;
   }

   /**
    * The single extension becomes the primary one returned by getPrimaryExtension().
    */
   private SnapshotType(String extensions, String description) {
      this(new String[]{extensions}, description);
   }

   private SnapshotType(String[] extensions, String description) {
      this.extensions = extensions;
      this.description = description;
      this.filter = new MultiFileFilter(extensions, description);
   }

   public String getPrimaryExtension() {
      return this.extensions[0];
   }

   public String getDescription() {
      return this.description;
   }

   public MultiFileFilter getFilter() {
      return this.filter;
   }

   static {
      // Yields ".jps, .hprof, .hpz, .phd"; ".bin" is absent because only primary extensions are
      // joined.
      extensionList = Arrays.stream(values()).map(SnapshotType::getPrimaryExtension).collect(Collectors.joining(", "));
   }
}
