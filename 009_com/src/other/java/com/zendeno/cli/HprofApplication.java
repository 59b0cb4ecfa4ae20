/*
 * Command-line heap dumper. It selects a local JVM of any profiling state through
 * AttachApplication, decides whether unreferenced objects are included, works out a writable dump
 * file that does not exist yet, and has the AgentBootstrap write the dump there. When --pid is
 * given, no questions are asked, and --all and --file or their defaults decide; otherwise each
 * choice is prompted. The exit code is 0 after a dump or a cancel and 1 when attach is not
 * supported; I/O failures go to handleError.
 */
package com.zendeno.cli;

import com.welneria.framework.util.CommandLineParser;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.Messages;
import com.zendeno.cli.CliExitException;
import com.zendeno.platform.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends AttachApplication {
    private HprofOptions options = new HprofOptions();

    @Override
    protected void printUsage() {
        Console2.printLine(Messages.getWithDefault("jpdump.usage",
"Usage: jpdump [options]\n\n" +
"jpdump dumps the heap from a locally running JVM to a file.\n" +
"Hotspot VMs produce HPROF files, OpenJ9 VMs PHD files.\n" +
"HPROF and PHD files can then be opened in the ZendeNo GUI.\n" +
"\n" +
"* if no argument is given, jpdump lists all locally running JVMs.\n" +
"* with the following arguments, you can partially or completely supply the\n" +
"  entire user input on the command line:\n" +
"\n" +
"  -p  --pid=<PID>    The PID of the JVM whose heap should be dumped\n" +
"                     With a specified PID, no further questions will be asked.\n" +
"  -a  --all          Save all objects. If not specified, only live objects are\n" +
"                     dumped\n" +
"  -f  --file=<PATH>  Path to the dump file. If not specified, the dump file\n" +
"                     <VM name>.hprof is written in the current directory.\n" +
"                     If the file already exists, a number is appended.\n" +
"  -h  --help         Show this help\n" +
"\n" +
"Note that the JVM has to be running as the same user as jpdump, otherwise\n" +
"ZendeNo cannot connect to it."));
        if (OperatingSystem.isWindows()) {
            Console2.printInline(Messages.getWithDefault("jpdump.windows.usage",
"An exception are Windows services running under the local system account if you\n" +
"list them interactively with jpdump."));
        }
        Console2.newLine();
        exitSuccess();
    }

    @Override
    protected CliOptions createOptions() {
        return options;
    }

    @Override
    protected void run() throws CliExitException {
        initAgent();
        int exitCode = 0;
        AgentBootstrap agentBootstrap = null;
        try {
            // ALL lets jpdump target unprofiled JVMs as well.
            agentBootstrap = selectProcess(ProcessFilter.ALL, options.pid);
            if (agentBootstrap != null) {
                // The all-objects question is asked only if the JVM supports such a dump;
                // otherwise live objects only are dumped.
                boolean allObjects = agentBootstrap.supportsAllObjectsDump() && shouldDumpAllObjects();
                File file = resolveDumpFile(agentBootstrap);
                Console2.newLine();
                Console2.printLine(Messages.get("creating.heap.dump.file.0", file));
                agentBootstrap.dumpHeap(file.getPath(), allObjects);
            }
        } catch (AgentNotSupportedException e2) {
            Console2.printLine(Messages.get("agent.not.supported", e2.getMessage()));
            warnIfOtherUser(agentBootstrap);
            exitCode = 1;
        } catch (CliExitException e) {
            // canceled
        } catch (IOException e2) {
            warnIfOtherUser(agentBootstrap);
            handleError(e2);
        }

        exit(exitCode);
    }

    /**
     * With --pid, the --all flag decides without a prompt; interactively the question defaults to
     * no.
     */
    private boolean shouldDumpAllObjects() throws CliExitException {
        if (options.pid != null) {
            return options.all;
        }
        return Console2.confirm(Messages.get("dump.unreferenced.objects.console"), false);
    }

    /**
     * Appends the VM-specific suffix when it is missing and makes the path canonical. If the
     * parent directory is not writable, the file moves to the home directory. The name is then
     * numbered until it is free. Example with suffix .hprof: if vm_4321.hprof and vm_4321_1.hprof
     * exist, the result is vm_4321_2.hprof. The counter is always applied to the original base
     * name, so suffixes do not pile up.
     */
    private File resolveDumpFile(AgentBootstrap agentBootstrap) throws CliExitException, IOException {
        String rawFileName = chooseFileName(agentBootstrap);
        // Only the name is lowercased for this check, so with suffix .hprof the name DUMP.HPROF is
        // kept as it is, while dump becomes dump.hprof.
        if (!rawFileName.toLowerCase().endsWith(agentBootstrap.getDumpSuffix())) {
            rawFileName += agentBootstrap.getDumpSuffix();
        }

        File file = new File(rawFileName).getCanonicalFile();
        if (!isWritable(file)) {
            // Only the file name is kept; the home directory replaces the whole path.
            file = new File(System.getProperty("user.home"), file.getName());
            Console2.printLine(Messages.get("file.not.writable.use.home.dir.console"));
        }

        String fileName = file.getName();
        String uniqueFileName = fileName;
        int counter = 0;
        // The loop also runs for the home-directory fallback, so a moved file is numbered there as
        // well.
        while (file.exists()) {
            uniqueFileName = fileName.substring(0, fileName.length() - agentBootstrap.getDumpSuffix().length()) + '_' + (++counter) + agentBootstrap.getDumpSuffix();
            file = new File(file.getParent(), uniqueFileName).getCanonicalFile();
        }
        if (!uniqueFileName.equals(fileName)) {
            Console2.printLine(Messages.get("file.exists.name.changed.to.0", uniqueFileName));
        }
        return file;
    }

    /**
     * Checks the parent directory through java.nio.file.Files.isWritable, reached by reflection.
     * Any exception, including one from a file with no parent, makes it return true.
     */
    private static boolean isWritable(File file) {
        try {
            // Files.isWritable(file.getParentFile().toPath()) via reflection
            Class<?> pathClass = Class.forName("java.nio.file.Path");
            Method toPathMethod = File.class.getDeclaredMethod("toPath");
            return (Boolean) Class.forName("java.nio.file.Files").getDeclaredMethod("isWritable", pathClass).invoke(null, toPathMethod.invoke(file.getParentFile()));
        } catch (Exception e2) {
            // assume writable if the check cannot be made
            return true;
        }
    }

    /**
     * --file takes precedence. Otherwise a given --pid uses vm_<pid><suffix> without asking, and
     * without a pid the user is prompted with that same default.
     */
    private String chooseFileName(AgentBootstrap agentBootstrap) throws CliExitException {
        String defaultFileName = "vm_" + agentBootstrap.getPid() + agentBootstrap.getDumpSuffix();
        if (options.file != null) {
            return options.file;
        } else if (options.pid != null) {
            return defaultFileName;
        } else {
            Console2.printHint(Messages.get("hprof.extension.explanation.console", agentBootstrap.getDumpSuffix()));
            Console2.newLine();
            return Console2.ask(Messages.get("enter.file.name.for.hprof.console", agentBootstrap.getDumpLabel()), defaultFileName);
        }
    }

    public static void main(String[] args) throws CliExitException {
        launch(new HprofApplication(), args);
    }

    @Override
    protected String getToolName() {
        return "jpdump";
    }

    /**
     * Holds -p/--pid, -f/--file and -a/--all; the code above treats a null pid or file as not
     * given.
     */
    private class HprofOptions extends CliOptions {
        private Integer pid;
        private String file;
        private boolean all;

        private HprofOptions() {
        }

        @Override
        public void parseOptions(String[] args) {
            // Options are declared before super.parseOptions(args) and their values are read after
            // it.
            CommandLineParser.Option pidOption = intOption('p', "pid");
            CommandLineParser.Option fileOption = option('f', "file");
            CommandLineParser.Option allOption = flag('a', "all");
            super.parseOptions(args);
            pid = (Integer) value(pidOption);
            file = (String) value(fileOption);
            all = asBoolean(value(allOption));
        }
    }
}
