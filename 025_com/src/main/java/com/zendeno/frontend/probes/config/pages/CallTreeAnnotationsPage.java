/*
 * A wizard page with one checkbox that mirrors the probe's annotate-payloads flag. loadValues
 * copies the flag from the session's ScriptProbe into the box, saveValues writes the box state
 * back, and getNextPageId points forward to the payload interceptions page. Calling
 * setFinishEnabled in the constructor lets the wizard be finished from this page.
 */
package com.zendeno.frontend.probes.config.pages;

import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.config.probes.ScriptProbe;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.ScriptProbeEditor;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CallTreeAnnotationsPage extends ProbeConfigPage {

    public static final String CLASS_NAME = CallTreeAnnotationsPage.class.getName();

    /**
     * Created in createComponents, so it is null until that runs; loadValues and saveValues both
     * depend on it.
     */
    private JCheckBox annotateCheckBox;

    public CallTreeAnnotationsPage(ScriptProbeEditor session) {
        super(session, CLASS_NAME);
        setFinishEnabled(true);
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("configure.call.tree.annotations.label");
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("call.tree.annotations.index.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        annotateCheckBox = new JCheckBox(FrontendMessages.getMessage("annotate.payloads.in.call.tree.checkbox"));
    }

    @Override
    public void loadValues() {
        super.loadValues();
        ScriptProbe probeConfig = getProbeConfig();
        // With no probe loaded, the box falls back to unchecked instead of reading a flag.
        if (probeConfig == null) {
            annotateCheckBox.setSelected(false);
        } else {
            annotateCheckBox.setSelected(probeConfig.isAnnotatePayloads());
        }
    }

    @Override
    protected void saveValues() {
        super.saveValues();
        getProbeConfig().setAnnotatePayloads(annotateCheckBox.isSelected());
    }

    @Override
    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]"));
        panel.add(annotateCheckBox);
        // The explanation spans all columns below the checkbox and is indented by
        // LayoutConstants.INDENT, so it lines up under the box.
        panel.add(new HtmlTextPane(FrontendMessages.getText("probes.config.call.tree.annotations",
                "By default, the call tree is annotated with links to the probe call tree view. Alternatively, " +
                        "you can also chose to directly annotate the payloads into the call tree")),
                "spanx, growx, gapleft" + LayoutConstants.INDENT);
        return panel;
    }

    @Override
    public String getNextPageId() {
        // Names the following page by its class name, which is the same id each page passes to its
        // superclass constructor.
        return PayloadInterceptionsPage.CLASS_NAME;
    }
}
