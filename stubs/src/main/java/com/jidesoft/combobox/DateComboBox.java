// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** Combo box for a date (and optionally time); the popup is a date spinner with an OK button. */
public class DateComboBox extends AbstractComboBox {
    private DateFormat format = DateFormat.getDateInstance();
    private boolean timeDisplayed;

    public DateComboBox() {
        super();
        setEditable(false);
    }

    public Date getDate() {
        Object o = getSelectedItem();
        return o instanceof Date ? (Date) o : null;
    }

    public void setDate(Date date) {
        setSelectedItem(date);
    }

    public DateFormat getFormat() {
        return format;
    }

    public void setFormat(DateFormat format) {
        this.format = format;
        updateDisplay();
    }

    public boolean isTimeDisplayed() {
        return timeDisplayed;
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
    }

    @Override
    public String convertElementToString(Object item) {
        return item instanceof Date && format != null ? format.format((Date) item) : super.convertElementToString(item);
    }

    @Override
    public PopupPanel createPopupComponent() {
        PopupPanel panel = new PopupPanel();
        Date current = getDate() == null ? new Date() : getDate();
        JSpinner spinner = new JSpinner(new SpinnerDateModel(current, null, null, java.util.Calendar.DAY_OF_MONTH));
        spinner.setEditor(new JSpinner.DateEditor(spinner, timeDisplayed ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd"));
        panel.add(spinner, BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            panel.setSelectedObject(spinner.getValue());
            hidePopup();
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }
}
