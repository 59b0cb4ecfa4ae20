/*
 * Keeps one filter history per key: the combo box items, the last committed text, and an updating
 * flag. reset and setItems raise the flag while they change the combo model, so
 * ViewFilterPanel.actionPerformed ignores the action events those changes cause. The finally
 * blocks lower the flag even when a change fails.
 */
package com.zendeno.frontend.export;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class FilterModel {
    DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    String selectedText = "";
    boolean updating = false;

    public void reset() {
        updating = true;
        try {
            clearSelection();
        } finally {
            updating = false;
        }
    }

    public void setItems(List value) {
        updating = true;
        try {
            comboModel.removeAllElements();
            if (value != null) {
                for (String entry : (List<String>) value) {
                    comboModel.addElement(entry);
                }
            }
            clearSelection();
        } finally {
            updating = false;
        }
    }

    private void clearSelection() {
        comboModel.setSelectedItem("");
        selectedText = "";
    }
}
