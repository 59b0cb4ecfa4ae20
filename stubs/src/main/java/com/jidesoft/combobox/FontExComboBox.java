// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.Font;

/** {@link ExComboBox} for choosing a font; the popup is a {@link FontChooserPanel}. */
public class FontExComboBox extends ExComboBox {
    public FontExComboBox() {
        super();
        setType(Font.class);
        setPopupVolatile(true);
    }

    public Font getSelectedFont() {
        Object o = getSelectedItem();
        return o instanceof Font ? (Font) o : null;
    }

    public void setSelectedFont(Font font) {
        setSelectedItem(font);
    }

    protected PopupPanel createFontChooserPanel() {
        return new FontChooserPanel();
    }

    @Override
    public PopupPanel createPopupComponent() {
        PopupPanel panel = createFontChooserPanel();
        if (panel instanceof FontChooserPanel) {
            ((FontChooserPanel) panel).setSelectedFont(getSelectedFont());
        }
        return panel;
    }
}
