/*
 * Combo box listing the JVMs of the global JvmCatalog. Its renderer shows each entry's name, then
 * its description in brackets in the inactive text color. The static refreshModel rebuilds a
 * DefaultComboBoxModel from the catalog and keeps the current choice by id, falling back to the
 * catalog's default id.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.GuiConstants;
import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.welneria.framework.gui.TextColors;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.jvm.JvmCatalog;
import com.zendeno.config.jvm.JvmInfo;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class JreComboBox extends TypedComboBox<JvmInfo> {

    private static class JreListRenderer extends StyledCellRenderer {
        @Override
        protected void appendItem(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (value instanceof JvmInfo) {
                JvmInfo jvmInfo = (JvmInfo) value;
                builder.add(jvmInfo.getName());

                Color gray = resolveColor(TextColors.INACTIVE);
                builder.add(" [", gray);
                builder.add(jvmInfo.getDescription(), gray);
                builder.add("]", gray);
            } else {
                // Any other value, such as a null selection, shows a bracketed not-configured
                // marker in the alert color.
                builder.add("[" + Messages.getString("not.configured.label") + "]", GuiConstants.ALERT_COLOR);
            }
        }
    }

    public static void refreshModel(DefaultComboBoxModel<JvmInfo> jreModel) {
        // Read before removeAllElements, which also clears the model's selection.
        JvmInfo selectedJre = (JvmInfo) jreModel.getSelectedItem();
        JvmCatalog catalog = ConfigManager.getInstance().getJvmCatalog();
        List<JvmInfo> jres = catalog.getJvms();
        jreModel.removeAllElements();
        for (JvmInfo jre : jres) {
            jreModel.addElement(jre);
        }
        JvmInfo selection = null;
        if (selectedJre != null) {
            // Matching by id makes the catalog's current JvmInfo instance the selection. If the
            // old JVM is no longer found, the default id is tried next.
            selection = catalog.findById(selectedJre.getId());
        }
        if (selection == null) {
            selection = catalog.findById(catalog.getDefaultId());
        }
        jreModel.setSelectedItem(selection);
    }

    public JreComboBox() {
        setRenderer(new JreListRenderer());
        setName("jres");
    }

    public void selectByName(String selectedJre) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            // Compares ids, not display names. The first match wins, and with no match the
            // selection stays as it was.
            if (getItemAt(i).getId().equals(selectedJre)) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public void selectJre(JvmInfo selectedJre) {
        setSelectedItem(selectedJre);
    }

    public JvmInfo getSelectedJre() {
        return (JvmInfo) getSelectedItem();
    }

    public void reloadModel() {
        // The cast needs a DefaultComboBoxModel; any other model type throws ClassCastException.
        refreshModel((DefaultComboBoxModel<JvmInfo>) getModel());
    }

}
