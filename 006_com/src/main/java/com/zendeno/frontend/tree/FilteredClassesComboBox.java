/*
 * Combo box listing every CallingClassFilterMode value, with helpers that select a mode by its key
 * and read back the selection; a static CLI option offers the same choice from the command line.
 */
package com.zendeno.frontend.tree;

import com.zendeno.core.comm.command.CallingClassFilterMode;
import com.zendeno.cli.CliOption;

import javax.swing.JComboBox;

public class FilteredClassesComboBox extends JComboBox
{

    public static final String FILTER_KEY = "filteredclasses";
    public static final CliOption FILTER_OPTION;

    public FilteredClassesComboBox()
    {
        super(CallingClassFilterMode.values());
        setName("filteredClasses");
    }

    /**
     * Maps the key through CallingClassFilterMode.fromKey; an unknown key prints an error to
     * standard error, returns false and leaves the current selection unchanged.
     */
    public boolean selectByName(String name)
    {
        CallingClassFilterMode mode = CallingClassFilterMode.fromKey(name);
        if(mode == null)
        {
            System.err.println((new StringBuilder()).append("Could not find filtered classes handling type with name \"").append(name).append("\"").toString());
            return false;
        } else
        {
            setSelectedItem(mode);
            return true;
        }
    }

    public CallingClassFilterMode getHandling()
    {
        return (CallingClassFilterMode)getSelectedItem();
    }

    public void setHandling(CallingClassFilterMode handling)
    {
        setSelectedItem(handling);
    }

    public String getHandlingName()
    {
        return getSelectedItem().toString();
    }

    static 
    {
        // The value syntax lists the keys of the two modes joined by a bar; the option name is the
        // same text as FILTER_KEY.
        FILTER_OPTION = new CliOption("filteredclasses", (new StringBuilder()).append(CallingClassFilterMode.FILTERED_CLASSES_SEPARATELY.getKey()).append("|").append(CallingClassFilterMode.ADD_FILTERED_CLASSES_TO_CALLING_CLASS.getKey()).toString(), "Selects if filtered classes should be shown separately or be added to the calling class. The default value is to show filtered classes separately.");
    }
}
