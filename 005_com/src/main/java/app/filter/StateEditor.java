/*
 * Provides an editor with no visible component whose visibility flag follows the enabled state of
 * the settings object in its context, when that object is Switchable. Title and property lookups
 * go straight to the context.
 */
package app.filter;

import javax.swing.JComponent;

final class StateEditor
extends EditorBase
implements EditorContract
{
    private EditorContext2 context;

    private boolean enabledFlag;

    public StateEditor(final EditorContext2 context) {
        super();
        this.context = context;
        Object settings = this.context.get(EditorContext2.SETTINGS);
        if (settings instanceof Switchable) {
            enabledFlag = ((Switchable) settings).isEnabled();
            if (Settings.DEBUG == 0) {
                return;
            }
        }
        // Used when the settings object is absent or not Switchable, so the editor starts out
        // visible.
        enabledFlag = true;
    }
    
    /**
     * Not supported.
     * 
     * @return nothing.
     */
    public JComponent getComponent() {
        // Callers must not request a component, since this editor has none to show.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Returns <code>true</code>.
     * 
     * @return <code>true</code>.
     */
    public boolean isReadable() {
        return true;
    }
    
    /**
     * Returns <code>false</code>.
     * 
     * @return <code>false</code>.
     */
    public boolean isNullable() {
        return false;
    }

    /**
     * Returns <code>true</code>.
     * 
     * @return <code>true</code>.
     */
    public boolean isEditableByUser() {
        return true;
    }

    public String getTitle() {
        return context.getTitle();
    }

    public Object getProperty(String name) {
        return context.get(name);
    }

    public boolean isVisible() {
        return enabledFlag;
    }

    public void setVisible(boolean flag) {
        enabledFlag = flag;
        // The settings object is looked up again on each call, so one stored after construction
        // also gets the new state.
        Object settings = this.context.get(EditorContext2.SETTINGS);
        if (settings instanceof Switchable) {
            ((Switchable) settings).setEnabled(flag);
        }
    }
}
