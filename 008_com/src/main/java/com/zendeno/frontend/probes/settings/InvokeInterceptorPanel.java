/*
 * Edits the interceptor class name of an InvokeInterceptorAction through a text field and a browse
 * button. The button is wired in installFocusHandler and opens an InterceptorClassWizard. The
 * wizard is created on first use and then kept, so its cached class list survives repeated
 * browsing, and a chosen class name replaces the field text. update loads the stored name into the
 * field, and reset writes the trimmed text back before super.reset().
 */
package com.zendeno.frontend.probes.settings;

import com.sylanex.ui.chooser.ChosenClass;
import com.welneria.framework.gui.ButtonFactory;

import com.zendeno.action.InvokeInterceptorAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class InvokeInterceptorPanel extends TriggerPanel implements ActionListener {
    private JTextField classNameField;
    private JButton invokeButton;
    private InterceptorClassWizard wizard;

    public InvokeInterceptorPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // invokeButton is the only component given this listener, which is why the source is
        // checked.
        if (event.getSource() == invokeButton)
            showWizard();
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        if (message.equals("className"))
            classNameField.requestFocus();
    }

    @Override
    public void reset() {
        getSettings().setClassName(classNameField.getText().trim());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();
        InvokeInterceptorAction settings = getSettings();
        classNameField.setText(settings.getClassName());
    }

    private InvokeInterceptorAction getSettings() {
        return (InvokeInterceptorAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        classNameField = new JTextField();
        styleTextField(classNameField);
        invokeButton = ButtonFactory.createBrowseButton();
        styleComponent(invokeButton);
    }

    @Override
    protected void installFocusHandler() {
        super.installFocusHandler();
        invokeButton.addActionListener(this);
    }

    @Override
    protected JComponent createBody() {
        // Label, growing field and button share one row; the 0 gap keeps the button flush against
        // the field.
        JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]0[]", "[]"));
        styleComponent(result);
        result.add(styleComponent(new JLabel("Interceptor class:")));
        result.add(classNameField);
        result.add(invokeButton);
        return result;
    }

    private void showWizard() {
        if (wizard == null)
            wizard = new InterceptorClassWizard(getOwner());
        ChosenClass selected = wizard.selectInterceptor();
        // A null result, such as when no interceptor classes are available, leaves the current
        // text unchanged.
        if (selected != null) {
            classNameField.setText(selected.getClassName());
        }
    }
}
