/*
 * Wizard page for choosing which methods each method group intercepts. On entry it asks a
 * connected session for its class list. The group combo inherited from MethodGroupPage then drives
 * showGroup and saveGroup, which copy the method list between the selected MethodGroup and the
 * MethodListPanel. The ignore-recursive-calls checkbox is not per group: it is read from and
 * written to the CustomProbe itself, so one setting covers every group.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.HtmlPane;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.widgets.TitledSeparatorPanel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.methodselect.MethodListPanel;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.config.probe.CustomProbe;
import com.zendeno.config.probe.MethodGroup;

import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodsPage extends MethodGroupPage {
    private static final String KEY = MethodsPage.class.getName();

    private MethodListPanel methodsEditor;
    private JCheckBox ignoreRecursiveBox;

    public MethodsPage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    protected String getTitle() {
        return "Specify the intercepted methods";
    }

    @Override
    public String getLabel() {
        return "Specify methods";
    }

    @Override
    public void onEnter() {
        super.onEnter();
        CustomProbeEditor model = getWizard();
        // The class list is requested only when a session is open and its controller is connected;
        // otherwise no request is made.
        if (model.isSessionOpen()) {
            SessionController sessionController = model.getSessionHolder().getSession();
            if (sessionController.isConnected())
                sessionController.requestClassList();
        }
        CustomProbe probe = getCustomProbe();
        // Without a probe both the editor and the checkbox are reset. With a probe only the
        // checkbox is set here, because super.onEnter already called refreshGroup, which fills the
        // method list through showGroup.
        if (probe == null) {
            methodsEditor.setMethods(Collections.emptyList());
            ignoreRecursiveBox.setSelected(false);
        } else
            ignoreRecursiveBox.setSelected(probe.isIgnoreRecursiveCalls());
    }

    @Override
    protected void showGroup(MethodGroup methodGroup) {
        methodsEditor.setMethods(methodGroup.getMethods());
    }

    @Override
    protected void onLeave() {
        super.onLeave();
        // Runs after super.onLeave() has saved the current group, and is also reached on every
        // group switch through refreshGroup. It needs a probe, since the flag is written to it
        // without a null check.
        getCustomProbe().setIgnoreRecursiveCalls(ignoreRecursiveBox.isSelected());
    }

    @Override
    protected void saveGroup(MethodGroup methodGroup) {
        methodGroup.setMethods(methodsEditor.getMethods());
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        CustomProbeEditor wizard = getWizard();
        methodsEditor = new MethodListPanel(wizard);
        ignoreRecursiveBox = new JCheckBox("Ignore recursive calls");
    }

    @Override
    protected JPanel createContent() {
        // Rows: intro, combo, growing method list, checkbox, then the hint with a zero gap so it
        // sits tight under the checkbox, then the help section.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][grow][]0[]unrel[][]"));

        panel.add(new MultiLineLabel("Please enter the intercepted methods for each configured method group."), "growx");
        // split puts the label and the combo box into one cell so they share a row.
        panel.add(new JLabel("Method group:"), "split");
        panel.add(getMethodGroupBox(), "growx");

        panel.add(methodsEditor, "newline, grow");
        panel.add(ignoreRecursiveBox);
        panel.add(SwingLafUtils.styleAsHint(new JLabel("This setting applies to all method groups")), "gapleft " + ScreenUtils.GAP);

        panel.add(new TitledSeparatorPanel("Quick Help"), "growx");
        panel.add(new HtmlPane("For the selected methods, the interception scripts that are configured in the next step will by called. " +
                "<p>The methods configured in a single method group <b>must all have the same signature</b>."),
                "growx");

        return panel;
    }
}
