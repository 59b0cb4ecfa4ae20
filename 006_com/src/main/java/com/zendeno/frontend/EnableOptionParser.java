/*
 * Parses the options of an enable command. It registers pid, gui, port, offline, config, id and
 * noinput with short and long names, lets the base class parse them, and copies the results into
 * package-visible fields. Absent integer and string options stay null and absent booleans become
 * false. It then checks which option combinations are allowed.
 */
package com.zendeno.frontend;

class EnableOptionParser extends OptionParser
{
    final EnableApplication application;
    Integer pid;
    boolean gui;
    Integer port;
    boolean offline;
    String config;
    String id;
    boolean noInput;

    EnableOptionParser(EnableApplication application2)
    {
        super(application2);
        application = application2;
    }

    @Override
    public void parseOptions(String[] args)
    {
        Option pidOption = addIntegerOption('d', "pid");
        Option guiOption = addBooleanOption('g', "gui");
        Option portOption = addIntegerOption('p', "port");
        Option offlineOption = addBooleanOption('o', "offline");
        Option configOption = addStringOption('c', "config");
        Option idOption = addStringOption('i', "id");
        Option noInputOption = addBooleanOption('n', "noinput");
        super.parseOptions(args);

        pid = (Integer) getOptionValue(pidOption);
        gui = toBoolean(getOptionValue(guiOption));
        port = (Integer) getOptionValue(portOption);
        offline = toBoolean(getOptionValue(offlineOption));
        config = (String) getOptionValue(configOption);
        id = (String) getOptionValue(idOption);
        noInput = toBoolean(getOptionValue(noInputOption));
        
        // reportUsageError prints and calls printUsage without throwing, so the checks below still
        // run unless printUsage ends the process.
        if (gui && offline)
        {
            reportUsageError("cannot specify --gui and --offline at the same time.");
        }
        // Only with noinput must a mode and its value be given: gui needs a port and offline needs
        // a config. Example: "--noinput --offline" without "--config" reports "Specify --config."
        if (noInput)
        {
            if (!gui && !offline)
            {
                reportUsageError("specify either --gui or --offline.");
            }
            if (gui && port == null)
            {
                reportUsageError("Specify --port.");
            }
            if (offline && config == null)
            {
                reportUsageError("Specify --config.");
            }
        }
    }
}
