/*
 * Shows the globally configured JREs in a combo box and reloads them from the global settings on
 * demand. refreshModel rebuilds any DefaultComboBoxModel from the settings list and restores a
 * selection, and reload applies it to this box's own model. A private renderer draws each entry as
 * its display name followed by a bracketed description, or as a warning label when the value is
 * not a Jre.
 */
package com.zendeno.frontend.application;

import com.welneria.b.b.javadoc.JdkComboBox;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.hyperlink.ListLabelRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;
import com.zendeno.settings3.Jre;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class JreComboBox extends GenericComboBox<Jre>
{
    public static void refreshModel(DefaultComboBoxModel<Jre> comboBoxModel)
    {
        // Captured before the model is cleared, because removeAllElements also drops the current
        // selection.
        Jre jreConfiguration = (Jre)comboBoxModel.getSelectedItem();

        AppSettings generalSettings = ConfigManager.getInstance().getGlobalSettings();
        List<Jre> jrel = generalSettings.getJvmConfigurations();
        comboBoxModel.removeAllElements();
        for (Jre jreConfig : jrel) {
            comboBoxModel.addElement(jreConfig);
        }

        Jre itemToSelect = null;
        // Matches by name, not identity, so the selection survives even if the settings return
        // different Jre instances. If no name matches, the entry for the default JVM id is tried,
        // and if that also finds nothing the selection becomes null.
        if (jreConfiguration != null) {
            itemToSelect = generalSettings.findJvmConfiguration(jreConfiguration.getName());
        }
        if (itemToSelect == null) {
            itemToSelect = generalSettings.findJvmConfiguration(generalSettings.getDefaultJvmId());
        }

        comboBoxModel.setSelectedItem(itemToSelect);
    }

    public JreComboBox()
    {
        setRenderer(new JreCellRenderer());
        setName("jres");
    }
    
    public void selectByName(String name)
    {
        // Selects the first item whose name equals the argument; with no match the selection is
        // left as it was.
        for (int i = 0, n = getItemCount(); i < n; i++) {
            if (getItemAt(i).getName().equals(name)) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public void selectJre(Jre jreConfig)
    {
        setSelectedItem(jreConfig);
    }

    public Jre getSelectedJre()
    {
        return (Jre)getSelectedItem();
    }
    
    public void reload()
    {
        // Assumes the model is a DefaultComboBoxModel; a model of another type would fail this
        // cast.
        refreshModel((DefaultComboBoxModel) getModel());
    }

    private static class JreCellRenderer extends ListLabelRenderer
    {
        @Override
        protected void customize(StyledLabelBuilder labelBuilder, JList list, Object value, int index,
                                 boolean isSelected, boolean cellHasFocus)
        {
            if (value instanceof Jre) {
                Jre jre = (Jre)value;
                labelBuilder.add(jre.getDisplayName());

                Color color = colorIfEnabled(JdkComboBox.NOT_CONFIGURED_COLOR);
                labelBuilder.add(" [", color);
                labelBuilder.add(jre.getDescription(), color);
                labelBuilder.add("]", color);
            }
            else {
                // Any non-Jre value, including null when nothing is selected, is drawn as a
                // not-configured label in the warning color.
                labelBuilder.add("[" + Messages2.getString("not.configured.label") + "]", ThemeColors.WARNING_FOREGROUND);
            }
        }
    }
}
