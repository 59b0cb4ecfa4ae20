package com.zendeno.frontend;

import jargs.gnu.CmdLineParser;

/**
 * jargs CmdLineParser that adds a boolean "help" option on every parse and records whether it was
 * given. Parse errors are reported by printing a message and calling the owner's printUsage.
 * Subclasses register their own options before they call parseOptions.
 */
public class OptionParser extends CmdLineParser
{
    private boolean helpRequested;
    final CommandLineApplication owner;

    protected OptionParser(CommandLineApplication owner2)
    {
        super();
        owner = owner2;
    }

    public boolean isHelpRequested()
    {
        return helpRequested;
    }

    public void parseOptions(String[] args)
    {
        try
        {
            Option helpOption = addBooleanOption("help");
            parse(args);
            helpRequested = toBoolean(getOptionValue(helpOption));
        }
        catch (OptionException e)
        {
            // The exception is not rethrown, so helpRequested stays false and the option values
            // are left as the failed parse produced them.
            reportUsageError(e.getMessage());
        }
    }

    protected void reportUsageError(String s)
    {
        System.err.println("Usage error: " + s);
        owner.printUsage();
    }

    protected boolean toBoolean(Object value)
    {
        // An absent option yields null from getOptionValue, which counts as false.
        if (value == null)
        {
            return false;
        }
        else
        {
            return (Boolean)value;
        }
    }
}
