/*
 * Dialog asking for a checkout time as a whole number through a labeled spinner, read back with
 * getCheckoutTime.
 */
package com.welneria.framework.g;

import com.welneria.framework.gui.BaseDialog2;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CheckoutTimeDialog extends BaseDialog2 {
    private JSpinner timeSpinner;

    public CheckoutTimeDialog(Window parent) {
        super(parent);
        initDialog();
    }

    @Override
    protected int getInitialWidth() {
        return -1;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    @Override
    protected String getDialogTitle() {
        return Messages.get("select.checkout.time.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Starts at 1 and steps by 1 within 1 to 99, so getCheckoutTime returns a value in that
        // range.
        timeSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 5", "[][]"));
        panel.add(new JLabel(Messages.get("checkout.time.label")));
        panel.add(timeSpinner);
        return panel;
    }

    public int getCheckoutTime() {
        // The model was built from int arguments, so its values are Integer and the cast holds;
        // this reads the spinner, so createComponents must have run.
        return (Integer) timeSpinner.getValue();
    }
}
