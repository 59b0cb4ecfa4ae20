/*
 * Command-line tool that writes a heap dump of a chosen local JVM to an .hprof file. run
 * initializes, selects any JVM through selectJvm, then decides whether to include unreachable
 * objects and where to write, asking the user unless a pid was given. HprofOptions holds the
 * parsed pid, file and all flags that feed those decisions; with --pid no prompts are shown. The
 * process always ends through exit, with code 1 on attach or I/O failure.
 */
package com.zendeno.cli;

import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.cli.console.EndOfInputException;
import com.zendeno.platform.PlatformDetector;
import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends AttachApplication {
    public static final String HPROF_EXTENSION = ".hprof";

    private HprofOptions options = new HprofOptions();

    @Override
    protected void printUsage() {
        // Prints the localized usage, falling back to the built-in text, and then exits, so a help
        // request or an option error ends the program here.
        console.println(AttachMessages.getText("jpdump.usage",
        		"Usage: jpdump [options]\n" +
        		"\n" +
        		"jpdump saves an HPROF heap dump from a locally running JVM to a file.\n" +
        		"The HPROF file can then be opened in the ZendeNo GUI.\n" +
        		"\n" +
        		"* if no argument is given, jpdump lists all locally running JVMs.\n" +
        		"* with the following arguments you can partially or completely supply all\n" +
        		"  user input on the command line:\n" +
        		"\n" +
        		"  -p  --pid=<PID>    The PID of the JVM whose heap should be dumped\n" +
        		"                     With a specified PID, no further questions will by asked.\n" +
        		"  -a  --all          Save all objects. If not specified, only live objects are\n" +
        		"                     dumped\n" +
        		"  -f  --file=<PATH>  Path to the dump file. If not specified, the dump file\n" +
        		"                     <VM name>.hprof is written in the current directory.\n" +
        		"                     If the file already exists, a number is appended.\n" +
        		"  -h  --help         Show this help\n" +
        		"\n" +
        		"Note that the JVM has to be running as the same user as jpdump, otherwise\n" +
        		"ZendeNo cannot connect to it."));
        if (PlatformDetector.isWindows()) {
            console.print(AttachMessages.getText("jpdump.windows.usage",
            		"An exception are Windows services running under the local system account if you\n" +
            		"list them interactively with jpdump."));
        }
        console.newLine();
        exitOk();
    }

    @Override
    protected HelpAwareOptions createOptions() {
        return options;
    }

    @Override
    protected void run() throws EndOfInputException {
        initialize();

        // Stays 0 when the user ends input early, so closing the console is not treated as a
        // failure.
        int exitCode = 0;
        Attachable attachable = null;
        try {
            // ALL is used because any JVM can be dumped, profiled or not.
            attachable = selectJvm(ProfilingFilter.ALL, options.pid);
            if (attachable != null) {
                boolean allObjects = shouldDumpAllObjects();
                File file = resolveDumpFile(attachable);
                console.newLine();
                console.println(AttachMessages.getString("creating.heap.dump.file.0", file));
                attachable.dumpHeap(file.getPath(), allObjects);
            }
        }
        catch (AttachNotSupportedException e) {
            console.println(AttachMessages.getString("agent.not.supported", new Object[] {e.getMessage()}));
            printRunAsHint(attachable);
            exitCode = 1;
        }
        catch (EndOfInputException ex) {
        	// ignore
        } 
        
        catch (IOException e) {
            // The hint is printed before handleError because handleError ends the process.
            printRunAsHint(attachable);
            handleError(e);
        }
        exit(exitCode);
    }

	/**
	 * With a pid on the command line the --all flag decides; otherwise the user is asked, with no
	 * as the default.
	 */
	private boolean shouldDumpAllObjects() throws EndOfInputException {
		if (options.pid != null) {
			return options.allObjects;
		}
		return console.askYesNo(AttachMessages.getString("dump.unreferenced.objects.console"), false);
	}

	/**
	 * Ensures an .hprof suffix, makes the path canonical, falls back to the home directory when
	 * the target directory is not writable, then appends _1, _2 and so on until the name is free.
	 * For example, with vm_42.hprof and vm_42_1.hprof both present, the result is vm_42_2.hprof.
	 */
	private File resolveDumpFile(Attachable attachable) throws EndOfInputException, IOException {
        String fileName = chooseFileName(attachable);
        // The suffix check ignores case, so Dump.HPROF is kept as is; the renaming below still
        // strips exactly the six suffix characters, giving Dump_1.hprof.
        if (!fileName.toLowerCase().endsWith(HPROF_EXTENSION)) {
            fileName += HPROF_EXTENSION;
        }
        File file = new File(fileName).getCanonicalFile();
        if (!isWritable(file)) {
        	// Only the file name is kept; the directory is replaced by the user's home.
        	file = new File(System.getProperty("user.home"), file.getName());
        	console.println(AttachMessages.getString("file.not.writable.use.home.dir.console"));
        }
        String originalName = file.getName();
        String fileNamev2 = originalName;
        int num = 0;
        while (file.exists()) {
            // Each attempt is built from the unchanged original name, so numbers do not stack up
            // as in _1_2.
            fileNamev2 = originalName.substring(0, originalName.length() - HPROF_EXTENSION.length()) + "_" + (++num) + HPROF_EXTENSION;
            file = new File(file.getParent(), fileNamev2).getCanonicalFile();
        }
        if (!fileNamev2.equals(originalName)) {
            console.println(AttachMessages.getString("file.exists.name.changed.to.0", new Object[] { fileNamev2 }));
        }
		return file;
	}
	
	/**
	 * The parent directory is tested, not the file, and the reflective lookup lets this class load
	 * on runtimes without java.nio.file. Any exception, a missing class or a file without parent
	 * included, counts as writable and leaves the path unchanged.
	 */
	private static boolean isWritable(File file) {
        // Files.isWritable, called reflectively
        try {
            Class<?> pathClass = Class.forName("java.nio.file.Path");
            Method toPathMethod = File.class.getDeclaredMethod("toPath");
            Class<?> files = Class.forName("java.nio.file.Files");
            Method isWritable = files.getDeclaredMethod("isWritable", pathClass);
            return (Boolean) isWritable.invoke(null, toPathMethod.invoke(file.getParentFile()));
        }
        catch (Exception e) {
            return true;
        }
	}

	/**
	 * --file wins over everything; with only --pid the default vm_<id>.hprof is used silently;
	 * otherwise the user is prompted with that default. The name may lack the suffix, which
	 * resolveDumpFile adds.
	 */
	private String chooseFileName(Attachable attachable) throws EndOfInputException {
        String vmName = "vm_" + attachable.getId() + HPROF_EXTENSION;
        if (options.file != null) {
            return options.file;
        }
        if (options.pid != null) {
            return vmName;
        }
        console.printWrapped(AttachMessages.getString("hprof.extension.explanation.console"));
        console.newLine();
        String defaultName = vmName;
        return console.promptWithDefault(AttachMessages.getString("enter.file.name.for.hprof.console"), defaultName);
    }

    public static void main(String[] args) throws EndOfInputException {
        launch(new HprofApplication(), args);
    }

    @Override
    protected String getProgramName() {
        return "jpdump";
    }

    private class HprofOptions extends HelpAwareOptions {
        @Override
        public void parseCommandLine(String[] args) {
            // Registered before super.parseCommandLine, which adds help and parses all options in
            // one pass.
            CmdLineParser.Option pidOption  = addIntegerOption('p', "pid");
            CmdLineParser.Option fileOption = addStringOption('f', "file");
            CmdLineParser.Option allOption  = addBooleanOption('a', "all");

            super.parseCommandLine(args);

            // The integer pid is turned into a string so matches can compare it with Attachable
            // ids as text.
            pid  = asString(getOptionValue(pidOption));
            file = (String) getOptionValue(fileOption);
            allObjects = asBoolean(getOptionValue(allOption));
        }

        private String pid;
        private String file;
        private boolean allObjects;
    }
}
