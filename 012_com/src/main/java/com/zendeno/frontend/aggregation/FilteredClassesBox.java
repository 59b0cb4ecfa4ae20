/*
 * Combo box offering every FilteredClassesHandling value, plus a property descriptor whose allowed
 * values are the SEPARATE and ADD_TO_CALLER keys joined by a bar.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.frontend.detail.NameHolder;

import javax.swing.JComboBox;

public class FilteredClassesBox extends JComboBox {
    public static final String FILTERED_CLASSES = "filteredclasses";

    public static final NameHolder FILTERED_CLASSES_PROPERTY =
            new NameHolder(FILTERED_CLASSES,
                           FilteredClassesHandling.SEPARATE.getKey() + "|" + FilteredClassesHandling.ADD_TO_CALLER.getKey(),
                           "Selects if filtered classes should be shown separately or be added to the calling class. " +
                           "The default value is to show filtered classes separately.");

    public FilteredClassesBox() {
        super(FilteredClassesHandling.values());
    }

    /**
     * Looks the name up with FilteredClassesHandling.fromKey; when that gives null, the selection
     * is left unchanged, a message goes to standard error and false is returned.
     */
    public boolean selectByName(String name) {
        FilteredClassesHandling fch = FilteredClassesHandling.fromKey(name);
        if (fch == null) {
            System.err.println("Could not find filtered classes handling type with name \"" + name + "\"");
            return false;
        }
        else {
            setSelectedItem(fch);
            return true;
        }
    }

    /**
     * The cast holds because the box is filled only with FilteredClassesHandling values.
     */
    public FilteredClassesHandling getSelectedHandling() {
        return (FilteredClassesHandling)getSelectedItem();
    }

    public void setSelectedHandling(FilteredClassesHandling filteredClassesHandling) {
        setSelectedItem(filteredClassesHandling);
    }

    /**
     * Returns the selected item's toString, which is not necessarily the key that selectByName
     * accepts.
     */
    public String getSelectedName() {
        return getSelectedItem().toString();
    }
}
