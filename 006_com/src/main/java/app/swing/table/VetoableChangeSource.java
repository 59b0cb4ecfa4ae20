/*
 * Lets listeners be registered for vetoable changes of every attribute or of one named attribute,
 * with a matching removal method for each.
 */
package app.swing.table;

import java.beans.VetoableChangeListener;

/**
 * An object that can fire vetoable changes.
 */
public interface VetoableChangeSource {

    void addVetoableChangeListener(VetoableChangeListener listener);

    void removeVetoableChangeListener(VetoableChangeListener listener);

    void addVetoableChangeListener(String attribute, VetoableChangeListener listener);

    void removeVetoableChangeListener(String attribute, VetoableChangeListener listener);
}
