/*
 * Command-line tool that writes a heap dump of a locally running JVM to a file. execute picks any
 * JVM through selectJvm, optionally restricted by -p, decides whether unreferenced objects are
 * included, resolves the target file and asks the chosen handle to dump. Giving -p turns off the
 * console questions: the -a flag and the -f path, or a default name, take their place.
 * resolveDumpFile adds the dump extension and falls back to the home directory for an unwritable
 * directory. It also appends a counter until the name is unused.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.options.Option;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.Messages2;
import com.zendeno.cli.console.InputClosedException;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class HprofApplication extends ToolApplication {
    /**
     * Returned by createOptionParser; execute and its helpers read its fields directly once
     * parsing is done.
     */
    private HeapDumpOptions options3 = new HeapDumpOptions();

    /**
     * pid and file stay null when their options are absent; all is false unless -a is given.
     */
    private class HeapDumpOptions extends Arguments  {
        private Integer pid;
        private String file;
        private boolean all;

        @Override
        public void parse(String[] args) {
            Option pid = addIntegerOption('p', "pid");
            Option file = addStringOption('f', "file");
            Option all = addFlag('a', "all");
            super.parse(args);
            this.pid = (Integer)toLong(pid);
            this.file = (String)toLong(file);
            this.all = toBoolean(toLong(all));
        }
    }

    @Override
    protected void printUsage() {
        console.println(Messages2.getWithDefault("jpdump.usage",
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
            "ZendeNo cannot connect to it."
        ));
        if (SystemEnvironment.isWindows()) {
            console.print(Messages2.getWithDefault("jpdump.windows.usage",
                    "An exception are Windows services running under the local system account if you\n" +
                    "list them interactively with jpdump."
                    ));
        }
        console.newLine();
        exitSuccess();
    }

    @Override
    protected Arguments createOptionParser() {
        return options3;
    }

    @Override
    protected void execute() throws InputClosedException {
        initialize();
        int exitCode = 0;
        AgentHandle handle = null;
        try {
            handle = selectJvm(JvmScope.ALL, options3.pid);
            if (handle != null) {
                // The && skips the question for handles that cannot dump all objects, and they
                // then dump live objects only.
                boolean all = handle.supportsDumpAll() && hasHeapDumpAll();
                File dumpFile = resolveDumpFile(handle);
                console.newLine();
                console.println(Messages2.getMessage("creating.heap.dump.file.0", dumpFile));
                handle.dumpHeap(dumpFile.getPath(), all);
            }
        } catch (AttachException ae) {
            console.println(Messages2.getMessage("agent.not.supported", ae.getMessage()));
            warnIfDifferentUser(handle);
            exitCode = 1;
        } catch (InputClosedException ice) {
            // input was closed, nothing to dump
        } catch (IOException e) {
            warnIfDifferentUser(handle);
            handleError(e);
        }
        // Exits with 0 after a dump, after closed input or when no JVM was returned, and with 1
        // after an attach failure.
        exit(exitCode);
    }

    private boolean hasHeapDumpAll() throws InputClosedException {
        // With -p no question is asked, so -a decides; otherwise the user is asked, with no as the
        // default.
        if (options3.pid != null) {
            return options3.all;
        } else {
            return console.askYesNo(Messages2.getMessage("dump.unreferenced.objects.console"), false);
        }
    }

    private File resolveDumpFile(AgentHandle handle) throws InputClosedException, IOException {
        String fileName = askFileName(handle);
        // The name is lower-cased before the test: with an extension of .hprof, "Heap.HPROF" is
        // kept as it is, while "heap" becomes "heap.hprof".
        if (!fileName.toLowerCase().endsWith(handle.getDumpExtension())) {
            fileName += handle.getDumpExtension();
        }

        File dumpFile = new File(fileName).getCanonicalFile();
        // The canonical file has a parent directory for isWritable to test; if that directory is
        // not writable, the same file name is used in user.home instead.
        if (!isWritable(dumpFile)) {
            dumpFile = new File(System.getProperty("user.home"), dumpFile.getName());
            console.println(Messages2.getMessage("file.not.writable.use.home.dir.console"));
        }
        String outfile = dumpFile.getName();

        String originalName = outfile;
        int suffix = 0;
        // If vm_4711.hprof exists, it tries vm_4711_1.hprof, then vm_4711_2.hprof, and so on. The
        // prefix is always cut from the first name, so counters never pile up as in _1_2.
        while (dumpFile.exists()) {
            String prefix = originalName.substring(0, originalName.length() - handle.getDumpExtension().length());
            outfile = prefix + "_" + (++suffix) + handle.getDumpExtension();
            dumpFile = new File(dumpFile.getParent(), outfile).getCanonicalFile();
        }
        if (!outfile.equals(originalName)) {
            console.println(Messages2.getMessage("file.exists.name.changed.to.0", outfile));
        }
        return dumpFile;
    }

    /**
     * Calls java.nio.file.Files.isWritable on the parent directory through reflection. A runtime
     * without those classes makes forName throw, and every exception from the lookup or the call
     * counts as writable.
     */
    private static boolean isWritable(File file) {
        try {
            Class<?> path = Class.forName("java.nio.file.Path");
            Method toPath = File.class.getDeclaredMethod("toPath");
            Class<?> files = Class.forName("java.nio.file.Files");
            Method isWritable = files.getDeclaredMethod("isWritable", path);
            return (Boolean)isWritable.invoke(null, toPath.invoke(file.getParentFile()));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Precedence: the -f path first; then, with -p, a default built from the handle's port value
     * and extension, so 4711 and .hprof give vm_4711.hprof; otherwise a prompt offering that
     * default.
     */
    private String askFileName(AgentHandle handle) throws InputClosedException {
        String defaultName = "vm_" + handle.getPort() + handle.getDumpExtension();

        if (options3.file != null) {
            return options3.file;
        } else if (options3.pid != null) {
            return defaultName;
        } else {
            console.printNote(Messages2.getMessage("hprof.extension.explanation.console", handle.getDumpExtension()));
            console.newLine();
            return console.readString(Messages2.getMessage("enter.file.name.for.hprof.console", handle.getDumpFormatName()), defaultName);
        }
    }

    @Override
    protected String getProgramName() {
        return "jpdump";
    }

    public static void main(String[] args) throws InputClosedException {
        run(new HprofApplication(), args);
    }
}
