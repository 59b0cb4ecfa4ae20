/*
 * Command-line tool that writes an HPROF heap dump of a chosen local JVM to a file. execute
 * selects a JVM from all local ones, decides whether unreferenced objects are included, resolves
 * the target file and then calls dumpHeap. When --pid is given, both decisions come from options
 * or defaults without prompting; otherwise the user is asked. The file name gets the .hprof
 * extension, moves to the home directory when its folder is not writable, and gets a numeric
 * suffix until it no longer collides with an existing file.
 */
package com.zendeno.cli;

import cmdline.args.parser.Option;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.attach.vm.exceptions.AttachUnsupportedException;
import com.zendeno.cli.exceptions.CliUsageException;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends JvmAttachCli {
    /**
     * resolveDumpFile uses the same literal, comparing it case-insensitively.
     */
    public static final String HPROF_EXTENSION = ".hprof";
    private HprofOptions options3 = new HprofOptions();

    @Override
    protected void printHelp() {
        System.out.println("Usage: jpdump [options]");
        System.out.println();
        System.out.println("jpdump saves an HPROF heap dump from a locally running JVM to a file.");
        System.out.println("The HPROF file can then be opened in the ZendeNo GUI.");
        System.out.println();
        System.out.println("* if no argument is given, jpdump lists all locally running JVMs.");
        System.out.println("* with the following arguments you can partially or completely supply all");
        System.out.println("  user input on the command line:");
        System.out.println();
        System.out.println("  -p  --pid=<PID>    The PID of the JVM whose heap should be dumped");
        System.out.println("                     With a specified PID, no further questions will by asked.");
        System.out.println("  -a  --all          Save all objects. If not specified, only live objects are");
        System.out.println("                     dumped");
        System.out.println("  -f  --file=<PATH>  Path to the dump file. If not specified, the dump file");
        System.out.println("                     <VM name>.hprof is written in the current directory.");
        System.out.println("                     If the file already exists, a number is appended.");
        System.out.println("  -h  --help         Show this help");
        System.out.println();
        System.out.println("Note that the JVM has to be running as the same user as jpdump, otherwise");
        System.out.println("ZendeNo cannot connect to it.");
        if (PlatformUtils.current.isWindows()) {
            System.out.println("An exception are Windows services running under the local system account if you");
            System.out.println("list them interactively with jpdump.");
        }

        System.out.println();
        exitSuccessfully();
    }

    @Override
    protected CliApplication.HelpAwareOptions createHandler() {
        return this.options3;
    }

    @Override
    protected void execute() throws CliUsageException {
        initialize();

        int exitCode = 0;
        JvmDescriptor jvm = null;
        try {
            // JvmFilter.ALL is used rather than UNPROFILED, so the choice is not limited to
            // unprofiled JVMs.
            jvm = selectJvm(JvmFilter.ALL, this.options3.pid);
            if (jvm != null) {
                boolean dumpUnreferenced = shouldDumpUnreferenced();
                File file = resolveDumpFile(jvm);

                ConsoleHelper.printBlankLine();
                ConsoleHelper.printLine((Object) ("Creating heap dump file " + file + " ..."));
                jvm.dumpHeap(file.getPath(), dumpUnreferenced);
            }
        } catch (AttachUnsupportedException ex) {
            ConsoleHelper.printLine((Object) ("ERROR: Attaching is not supported: " + ex.getMessage()));
            warnDifferentUser(jvm);
            exitCode = 1;
        } catch (CliUsageException ignored) {
        } catch (IOException ex) {
            warnDifferentUser(jvm);
            failWith(ex);
        }

        exit(exitCode);
    }

    /**
     * With --pid, the --all flag decides; otherwise the user is asked, with no as the default.
     */
    private boolean shouldDumpUnreferenced() throws CliUsageException {
        if (this.options3.pid != null) {
            return this.options3.allObjects;
        } else {
            return ConsoleHelper.confirm("Do you want to dump unreferenced objects as well?", false);
        }
    }

    /**
     * Worked example: input heap becomes heap.hprof; if that exists, heap_1.hprof, then
     * heap_2.hprof, until a free name is found. A name ending in .HPROF is kept as given, and its
     * six-character extension becomes lowercase .hprof only when a suffix is added.
     */
    private File resolveDumpFile(JvmDescriptor jvm) throws CliUsageException, IOException {
        String fileName = askFileName(jvm);
        if (!fileName.toLowerCase().endsWith(".hprof")) {
            fileName = fileName + ".hprof";
        }

        File file = (new File(fileName)).getCanonicalFile();
        // When the parent directory is not writable, only the file name is kept and placed under
        // user.home.
        if (!isWritable(file)) {
            file = new File(System.getProperty("user.home"), file.getName());
            ConsoleHelper.printLine((Object) "The file is not writable, it will be saved to your home directory instead.");
        }

        String origFileName = file.getName();
        int suffix = 0;

        for (fileName = origFileName; file.exists(); file = (new File(file.getParent(), fileName)).getCanonicalFile()) {
            fileName = origFileName.substring(0, origFileName.length() - ".hprof".length()) + "_" + ++suffix + ".hprof";
        }

        if (!fileName.equals(origFileName)) {
            ConsoleHelper.printLine((Object) ("The file exists. The file name has been changed to " + fileName));
        }

        return file;
    }

    /**
     * Calls java.nio.file.Files.isWritable on the parent directory through reflection. Any
     * exception, including a missing class or method, counts as writable.
     */
    private static boolean isWritable(File file) {
        try {
            Class pathClass = Class.forName("java.nio.file.Path");
            Method toPath = File.class.getDeclaredMethod("toPath");
            Class filesClass = Class.forName("java.nio.file.Files");
            Method isWritable = filesClass.getDeclaredMethod("isWritable", new Class[]{pathClass});
            return (Boolean) isWritable.invoke(null, new Object[]{toPath.invoke(file.getParentFile(), new Object[0])});
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * --file takes precedence. With --pid and no --file, the default vm_<id>.hprof is used without
     * asking; otherwise the user is prompted with that default.
     */
    private String askFileName(JvmDescriptor jvm) throws CliUsageException {
        String defaultFileName = "vm_" + jvm.getId() + ".hprof";
        if (this.options3.fileName != null) {
            return this.options3.fileName;
        } else if (this.options3.pid != null) {
            return defaultFileName;
        } else {
            ConsoleHelper.printMessage("Dump files with an .hprof extension can be opened in ZendeNo. If you do not specify that extension, it will be added automatically.");
            ConsoleHelper.printBlankLine();
            return ConsoleHelper.readInput("Please enter a file name for saving the HPROF dump", defaultFileName);
        }
    }

    public static void main(String[] args) throws CliUsageException {
        run(new HprofApplication(), args);
    }

    @Override
    protected String getUsage() {
        return "jpdump";
    }

    /**
     * Here -p means --pid, whereas jpenable uses -d for it and -p for its port.
     */
    private class HprofOptions extends CliApplication.HelpAwareOptions {
        private Integer pid;
        private String fileName;
        private boolean allObjects;

        private HprofOptions() {
            super();
        }

        @Override
        public void parse2(String[] args) {
            Option pidOpt = this.addIntegerOption('p', "pid");
            Option fileOpt = this.addStringOption('f', "file");
            Option allOpt = this.addBooleanOption('a', "all");
            super.parse2(args);
            this.pid = (Integer) this.getOptionValue(pidOpt);
            this.fileName = (String) this.getOptionValue(fileOpt);
            this.allObjects = this.asBoolean(this.getOptionValue(allOpt));
        }
    }
}
