/*
 * Shows the wizard page where the user picks the JVM type to profile and, where the machine
 * supports it, whether that JVM is 64-bit. refreshFromConfig sets the check box's visibility and
 * default from the remote machine, or from the local one when there is none, and from the session
 * being converted. runConsole asks the same two questions on a text console and stores the answers
 * in the same widgets. getSelectedJvm and is64BitSelected read those widgets back.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.EnumRadioButtons;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.LayoutUtil;
import com.welneria.framework.gui.MultilineLabel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.jvm.JvmConfig;
import com.zendeno.frontend.integration.jvm.JvmType;
import com.zendeno.frontend.wizard.IntegrationConfig;
import com.zendeno.frontend.wizard.SetupWizard;
import com.zendeno.frontend.wizard.WizardScreen;
import com.zendeno.platform.FeatureFlags;
import com.zendeno.platform.RemoteMachine;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmStep extends WizardScreen {
    private static final String CLASS_NAME = JvmStep.class.getName();
    /**
     * The GUI label and the console prompt share this text, so both show the same question.
     */
    private static final String JVM_PROMPT = FrontendMessages.getMessage("choose.jvm.for.profiling.label.2");
    private EnumRadioButtons<JvmType> jvmSelector;
    private JCheckBox use64BitCheckBox;

    public JvmStep(SetupWizard wizard) {
        super(wizard, CLASS_NAME);
        init();
    }

    public JvmConfig getSelectedJvm() {
        // Wraps the selected enum constant in a new JvmConfig on each call.
        return new JvmConfig(jvmSelector.getSelectedValue());
    }

    public boolean is64BitSelected() {
        return use64BitCheckBox.isSelected();
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("choose.jvm.index.label");
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("choose.jvm.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        jvmSelector = new EnumRadioButtons<>(JvmType.values());
        use64BitCheckBox = new JCheckBox(FrontendMessages.getMessage("64.bit.jvm.checkbox"), true);
    }

    public void refreshFromConfig() {
        IntegrationConfig integrationConfig = getWizard().getSessionConverter();
        RemoteMachine remoteMachine = getWizard().getRemoteServer();
        boolean hasRemote = remoteMachine != null;
        // From here on, local profiling is checked against the local machine's 64-bit support;
        // hasRemote keeps the original distinction.
        if (remoteMachine == null) remoteMachine = RemoteMachine.getLocal();
        use64BitCheckBox.setVisible(remoteMachine.supports64Bit());
        // The default is 64-bit in three cases: the machine cannot run 64-bit (the box is then
        // hidden), profiling is local, or the feature flag says so. E.g. a remote machine that
        // supports 64-bit, with the flag off, starts unchecked.
        use64BitCheckBox.setSelected(!remoteMachine.supports64Bit() || !hasRemote || FeatureFlags.isDefault64Bit());
        Boolean convertedIsJvm64Bit = integrationConfig.getJvm64Bit();
        // A value from the converted session overrides that default, but only when the box is
        // visible; a hidden box keeps its default.
        if (convertedIsJvm64Bit != null && use64BitCheckBox.isVisible())
            use64BitCheckBox.setSelected(convertedIsJvm64Bit);
    }

    @Override
    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new MultilineLabel(JVM_PROMPT), "growx");
        String gapLeft = "gapleft " + LayoutUtil.getCheckBoxIndent();
        jvmSelector.addTo(panel, "newline para", "wrap para");
        panel.add(use64BitCheckBox, "newline para");
        // The warning sits under the check box, with a left gap equal to LayoutUtil's check box
        // indent.
        panel.add(SwingLafUtils.alignWith((Component)new HtmlLabel(SwingLafUtils.toBoldHtml(com.zendeno.frontend.FrontendMessages.getMessage("warning.label")) + " " + FrontendMessages.getMessage("32.or.64.bit.warning.label")), (JComponent)use64BitCheckBox), gapLeft);

        return panel;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        int idx;

        console.println();
        console.println(JVM_PROMPT);
        String[] consoleLabels = Arrays.stream(JvmType.values()).map(JvmType::toString).toArray(String[]::new);
        // The labels were built from JvmType.values() in enum order, so the returned index maps
        // straight back: option n is constant n.
        idx = console.askOption(FrontendMessages.getMessage("profiled.jvm.console"), consoleLabels, null, 0, false, true);
        JvmType selectedJvm = JvmType.values()[idx];
        jvmSelector.setSelectedValue(selectedJvm);

        // The 64-bit question is asked only when the check box is visible, as set in
        // refreshFromConfig; otherwise the preset value stands.
        if (use64BitCheckBox.isVisible()) {
            boolean is64Bit = console.askYesNo(FrontendMessages.getMessage("profiled.jvm.64.bit.alert"), FeatureFlags.isDefault64Bit());
            use64BitCheckBox.setSelected(is64Bit);
        }

        return true;
    }
}
