package com.welneria.jdk.settings;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JreType;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.HelpPanel;

import java.awt.Window;

import javax.swing.JLabel;

/**
 * Panel to choose between a configured JDK and the runtime JRE.
 */
public class RuntimeJrePanel
    extends AbstractJdkPanel
{
    private String extraNote;

    /**
     * Constructor.
     *
     * @param owner
     *        the owner window for the configuration dialog
     * @param settingsHolder
     *        contains jdk settings to use
     * @param changeListener
     *        holds the selected type
     * @param changeNotifier
     *        notified when the selection changes, may be null
     * @param extraNote
     *        optional note text after the standard note
     * @param title
     *        name passed to the configuration dialog
     */
    public RuntimeJrePanel(Window owner,
                             SettingsHolder settingsHolder,
                             EnumSetting changeListener,
                             HelpPanel changeNotifier,
                             String extraNote,
                             String title)
    {
        // init is deferred so extraNote is assigned before addExtraControls reads it.
        super(owner, settingsHolder, changeListener, changeNotifier, title, false);
        this.extraNote = extraNote;
        init();
    }
    
    /**
     * Get the enum class for this panel.
     *
     * @return the enum class for this panel
     */
    protected Class getEnumClass()
    {
        return JreType.class;
    }

    /**
     * Get the row constraints for the panel.
     *
     * @return the row constraints for the panel
     */
    protected String getRowConstraints()
    {
        // The first row holds the note, the second the runtime JRE button and its label; the base
        // class adds one more row.
        return "[]para[nogrid]";
    }

    /**
     * Add any optional controls.
     */
    protected void addExtraControls()
    {
        // extraNote is appended without a separator, so callers supply any leading space; a null
        // note would print as "null".
        add(new WrappingTextLabel("The runtime libraries of the configured JDK will be used for code completion " +
                                  "and script compilation." + extraNote), "spanx, growx");
        add(getTypeCombo().getButton(JreType.RUNTIME_JRE));
        add(new JLabel("(reduced code completion functionality)"));
    }

    /**
     * Get the type that uses a configured JDK.
     *
     * @return the JDK type
     */
    protected JreType getJdkType()
    {
        return JreType.JDK;
    }

    /**
     * Get the default type.
     *
     * @return the default type
     */
    protected Enum getDefaultType()
    {
        // The JDK type is the one that enables the combo and configure button.
        return getJdkType();
    }
}
