// Stand-in for the commercial JIDE class of this name (com.jidesoft.plaf.basic), written only with the members this project calls.
package com.jidesoft.plaf.basic;

import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.popup.JidePopup;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Popup of an {@link ExComboBox}: shows the combo box's popup panel in a {@link JidePopup} below
 * it, or the plain item list when the combo box has no popup panel.
 */
public class ExComboBoxPopup extends BasicComboPopup {
    private PopupPanel popupPanel;
    private JidePopup panelPopup;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ExComboBoxPopup(JComboBox combo) {
        super(combo);
    }

    public PopupPanel getPopupPanel() {
        return popupPanel;
    }

    @Override
    public void show() {
        if (comboBox instanceof ExComboBox) {
            ExComboBox box = (ExComboBox) comboBox;
            PopupPanel panel = box.getPopupPanel();
            if (panel != null) {
                popupPanel = panel;
                panelPopup = new JidePopup();
                panelPopup.setOwner(box);
                panelPopup.getContentPane().setLayout(new BorderLayout());
                panelPopup.getContentPane().add(panel, BorderLayout.CENTER);
                Dimension d = panel.getPreferredSize();
                if (box.isStretchToFit()) {
                    d.width = Math.max(d.width, box.getWidth());
                }
                panelPopup.setPreferredSize(d);
                box.customizePopup(panelPopup, panel);
                Point p = box.getLocationOnScreen();
                panelPopup.showPopup(p.x, p.y + box.getHeight());
                return;
            }
        }
        super.show();
    }

    @Override
    public void hide() {
        if (panelPopup != null) {
            panelPopup.hidePopup();
            panelPopup = null;
            return;
        }
        super.hide();
    }

    @Override
    public boolean isVisible() {
        return panelPopup != null ? panelPopup.isPopupVisible() : super.isVisible();
    }
}
