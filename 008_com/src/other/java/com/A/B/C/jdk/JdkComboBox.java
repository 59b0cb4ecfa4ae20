/*
 * Offers the configured JDKs from a registry in a combo box, led by a "[Select one]" placeholder.
 * selectJdk rebuilds the model and picks the JDK matching a stored home or name. A requested name
 * that matches nothing is added as a plain String, drawn in the warning colour as not configured.
 * The getters turn the selection back into values: a JdkInfo gives its name and home, a String
 * gives only its name, and the placeholder gives null or empty strings.
 */
package com.A.B.C.jdk;

import com.app.common.ui.Figure;
import com.app.common.ui.render.StyledCellRenderer;
import com.app.editor.code.model.JdkInfo;
import com.app.editor.code.model.JdkRegistry;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class JdkComboBox<C extends JdkInfo> extends Figure
{
    /**
     * Sentinel for the leading entry, selected when no JDK name is known.
     */
    private static final Object SELECT_ONE = new Object();
    public static final Color SECONDARY_COLOR = new Color(128, 128, 128);
    public static final Color WARNING_COLOR = new Color(255, 0, 0);

    private JdkRegistry<C> jdkRegistry;

    public JdkComboBox(JdkRegistry<C> jdkRegistry)
    {
        this.jdkRegistry = jdkRegistry;
        setRenderer(new JdkCellRenderer());
    }

    public void selectJdk(String jdkName, String jdkHome)
    {
        // The model is rebuilt on every call, so it reflects the registry's current list.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(SELECT_ONE);

        for(C jdk: jdkRegistry.getConfig().getJdks()) {
            model.addElement(jdk);
        }

        // Home is matched before name, see findJdk.
        C jdkConfig = findJdk(jdkName, jdkHome);
        if(jdkConfig == null) {
            // An unknown non-empty name stays selectable as a String so it is not lost; an empty
            // name selects the placeholder.
            if(jdkName.length() > 0) {
                model.addElement(jdkName);
                model.setSelectedItem(jdkName);
            }
            else {
                model.setSelectedItem(SELECT_ONE);
            }
        }
        else {
            model.setSelectedItem(jdkConfig);
        }

        setModel(model);
    }

    /**
     * Any home match wins over name matches, e.g. if one entry has the same home and another the
     * same name, the first is returned; null means neither matched.
     */
    private C findJdk(String name, String home)
    {
        List<C> jdks = jdkRegistry.getConfig().getJdks();
        for(C jdkConfig: jdks) {
            if(jdkConfig.getHome().equals(home)) return jdkConfig;
        }

        for(C jdkConfig: jdks) {
            if(jdkConfig.getName().equals(name)) return jdkConfig;
        }

        return null;
    }

    public C getSelectedJdk()
    {
        Object selected = getSelectedItem();
        // Only JdkInfo entries count; the placeholder or an unconfigured String name gives null.
        return (selected instanceof JdkInfo) ? (C) selected : null;
    }

    public String getSelectedName()
    {
        Object selected = getSelectedItem();
        if(selected instanceof String) return (String) selected;
        else if(selected instanceof JdkInfo) return ((JdkInfo) selected).getName();
        else return "";
    }

    public String getSelectedHome()
    {
        Object selected = getSelectedItem();
        return (selected instanceof JdkInfo) ? ((JdkInfo) selected).getHome() : "";
    }

    private class JdkCellRenderer extends StyledCellRenderer
    {
        @Override
        protected void renderItem(StyledLabelBuilder builder, JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            // String values are names without a configured JDK, added by selectJdk.
            if(value instanceof String) {
                Color color = adjustColor(WARNING_COLOR);
                builder.add((String) value, color);
                builder.add(" [not configured]", color);
            }
            else if(value instanceof JdkInfo) {
                JdkInfo jdk = (JdkInfo) value;
                builder.add(jdk.getName());
                Color color = adjustColor(SECONDARY_COLOR);
                builder.add(" [", color);
                builder.add(jdk.getDetail(), color);
                builder.add("]", color);
            }
            else if(value == SELECT_ONE) {
                builder.add("[Select one]");
            }
        }
    }
}
