/*
 * Attaches to a locally running JVM and writes an HPROF heap dump of it to a file. main fills the
 * shared DumpOptions from the command line, then dumpHeap runs prepare, attaches to the VM,
 * decides whether unreferenced objects are included, resolves a free file name and asks the
 * attached VM to write the dump, ending with finish. When a PID is given, every answer comes from
 * the options, so no question is asked. Otherwise the console prompts, offering the defaults "no"
 * and vm_<id>.hprof.
 */
package com.zendeno.frontend;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.zendeno.frontend.attach.AttachedVm;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class HprofApplication extends CommandLineApplication {
    /**
     * Filled by parseOptions in main before dumpHeap reads pid, dumpUnreferenced and fileName from
     * it.
     */
    private DumpOptions options = new DumpOptions(this);

    @Override
    protected void showUsage() {
        System.out.println("Usage: jpdump [options]");
        System.out.println();
        System.out.println("jpdump saves an HPROF heap dump from a locally running JVM to a file.");
        System.out.println("The HPROF file can then be opened in the ZendeNo GUI.");
        System.out.println();
        System.out.println("* if no argument is given, jpdump lists all locally running JVMs.");
        System.out.println("* with the following arguments you can partially or completely supply all");
        System.out.println("  user input on the command line:");
        System.out.println();
        System.out.println("  -p  --pid=PID      The PID of the JVM whose heap should be dumped");
        System.out.println("                     With a specified PID, no further questions will by asked.");
        System.out.println("  -a  --all          Save all objects. If not specified, only live objects are");
        System.out.println("                     dumped");
        System.out.println("  -f  --file=PATH    Path to the dump file. If not specified, the dump file");
        System.out.println("                     <VM name>.hprof is written in the current directory.");
        System.out.println("                     If the file already exists, a number is appended.");
        System.out.println("  -h  --help         Show this help");
        System.out.println();
        System.out.println("Note that the JVM has to be running as the same user as jpdump, otherwise");
        System.out.println("ZendeNo cannot connect to it.");
        if (Util.isWindows()) {
            System.out.println("An exception are Windows services running under the local system account if you");
            System.out.println("list them interactively with jpdump.");
        }
        System.out.println();
        // Exits with status 0 after printing, so control never returns to the caller.
        System.exit(0);
    }

    private void dumpHeap() throws UserCanceledException {
        // prepare and finish bracket the whole dump, and finish also runs after the caught attach,
        // cancel and IO failures because every catch falls through to it.
        prepare();
        try {
            // A null result skips the dump but still reaches finish.
            AttachedVm attachedVm = attach(DumpScope.ALL, this.options.pid);
            if (attachedVm != null) {
                boolean dumpUnreferenced = shouldDumpUnreferenced();
                File file = resolveDumpFile(attachedVm);
                console.println();
                console.println("Creating heap dump file " + file + " ...");
                attachedVm.dumpHeap(file.getPath(), dumpUnreferenced);
            }
        } catch (AttachNotSupportedException e) {
            console.println("ERROR: Attaching is not supported: " + e.getMessage());
            e.printStackTrace();
        } catch (UserCanceledException e) {
        } catch (IOException e) {
            // A cancel during the later prompts is swallowed by the catch just above, so it ends
            // quietly.
            handleException(e);
        }
        finish();
    }

    private boolean shouldDumpUnreferenced() throws UserCanceledException {
        // With a PID on the command line the -a flag decides; otherwise the user is asked and "no"
        // is the default.
        if (this.options.pid != null) {
            return this.options.dumpUnreferenced;
        }
        return this.console.askYesNo("Do you want to dump unreferenced objects as well?", false);
    }

    private File resolveDumpFile(AttachedVm attachedVm) throws UserCanceledException, IOException {
        String dumpName = chooseFileName(attachedVm);
        String extension = DumpFormat.HPROF.getExtension();
        // The extension check ignores case, so "heap.HPROF" keeps its name while "heap" becomes
        // "heap.hprof".
        if (!dumpName.toLowerCase().endsWith(extension)) {
            dumpName = dumpName + extension;
        }
        File canonicalFile = new File(dumpName).getCanonicalFile();
        // If the target directory is not writable, only the file name is kept and it is placed in
        // the user's home directory.
        if (!Files.isWritable(canonicalFile.getParentFile().toPath())) {
            canonicalFile = new File(System.getProperty("user.home"), canonicalFile.getName());
            this.console.println("The file is not writable, it will be saved to your home directory instead.");
        }
        String name = canonicalFile.getName();
        String uniqueName = name;
        int counter = 0;
        // Tries numbered names until one does not exist, e.g. heap.hprof taken gives heap_1.hprof,
        // then heap_2.hprof. Cutting extension.length() characters works because the name was made
        // to end with the extension above.
        for (; canonicalFile.exists(); canonicalFile = new File(canonicalFile.getParent(), uniqueName).getCanonicalFile()) {
            uniqueName = name.substring(0, name.length() - extension.length()) + "_" + ++counter + extension;
        }
        // The name differs only if at least one collision occurred.
        if (!uniqueName.equals(name)) {
            this.console.println("The file exists. The file name has been changed to " + uniqueName);
        }
        return canonicalFile;
    }

    private String chooseFileName(AttachedVm attachedVm) throws UserCanceledException {
        // Built from the attached VM's id and used either directly or as the prompt default.
        String defaultName = "vm_" + attachedVm.getId() + ".hprof";
        // An explicit file name wins over both the PID rule and the prompt.
        if (this.options.fileName != null) {
            return this.options.fileName;
        }
        if (this.options.pid != null) {
            return defaultName;
        }
        console.more("Dump files with an .hprof extension can be opened in ZendeNo. If you do not specify that extension, it will be added automatically.");
        console.println();
        return console.askString("Please enter a file name for saving the HPROF dump", defaultName);
    }

    public static void main(String[] args) throws UserCanceledException {
        HprofApplication application = new HprofApplication();
        try {
            application.parseOptions(args, application.options);
            application.dumpHeap();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
