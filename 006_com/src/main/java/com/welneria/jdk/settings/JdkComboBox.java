package com.welneria.jdk.settings;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.gui.NoMinWidthComboBox;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box for selecting a configured JDK.
 */
public class JdkComboBox
    extends NoMinWidthComboBox
{
    /**
     * Placeholder entry, always first in the model, recognised by identity.
     */
    static final Object SELECT_ONE = new Object();

    public final static Color GRAY_COLOR = new Color(128, 128, 128);
    public final static Color RED_COLOR  = new Color(255, 0, 0);

    private SettingsHolder jdkRegistry;

    /**
     * Creates a new instance of this class.
     *
     * @param jdkRegistry
     *        data for the combo
     */
    public JdkComboBox(SettingsHolder jdkRegistry)
    {
        this.jdkRegistry = jdkRegistry;

        setRenderer(new JdkComboRenderer(this));
    }

    /**
     * Reload the list of configured JDKs.
     *
     * @param jdkName
     *        the JDK name to use to lookup the JDK
     * @param jdkHome
     *        the JDK home to use to lookup the JDK
     */
    public void reloadModel(String jdkName, String jdkHome)
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();

        model.addElement(SELECT_ONE);

        for (JavaOptions jdk : (List<JavaOptions>)jdkRegistry.getEditorSettings().getClasspathEntries())
        {
            model.addElement(jdk);
        }

        JavaOptions selectedJdk = findJdk(jdkName, jdkHome);

        if (selectedJdk == null)
        {
            if (jdkName.length() > 0)
            {
                // Kept as a plain String so the renderer and getters can tell an unconfigured name
                // from a JavaOptions entry.
                model.addElement(jdkName);
                model.setSelectedItem(jdkName);
            }
            else
            {
                model.setSelectedItem(SELECT_ONE);
            }
        }
        else
        {
            model.setSelectedItem(selectedJdk);
        }

        setModel(model);
    }

    /**
     * Lookup the JDK by home, then by name.
     *
     * @param jdkName
     *        the JDK name to use to lookup the JDK
     * @param jdkHome
     *        the JDK home to use to lookup the JDK
     */
    private JavaOptions findJdk(String jdkName, String jdkHome)
    {
        List jdks = jdkRegistry.getEditorSettings().getClasspathEntries();

        for (JavaOptions jdk : (List<JavaOptions>)jdks)
        {
            if (jdk.getJavaHome().equals(jdkHome))
            {
                return jdk;
            }
        }

        for (JavaOptions jdk : (List<JavaOptions>)jdks)
        {
            if (jdk.getName().equals(jdkName))
            {
                return jdk;
            }
        }

        return null;
    }

    /**
     * Get the selected JDK.
     *
     * @return the selected JDK.
     */
    public JavaOptions getSelectedJdk()
    {
        Object selected = getSelectedItem();

        return (selected instanceof JavaOptions) ? (JavaOptions)selected : null;
    }

    /**
     * Get the name of the selected JDK.
     *
     * @return the selected name, or an empty string
     */
    public String getSelectedName()
    {
        Object selected = getSelectedItem();

        if (selected instanceof String)
        {
            return (String)selected;
        }

        return (selected instanceof JavaOptions) ? ((JavaOptions)selected).getName() : "";
    }

    /**
     * Get the home of the selected JDK.
     *
     * @return the selected home, or an empty string
     */
    public String getSelectedHome()
    {
        Object selected = getSelectedItem();

        return (selected instanceof JavaOptions) ? ((JavaOptions)selected).getJavaHome() : "";
    }
}
