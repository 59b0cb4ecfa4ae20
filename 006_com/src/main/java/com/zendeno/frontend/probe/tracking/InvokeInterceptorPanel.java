/*
 * Edits the class name of an InvokeInterceptorAction through a text field and a browse button. The
 * button opens an InterceptorClassWizard, which is created on first use and kept for later clicks.
 * The name of a chosen class is copied into the field. The field reaches the action only through
 * commit, which stores it trimmed.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.gui.FileDialogs;
import com.zendeno.action.InvokeInterceptorAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class InvokeInterceptorPanel 
    extends ActionPanel
    implements ActionListener
{
    private JTextField classNameField;
    private JButton browseButton;
    private InterceptorClassWizard wizard;
    
    public InvokeInterceptorPanel(ActionEditor host) {
        super(host);    
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == browseButton)
            openWizard();
    }

    /**
     * The label "className" moves focus to the class name field.
     */
    @Override
    public void setLabel(String text) {
        super.setLabel(text);
        if (text.equals("className"))
            classNameField.requestFocus();
    }

    @Override
    public void commit() {
        getInvokeAction().setClassName(classNameField.getText().trim());
        super.commit();
    }
    
    @Override
    protected void build() {
        super.build();
        InvokeInterceptorAction action = getInvokeAction();
        classNameField.setText(action.getClassName());
    }
    
    private InvokeInterceptorAction getInvokeAction() {
        return (InvokeInterceptorAction) getItem();
    }
        
    @Override
    protected void initCellRenderer() {
        super.initCellRenderer();
        classNameField = new JTextField();        
        styleTextField(classNameField);
        browseButton = FileDialogs.createBrowseButton();
        styleComponent(browseButton);
    }
    
    /**
     * Relies on initCellRenderer having already created the browse button.
     */
    @Override
    protected void addFocusBehavior() {
        super.addFocusBehavior();
        browseButton.addActionListener(this);
    }
    
    @Override
    protected JComponent createExtraComponent() {
        // Three columns (label, growing field and button), with no gap between the field and the
        // button.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]0[]", "[]"));
        styleComponent(p);
        p.add(styleComponent(new JLabel("Interceptor class:")));
        p.add(classNameField);
        p.add(browseButton);
        return p;
    }
    
    private void openWizard() {
        // Keeping one wizard lets searchIfPending reuse its last results while the class path is
        // unchanged.
        if (wizard == null)
            wizard = new InterceptorClassWizard(getEditor());
        
        ClassEntry entry = wizard.searchIfPending();
        // A null entry leaves the field as it was.
        if (entry != null)
            classNameField.setText(entry.getClassName());
    }
}
