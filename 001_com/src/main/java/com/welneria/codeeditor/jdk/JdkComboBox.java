/*
 * Lists the configured JDKs of an EditorHost behind a leading placeholder item, and can also hold
 * a name that matches no configured JDK. reload rebuilds the whole model from the host's current
 * models and picks the selection. The getters then report the selected JDK, its name or its home
 * path, giving an empty string or null where there is none.
 */
package com.welneria.codeeditor.jdk;

import com.welneria.codeeditor.config.EditorModel;
import com.welneria.codeeditor.config.EditorHost;
import com.welneria.framework.gui.Messages;
import javax.swing.JComboBox;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * Combo box for selecting a JRE or JDK instance.
 * 
 * @param <C> the type of JDK (must extend EditorModel)
 */
public class JdkComboBox<C extends EditorModel> extends JComboBox<Object> {

    /**
     * Plain object that marks the "select one" item. The renderer matches it by reference, and the
     * getters treat it as no selection.
     */
    private static final Object placeholder = new Object();

    public static final Color SECONDARY_COLOR = new Color(128, 128, 128);

    private EditorHost<C> jdkList;

    public JdkComboBox(EditorHost<C> jdkList) {
        this.jdkList = jdkList;
        setRenderer(new JdkCellRenderer());
    }

    public void reload(String name, String homePath) {
        DefaultComboBoxModel jdkModel = new DefaultComboBoxModel();
        jdkModel.addElement(placeholder);
        for(EditorModel jdk : jdkList.getContext().getModels())
            jdkModel.addElement(jdk);

        C jdk = findJdk(name, homePath);
        // With no match, a non-empty name is added as a String entry and selected, so it stays
        // visible as an unconfigured choice. An empty name selects the placeholder.
        if(jdk == null) {
            if(!name.isEmpty()) {
                jdkModel.addElement(name);
                jdkModel.setSelectedItem(name);
            }
            else
                jdkModel.setSelectedItem(placeholder);
        }
        else
            jdkModel.setSelectedItem(jdk);

        setModel(jdkModel);
    }

    /**
     * Home path wins over name: for name "jdk17" and home "/opt/a", a model at /opt/a is returned
     * even when another model is named jdk17.
     */
    private C findJdk(String name, String homePath) {
        List list = jdkList.getContext().getModels();
        for(EditorModel jdk : (List<EditorModel>)list) {
            if(jdk.getHomePath().equals(homePath))
                return (C)jdk;
        }
        for(EditorModel jdk : (List<EditorModel>)list) {
            if(jdk.getName().equals(name))
                return (C)jdk;
        }
        return null;
    }

    public C getSelectedJdk() {
        Object selectedItem = getSelectedItem();
        return selectedItem instanceof EditorModel ? (C)selectedItem : null;
    }

    public String getSelectedName() {
        Object selectedItem = getSelectedItem();
        // A String item is an unconfigured name and is returned as it is; the placeholder gives an
        // empty string.
        if(selectedItem instanceof String)
            return (String)selectedItem;
        else if(selectedItem instanceof EditorModel)
            return ((EditorModel)selectedItem).getName();
        else
            return "";
    }

    public String getSelectedHome() {
        Object selectedItem = getSelectedItem();
        // Only a configured model has a home, so both the placeholder and an unconfigured name
        // give an empty string.
        if(selectedItem instanceof EditorModel)
            return ((EditorModel)selectedItem).getHomePath();
        else
            return "";
    }

    private static class JdkCellRenderer extends StyledCellRenderer {

        @Override
        protected void appendItem(StyledLabelBuilder builder, JList list, Object value, int index, boolean selected, boolean focused) {
            Color color;
            // Unconfigured names appear in the warning color with a not-configured suffix.
            // Configured JDKs show their name followed by the home path in gray brackets.
            if(value instanceof String) {
                color = resolveColor(TextColors.WARNING_FOREGROUND);
                builder.add((String)value, color);
                builder.add(" [" + Messages.getString("not.configured.label") + "]", color);
            }
            else if(value instanceof EditorModel) {
                EditorModel jdk = (EditorModel)value;
                builder.add(jdk.getName());
                color = resolveColor(SECONDARY_COLOR);
                builder.add(" [", color);
                builder.add(jdk.getHomePath(), color);
                builder.add("]", color);
            }
            else if(value == placeholder)
                builder.add("[" + Messages.getString("select.one.label") + "]");
        }
    }
}
