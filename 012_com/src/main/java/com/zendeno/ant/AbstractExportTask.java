package com.zendeno.ant;

import com.zendeno.agent.VmExitState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;

/**
 * An abstract base class for the export tasks of ZendeNo.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractExportTask extends Task {
    private File exportExecutable;
    private File baseDir;
    private boolean ignoreErrors = false;
    private List<ExportPart> exportParts = new ArrayList<ExportPart>();

    public void init() throws BuildException {
        super.init();
        baseDir = VmExitState.getCodeDirectory();
        if (!VmExitState.isInJar()) {
            // When not running from a jar, the code directory is taken to sit two levels below the
            // tree root, and the executables are looked up in dist/bin of that root.
            baseDir = new File(baseDir.getParentFile().getParentFile(), "dist/bin"); // go from lib to dist/bin
        }
        if (VmExitState.isWindows()) {
            exportExecutable = new File(baseDir, getWindowsExecutable());
        } else {
            exportExecutable = new File(baseDir, getUnixExecutable());
        }
        // Checked in init, so a missing executable fails the build when the task is created,
        // before any attribute or nested element is processed.
        if (!exportExecutable.exists()) {
            throw new BuildException("The executable " + exportExecutable + " does not exist");
        }
    }

    /**
     * Returns the name of the export executable for unix platforms.
     */
    protected abstract String getUnixExecutable();

    /**
     * Returns the name of the export executable for windows platforms.
     */
    protected abstract String getWindowsExecutable();

    /**
     * Appends the snapshot files to the given command line list.
     */
    protected abstract void addSnapshotFiles(List<String> commandLine);

    /**
     * If set to true, errors will be ignored during the export.
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public void execute() throws BuildException {
        super.execute();
        Execute.runCommand(this, createCommandLine());
    }

    /**
     * Argument order is: optional shell, executable, snapshot arguments, global options, then for
     * each part its name, its options and its output file.
     */
    private String[] createCommandLine() throws BuildException {
        List<String> commandLine = new ArrayList<String>();
        if (!VmExitState.isWindows()) {
            // On non-Windows platforms the executable is handed to /bin/sh as a script rather than
            // started directly.
            commandLine.add("/bin/sh"); // run the executable through the shell
        }
        commandLine.add(exportExecutable.getPath());
        addSnapshotFiles(commandLine);
        addGlobalOptions(commandLine);
        for (ExportPart exportPart : exportParts) {
            addToCommandLine(exportPart, commandLine);
        }
        return (String[]) commandLine.toArray(new String[commandLine.size()]);
    }

    /**
     * Adds all global options based on the task parameters to the
     * given list, which is the current command line. This method can be
     * overridden to add other global options.
     */
    protected void addGlobalOptions(List<String> commandLine) {
        // Always emitted, so the executable receives -ignoreErrors=false when the attribute is not
        // set.
        commandLine.add(getOption("ignoreErrors", ignoreErrors));
    }

    /**
     * Creates and returns a command line option string for a given parameter.
     * Note that no leading dashes are prepended for option names starting with
     * a dash.
     *
     * @param name  the name of the option
     * @param value the value as a boolean
     * @return the option string
     */
    protected String getOption(String name, boolean value) {
        return getOption(name, getBooleanArgument(value));
    }

    /**
     * Creates and returns a command line option string for a given parameter.
     * Note that no leading dashes are prepended for option names starting with
     * a dash.
     *
     * @param name  the name of the option
     * @param value the value as a string
     * @return the option string
     */
    protected String getOption(String name, String value) {
        // For example, ("ignoreErrors", "true") gives "-ignoreErrors=true" and ("-x", "1") gives
        // "-x=1". The value is neither quoted nor escaped.
        return (name.startsWith("-") ? "" : "-") + name + "=" + value;
    }

    /**
     * Returns the list of export parts.
     */
    protected List<ExportPart> getExportParts() {
        // Returns the live list, not a copy; subclasses add their checked parts to it.
        return exportParts;
    }

    private void addToCommandLine(ExportPart exportPart, List<String> commandLine) {
        // name and file are non-null here only because every part that reaches the list went
        // through check() first.
        commandLine.add(exportPart.name);
        for (Option option : exportPart.options) {
            commandLine.add(getOption(option.name, option.value));
        }
        commandLine.add(exportPart.file.getPath());
    }

    private String getBooleanArgument(boolean value) {
        return value ? "true" : "false";
    }


    /**
     * An option to an export part.
     */
    public static class Option {
        private String name;
        private String value;

        public Option() {
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Trims name in place. value may be an empty string, which gives an option such as
         * "-name=".
         */
        private void check() throws BuildException {
            if (name == null) {
                throw new BuildException("The property 'name' of all option elements must be set.");
            }
            name = name.trim();
            if (name.length() == 0) {
                throw new BuildException("The property 'name' of all option elements must not be empty.");
            }

            if (value == null) {
                throw new BuildException("The property 'value' of all option elements must be set.");
            }
        }
    }

    /**
     * An abstract base class for the export parts, e.g. views or comparisons
     * that need to be exported.
     */
    public static abstract class ExportPart {
        private String name;
        private File file;
        private List<Option> options = new ArrayList<Option>();

        public ExportPart() {
        }

        public void addConfiguredOption(Option option) {
            // Validates before adding, so an incomplete option fails the build while the XML is
            // configured, not when the executable runs.
            option.check();
            options.add(option);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFile(File file) {
            this.file = file;
        }

        /**
         * Trims name in place so surrounding whitespace in the attribute never reaches the command
         * line.
         */
        protected void check() throws BuildException {
            if (name == null) {
                throw new BuildException("The property 'name' of all " + getElementName() + " elements must be set.");
            }
            name = name.trim();
            if (name.length() == 0) {
                throw new BuildException("The property 'name' of all " + getElementName() + " elements must not be empty.");
            }
            if (file == null) {
                throw new BuildException("The property 'outputFile' of all " + getElementName() + " elements must be set.");
            }
        }

        /**
         * Returns the name of the XML element that this model element
         * corresponds to.
         */
        protected abstract String getElementName();
    }
}
