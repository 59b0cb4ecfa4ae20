/*
 * Holds one export request: the name from the command line, its option properties and the resolved
 * output file. createExport picks the ExportFormat from the "format" option, or else from the
 * output file's extension. It returns an ExportTarget, or prints an error and returns null.
 */
package com.zendeno.frontend;

import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.widgets.ExportTarget;

import java.io.File;
import java.util.Properties;

public class ExportJob {
   private String name;
   private Properties options;
   private File outputFile;

   public ExportJob(String name, Properties options, File outputFile) {
      this.name = name;
      this.options = options;
      this.outputFile = outputFile;
   }

   public String getName() {
      return this.name;
   }

   public File getOutputFile() {
      return this.outputFile;
   }

   public Properties getOptions() {
      return this.options;
   }

   @Override
   public String toString() {
      return "name: " + this.name + ", options: " + this.options + ", output file: " + this.outputFile;
   }

   public ExportTarget createExport() {
      // An explicit format option takes precedence over the file name. Example: output
      // "report.HTML" without -format gives "HTML", which is lowercased to "html" for the lookup.
      String formatName = this.options.getProperty("format");
      if (formatName == null) {
         String s = this.outputFile.getPath();
         int ind = s.lastIndexOf(".");
         // With no dot anywhere in the path, no format can be derived.
         if (ind == -1) {
            System.err.println("Cannot deduce export format from file name \"" + s + "\".\nPlease use the -format option to specify the output format.");
            return null;
         }

         formatName = s.substring(ind + 1);
      }

      ExportFormat exportFormat = this.findFormat(formatName.toLowerCase());
      if (exportFormat == null) {
         System.err.println("Unknown export format \"" + formatName + "\".");
         return null;
      } else {
         return new ExportTarget(this.outputFile, exportFormat);
      }
   }

   /**
    * equals() is case-sensitive, so the lowercased name matches only suffixes stored in lowercase;
    * the first matching constant in declaration order wins.
    */
   private ExportFormat findFormat(String name) {
      ExportFormat[] formats = ExportFormat.values();
      int count = formats.length;

      for(int i = 0; i < count; ++i) {
         ExportFormat f = formats[i];
         if (f.getSuffix().equals(name)) {
            return f;
         }
      }

      return null;
   }
}
