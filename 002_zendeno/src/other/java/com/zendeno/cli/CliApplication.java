/*
 * Base class for command-line tools. The constructor installs CLI services into the framework and
 * runs framework setup. launch records the instance and reads the arguments in one of two ways:
 * through a CliOptions parser if createOptions returns one, or as leading dash options turned into
 * Properties. It then calls execute. Any Throwable along the way prints a stack trace and exits
 * with status 1.
 */
package com.zendeno.cli;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.setup.FrameworkSetup;
import com.welneria.framework.util.CommandLineParser;
import com.welneria.framework.util.StringUtil;
import com.zendeno.attach.AttachMessages;
import com.zendeno.cli.console.CliException;
import com.zendeno.cli.console.Console;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CliApplication {

   /**
    * Set by launch and returned by getInstance. It stays null until launch has run.
    */
   private static CliApplication instance;

   public CliApplication() {
      CommonApplicationServices.setInstance(new CliServices());
      try {
         // A NoClassDefFoundError here is swallowed, so the tool still starts when the setup
         // classes are absent.
         FrameworkSetup.initialize();
      } catch (NoClassDefFoundError ignored) {
      }
   }

   /**
    * Returning null selects the plain parseArgs path in launch.
    */
   protected CliOptions createOptions() {
      return null;
   }

   public static void printError(String string) {
      System.err.println(string);
   }

   public static void print(String string) {
      console.println(string);
   }

   protected abstract void printUsage();

   public static void exit(int code) {
      System.exit(code);
   }

   protected static void launch(CliApplication instance, String[] args) {
      CliApplication.instance = instance;
      try {
         CliOptions cliOptions = instance.createOptions();
         if (cliOptions != null) {
            instance.runTool(args, cliOptions);
         } else {
            instance.parseArgs(args);
         }
         instance.execute();
      } catch (Throwable throwable) {
         throwable.printStackTrace();
         exit(1);
      }
   }

   protected static CliApplication getInstance() {
      return instance;
   }

   /**
    * parseOptions looks up an option named "help" before parsing, so that option must already be
    * registered. A parse error prints a usage error and is not rethrown, so helpRequested stays
    * false.
    */
   protected class CliOptions extends CommandLineParser {

      private boolean helpRequested;

      public boolean isHelpRequested() {
         return this.helpRequested;
      }

      public void parseOptions(String[] args) {
         try {
            CommandLineParser.Option helpOption = this.getOption("help");
            this.parse(args);

            helpRequested = this.asBoolean(this.getValue(helpOption));

         } catch (CommandLineParser.ParseException parseException) {
            printUsageError(parseException.getMessage());
         }
      }

      protected void printUsageError(String details) {
         printError(AttachMessages.getString("usage.error.console", new Object[]{details}));
         printUsage();
      }

      /**
       * null gives false. A value that is not a Boolean throws ClassCastException.
       */
      protected boolean asBoolean(Object object) {
         if (object == null) {
            return false;
         } else {
            return (Boolean) object;
         }
      }

      /**
       * A missing value gives 0. Any Number is narrowed with longValue.
       */
      protected long asLong(Object object) {
         return object == null ? 0L : ((Number) object).longValue();
      }

      protected String asString(Object object) {
         return object == null ? null : object.toString();
      }
   }

   public interface HelpFilter {

      boolean isPrintHelp(CliOption option);
   }

   protected abstract boolean acceptsNoArguments();

   protected abstract void execute()
      throws CliException;

   private List<CliOption> options = new LinkedList<>();
   private Properties properties;
   /**
    * Static and set when the class loads. print and printHelp write through it.
    */
   protected static Console console = Console.getInstance();

   public static void printHelp(List<CliOption> options) {
      printHelp(options, null);
   }

   /**
    * Hidden options are skipped. Each option line shows its value name when there is one; for
    * example, port with value n prints "    -port=n". The description is printed only when no
    * filter is given or the filter accepts the option. Each description line is wrapped at 70
    * columns with an eight-space indent.
    */
   public static void printHelp(List<CliOption> options, CliApplication.HelpFilter filter) {
      for (CliOption option : options) {
         if (!option.isHidden()) {
            console.print("    -" + option.getName());
            if (option.getValueName() != null) {
               console.print("=" + option.getValueName());
            }

            console.println();
            if (filter == null || filter.isPrintHelp(option)) {
               String[] description = option.getDescription().split("\n");
               for (String descriptionLine : description) {
                  console.println(StringUtil.wrap(descriptionLine, 70, "        "));
               }
            }
         }
      }

   }

   protected List<CliOption> getOptions() {
      return this.options;
   }

   public Properties getProperties() {
      return this.properties;
   }

   /**
    * Usage can be printed by showHelpIfRequested and again here when the parsed help flag is set.
    */
   protected <P extends CliOptions> void runTool(String[] args, P options) throws IOException {
      showHelpIfRequested(args);
      options.parseOptions(args);
      if (options.isHelpRequested()) {
         printUsage();
      }

   }

   protected LinkedList<String> parseArgs(String[] args) throws IOException {
      showHelpIfRequested(args);
      LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));

      storeProperties(argList);
      return argList;
   }

   /**
    * Prints usage when there are no arguments and the tool does not accept none, or when the first
    * argument is -help, /help or /?.
    */
   private void showHelpIfRequested(String[] args) {
      if (this.acceptsNoArguments() || args.length != 0) {
         if (args.length > 0 && (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?"))) {
            printUsage();
         }
      } else {
         printUsage();
      }

   }

   protected void storeProperties(LinkedList<String> args) {
      this.properties = this.parseProperties(args);
   }

   /**
    * Consumes leading arguments that start with a dash and stops at the first one that does not,
    * leaving the rest in the list. The key is the text after the dash up to the first '=',
    * lowercased; the value is the rest, or empty. For example, "-Port=8849", "-quiet", "file"
    * gives port=8849 and quiet empty, leaving "file". A repeated key keeps the last value.
    */
   protected Properties parseProperties(LinkedList<String> args) {
      Properties properties = new Properties();

      while (!args.isEmpty()) {
         String arg = args.getFirst();
         if (!arg.startsWith("-")) {
            break;
         }

         int equals = arg.indexOf('=');
         String value = "";
         if (equals > -1) {
            value = arg.substring(equals + 1);
            arg = arg.substring(0, equals);
         }

         properties.setProperty(arg.substring(1).toLowerCase(), value);
         args.removeFirst();
      }

      return properties;
   }
}
