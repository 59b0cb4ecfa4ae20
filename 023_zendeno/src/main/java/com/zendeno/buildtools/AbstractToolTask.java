/*
 * Builds the argument list shared by the export-style tools: first the input files chosen by a
 * subclass, then the common ignoreErrors and CSV separator options, then one group per export
 * element. ExecutableTask.buildCommandLine calls buildArguments only after it has added the
 * executable path and mapping options, so these arguments always come after those. Subclasses
 * supply addInputArgs and may extend addOptions. ExportElement and Option only hold values, and
 * they are validated when the arguments are built.
 */
package com.zendeno.buildtools;

import java.io.File;
import java.util.List;

/**
 * Base class for the snapshot tool tasks that write export elements to output files.
 * <p/>
 */
public abstract class AbstractToolTask extends ExecutableTask
{

    private final boolean ignoreErrors;
    private final String csvSeparator;
    private final List<ExportElement> exportElements;

    public AbstractToolTask(File baseDir, String executableBaseName, File mappingFile,
            boolean ignoreErrors, String csvSeparator, List<ExportElement> exportElements)
    {
        super(baseDir, executableBaseName, mappingFile);
        this.ignoreErrors = ignoreErrors;
        this.csvSeparator = csvSeparator;
        this.exportElements = exportElements;
    }

    /**
     * The order is fixed: inputs, then global options, then each export element with its own
     * options and output file. Each element is validated just before its arguments are added. So
     * if a later element is invalid, the exception comes after earlier arguments are already in
     * the list.
     */
    @Override
    protected void buildArguments(List<String> args) throws InvalidConfigException
    {
        addInputArgs(args);
        addOptions(args);
        for (ExportElement exportElement : exportElements) {
            exportElement.validate();
            addExportElement(exportElement, args);
        }
    }

    /**
     * Adds the arguments denoting the input files to be processed.
     * @throws InvalidConfigException if there is a problem with the configuration
     */
    protected abstract void addInputArgs(List<String> args) throws InvalidConfigException;
    
    protected void addOptions(List<String> args)
    {
        args.add(formatOption("ignoreErrors", ignoreErrors));
        // ignoreErrors is always passed, as true or false. An empty separator adds no option at
        // all.
        if (!csvSeparator.isEmpty())
            args.add(formatOption("csvseparator", csvSeparator));
    }

    /**
     * For an element named "class" with option "x"="1" and output file out.csv, this appends
     * "class", "-x=1", "out.csv". Element and option names are trimmed, but option values are
     * passed unchanged.
     */
    private void addExportElement(ExportElement exportElement, List<String> args)
    {
        args.add(exportElement.name.trim());
        for (Option option : exportElement.options)
            args.add(formatOption(option.name.trim(), option.value));
        args.add(exportElement.outputFile.getPath());
    }

    public static class ExportElement
    {
        private final String name;
        private final File outputFile;
        private final List<Option> options;

        public ExportElement(String name, File outputFile, List<Option> options)
        {
            this.name = name;
            this.outputFile = outputFile;
            this.options = options;
        }

        /**
         * Checks run in order, and the first failing one throws, including the checks of the
         * nested options in list order.
         */
        protected void validate() throws InvalidConfigException
        {
            if (name == null)
                throw new InvalidConfigException("The property 'name' of all export elements must be set.");
            if (name.length() == 0)
                throw new InvalidConfigException("The property 'name' of all export elements must not be empty.");
            if (outputFile == null)
                throw new InvalidConfigException("The property 'outputFile' of all export elements must be set.");
            for (Option option : options)
                option.validate();
        }
    }

    public static class Option
    {
        private final String name;
        private final String value;

        public Option(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        private void validate() throws InvalidConfigException
        {
            if (name == null)
                throw new InvalidConfigException("The property 'name' of all option elements must be set.");
            if (name.length() == 0)
                throw new InvalidConfigException("The property 'name' of all option elements must not be empty.");
            if (value == null)
                throw new InvalidConfigException("The property 'value' of all option elements must be set.");
        }
    }

}
