/*
 * Wizard page that lists the methods whose invocation fires the trigger, with an option to ignore
 * recursive calls. loadValues asks a connected profiling controller for classes, then copies the
 * methods and the flag from the trigger; saveValues writes them back. createControls builds the
 * editable list and the check box, which createPanel then lays out.
 */
package com.zendeno.frontend.b.j.config;

import com.welneria.framework.gui.ComponentGroup;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.trigger2.MethodInvocation;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.trigger.TriggerEditor;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodsPage extends TriggerConfigBase {
    private static final String PANEL_ID = MethodsPage.class.getName();
    private EditableStatePanel methodListPanel;
    private JCheckBox ignoreRecursiveBox;


    public MethodsPage(TriggerEditor owner) {
        super(owner, PANEL_ID);
    }


    @Override
    protected String getDialogTitle() {
        return "Specify the intercepted methods";
    }


    @Override
    public String getPageName() {
        return "Specify methods";
    }


    @Override
    public void loadValues() {
        super.loadValues();
        SessionFrame sessionFrame = getProgram().getSessionFrame();
        // With no session frame, or with a controller that is not connected, no class request is
        // made and the page still loads its values.
        if (sessionFrame != null) {
            ProfilingController controller = sessionFrame.getController();
            if (controller.isConnected()) {
                controller.requestClasses();
            }
        }

        MethodInvocation m = getTriggerConfig();
        methodListPanel.setItems(m.getMethods());
        ignoreRecursiveBox.setSelected(m.getIgnoreRecursiveCalls());
    }


    @Override
    protected void saveValues() {
        MethodInvocation m = getTriggerConfig();
        m.setMethods(methodListPanel.getItems());
        m.setIgnoreRecursiveCalls(ignoreRecursiveBox.isSelected());
    }


    /**
     * The cast throws ClassCastException if the editor's trigger is not a MethodInvocation.
     */
    private MethodInvocation getTriggerConfig() {
        return (MethodInvocation)getProgram().getTrigger();
    }


    @Override
    protected void createControls() {
        super.createControls();
        methodListPanel = new EditableStatePanel(getProgram(), this);
        methodListPanel.setEditable(true);
        ignoreRecursiveBox = new JCheckBox("Ignore recursive calls");
    }


    @Override
    protected JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]rel[grow][]"));
        p.add(new JLabel("Intercepted methods:"));
        p.add(methodListPanel, "grow");
        // "split 2" puts the check box and the help component after it in the same cell.
        p.add(ignoreRecursiveBox, "split 2");
        p.add(new ComponentGroup("If selected, the method trigger event is not fired for recursive calls. This means that if a method <tt>M</tt> is " +
                "being called and later on in the call stack method <tt>M</tt> is called again, the event " +
                "is only fired for the first invocation of method <tt>M</tt>. If deselected, the event will " +
                "be fired for all invocations of a method.", new JComponent[]{ignoreRecursiveBox}));
        return p;
    }


    /**
     * Describes the list currently in the panel rather than the saved trigger, so unsaved edits
     * are included.
     */
    public String getMethodsDescription() {
        return MethodList.describe(methodListPanel.getItems());
    }
}
