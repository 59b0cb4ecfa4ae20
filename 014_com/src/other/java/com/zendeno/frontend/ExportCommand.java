/*
 * A base for command-line export commands that write snapshot data to files. The constructor
 * registers three global options. parseArgs reads them from the parsed properties, splits the
 * remaining arguments into ExportJob entries, starts the headless frontend and rejects unknown
 * global options, ending the process on any error. printUsage prints the argument grammar, the
 * global options and the per-name options that the subclass supplies through listOptions, then
 * exits. exit() ends a run through the static ExitHandler if one is set, otherwise through
 * System.exit.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ProfilerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

public abstract class ExportCommand extends DeobfuscatingCommand {
   private static final String OUTPUT_DIR_OPTION = "outputdir";
   private static final String IGNORE_ERRORS_OPTION = "ignoreerrors";
   private static final String CSV_SEPARATOR_OPTION = "csvseparator";
   /**
    * Filled by parseArgs and null until then.
    */
   private List<ExportJob> jobs;
   /**
    * Parsed before createJobs runs, because createJobs reads it to decide whether to skip an
    * output path that cannot be made canonical.
    */
   private boolean ignoreErrors = false;
   /**
    * Also set before createJobs, which resolves relative output paths against it. When it is null,
    * relative paths are made canonical against the working directory.
    */
   private File outputDir;
   /**
    * Static, so one handler serves every instance and stays set until setExitHandler replaces it.
    */
   private static ExitHandler exitHandler;

   // Waits until all pending events on the event dispatch thread have been processed
   public static void flushEventQueue() {
      try {
         SwingUtilities.invokeAndWait(() -> {
         });
      } catch (Exception e) {
      }

   }

   protected abstract void loadObfuscatorSettings();

   protected ExportCommand() {
      // getCommandName() is abstract and called from this constructor, so a subclass override runs
      // before the subclass's own fields are initialised; its return value must not depend on
      // them.
      this.getOptionList().add(new CliOption("outputdir", "<output directory>", "Base directory to be used when the output file for a " + this.getCommandName() + " is a relative file."));
      this.getOptionList().add(new CliOption("ignoreerrors", "true|false", "Ignore errors that occur when options for a " + this.getCommandName() + " cannot be set and continue with the next " + this.getCommandName() + ". The default value is \"false\", i.e. the export is terminated, when the first error occurs."));
      this.getOptionList().add(new CliOption("csvseparator", "<separator character>", "The field separator character for the CSV exports. Defaults to ','."));
   }

   protected abstract String getCommandName();

   protected abstract ProfilerWindow getSnapshotSource();

   protected abstract void listOptions(ProfilerWindow view, Map<String, List<CliOption>> optionsForName);

   public List<ExportJob> getJobs() {
      return this.jobs;
   }

   public boolean isIgnoreErrors() {
      return this.ignoreErrors;
   }

   @Override
   protected LinkedList<String> parseArgs(String[] args) throws IOException {
      LinkedList<String> remaining = super.parseArgs(args);
      String outputDirName = this.getProperties().getProperty("outputdir", null);
      if (outputDirName != null) {
         this.outputDir = new File(outputDirName);
      }

      String ignoreErrorsString = this.getProperties().getProperty("ignoreerrors", null);
      // Any value other than a case-insensitive "true" leaves ignoreErrors false.
      if (ignoreErrorsString != null && ignoreErrorsString.equalsIgnoreCase("true")) {
         this.ignoreErrors = true;
      }

      String separator = this.getProperties().getProperty("csvseparator", null);
      if (separator != null) {
         // Exactly one character is accepted; for example, "" or ";;" ends the process with status
         // 1. A valid value is written into the shared export settings rather than kept in this
         // command.
         if (separator.length() != 1) {
            System.err.println("The CVS separator must be a single character");
            System.exit(1);
         }

         ProfilerConfig.getInstance().getSettings().getExportSettings().setCsvSeparator(separator);
      }

      // A null result means an argument was missing after a name or its options; checkHasArguments
      // has already printed the error.
      this.jobs = this.createJobs(remaining);
      if (this.jobs == null) {
         System.exit(1);
      }

      FrontendApplication.startHeadlessApplication();
      // The check runs after the headless application has started and covers only the global
      // properties; an unknown name ends the process with status -1.
      if (!this.checkOptions(this.getOptionList(), this.getProperties())) {
         System.exit(-1);
      }

      return remaining;
   }

   @Override
   protected void printUsage() {
      FrontendApplication.startHeadlessApplication();
      ProfilerWindow view = this.getSnapshotSource();
      this.loadObfuscatorSettings();
      System.out.println("              \"" + this.getCommandName() + " name\" [options] \"output file\"");
      System.out.println("              \"" + this.getCommandName() + " name\" [options] \"output file\" ...");
      System.out.println();
      this.printSnapshotUsage();
      System.out.println("      \"" + this.getCommandName() + " name\" is one of the " + this.getCommandName() + " names listed below ");
      System.out.println("      [options] is a list of options in the format -option=value");
      System.out.println("      \"output file\" is the output file for the export");
      System.out.println();
      System.out.println("Global options:");
      this.printOptions(this.getOptionList());
      System.out.println();
      System.out.println("Available " + this.getCommandName() + " names and options:");
      Map<String, List<CliOption>> optionsForName = new LinkedHashMap<>();
      // The subclass fills the map. LinkedHashMap keeps the names in the order listOptions adds
      // them when HelpPrinter prints them.
      this.listOptions(view, optionsForName);
      HelpPrinter.printHelp(optionsForName);
      System.exit(0);
   }

   /**
    * Consumes arguments as groups of name, options and output file until the list is empty, so an
    * empty list yields an empty job list. Example: with outputdir "exports", "a.csv" becomes
    * exports/a.csv before being made canonical, while an absolute output path ignores outputdir.
    */
   protected List<ExportJob> createJobs(LinkedList<String> remaining) {
      List<ExportJob> jobs = new ArrayList<>();

      while(remaining.size() > 0) {
         String name = remaining.removeFirst().trim();
         if (!this.checkHasArguments(remaining)) {
            return null;
         }

         // readProperties takes the option arguments that follow the name, and an output file must
         // still remain afterwards.
         Properties properties = this.readProperties(remaining);
         if (!this.checkHasArguments(remaining)) {
            return null;
         }

         String outputLine = remaining.removeFirst().trim();
         File outputFile = new File(outputLine);
         if (!outputFile.isAbsolute() && this.outputDir != null) {
            outputFile = new File(this.outputDir, outputLine);
         }

         try {
            outputFile = outputFile.getCanonicalFile();
         } catch (IOException e) {
            System.err.println("The output file \"" + outputFile + "\" is not a valid path");
            // With ignoreerrors, the job with the bad path is dropped and the loop moves on;
            // otherwise the process exits with status 1.
            if (this.ignoreErrors) {
               continue;
            }

            System.exit(1);
         }

         jobs.add(new ExportJob(name, properties, outputFile));
      }

      return jobs;
   }

   private boolean checkHasArguments(LinkedList<String> l) {
      if (l.size() == 0) {
         System.err.println("Invalid parameter for export command. Must be: \"view name\" [options] \"export file\"");
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns false at the first property name not found among the options; an empty property set
    * returns true.
    */
   protected boolean checkOptions(List<CliOption> options, Properties properties) {
      Enumeration iter = properties.propertyNames();

      boolean success;
      do {
         if (!iter.hasMoreElements()) {
            return true;
         }

         String option = (String)iter.nextElement();
         success = this.checkOption(options, option);
      } while(success);

      return false;
   }

   private boolean checkOption(List<CliOption> options, String optionName) {
      Iterator<CliOption> iterator = options.iterator();

      CliOption option;
      do {
         if (!iterator.hasNext()) {
            System.err.println("The option \"" + optionName + "\" is invalid.");
            return false;
         }

         // Names are compared ignoring case, so a property "OutputDir" matches the option
         // "outputdir".
         option = iterator.next();
      } while(!option.getName().equalsIgnoreCase(optionName));

      return true;
   }

   protected final void exit() {
      if (exitHandler != null) {
         exitHandler.onExit();
      } else {
         // Without a handler, the system property zendeno.failOnExit turns a normal exit into
         // status 1.
         System.exit(Boolean.getBoolean("zendeno.failOnExit") ? 1 : 0);
      }

   }

   public static void setExitHandler(ExitHandler handler) {
      exitHandler = handler;
   }

   public interface ExitHandler {
      void onExit();
   }
}
