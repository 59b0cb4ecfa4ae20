/*
 * Dialog that asks what the user wants to profile and shows one radio button per QuickStartOption.
 * A connector line runs from the chosen button to a shared explanation text, and a checkbox
 * controls whether the dialog appears at startup. Components are created in createButtons, wired
 * in addListeners and placed by createContent and layoutContent while buildDialog runs. Choosing a
 * button goes through QuickStartSelectionListener to updateExplanation. Both confirm and cancel
 * store the checkbox value, and cancel also queues QuickStartRunner, which runs the selected
 * option's frame action.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ConnectorLineComponent;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.StringUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class QuickStartDialog extends OkCancelDialog {
    /**
     * This field initializer runs before the constructor body, so the icon is ready when
     * buildDialog builds the header.
     */
    private Icon icon = FrontendUtil.loadImage("quickstart_48.png");

    private static final String EXPLANATION_TEXT_KEY = "explanationText";
    private static final String QUICKSTART_KEY = "zendeno.quickstart";

    private BaseFrame session;
    private RadioButtonGroup optionButtons;
    private ConnectorLineComponent selectionArrow;
    private DetailLabel explanationLabel;
    private JCheckBox startupCheckBox;

    public QuickStartDialog(BaseFrame f) {
        super(f.getWindowHandle());
        session = f;
        buildDialog();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Each time the dialog is shown it recomputes its bounds, reloads the checkbox from
            // the stored options and resets the selection to the start-center option.
            setBounds(computeBounds());
            startupCheckBox.setSelected(ConfigStore.getInstance().getOptionsStore().isShowQuickstart());
            populateToolBar(QuickStartOption.STARTCENTER);
        }
        super.setVisible(visible);
    }

    @Override
    protected void cancel() {
        saveStartupSetting();
        super.cancel();
        // Without a frame there is no action to run.
        if (session == null) return;
        // The call is queued on the event thread, so the option's action starts only after the
        // current event has been handled.
        SwingUtilities.invokeLater(new QuickStartRunner(this));
    }

    final void getDialogTitle() {
        // The selected value is cast to QuickStartOption, and its action receives an event whose
        // source is this dialog.
        Action action = ((QuickStartOption) optionButtons.getSelectedValue()).getAction(session);
        action.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void confirm() {
        saveStartupSetting();
        super.confirm();
    }

    private void saveStartupSetting() {
        ConfigStore configStore = ConfigStore.getInstance();
        configStore.getOptionsStore().setShowQuickstart(startupCheckBox.isSelected());
        // The setting is written to the default configuration on every close.
        configStore.saveDefault();
    }

    @Override
    protected String getHelpKey() {
        return QUICKSTART_KEY;
    }

    @Override
    protected String getDialogTitle2() {
        return "Quick Start";
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();
        FrontendApplication.getInstance().startUpdateCheck();
    }

    @Override
    protected JComponent createContent() {
        int optionCount = QuickStartOption.values().length;
        // Columns hold the radio buttons, the connector line and the growing explanation. Rows are
        // one "unrel[]" row per option, then a paragraph gap and two more rows for the checkbox
        // and the note.
        JPanel panel = new JPanel(new MigLayout("", "[][]unrel[grow]",
                StringUtils.repeat("unrel[]", optionCount)
                        + "2*para[][]"));
        // The line and the explanation both span all option rows, so the explanation stays centred
        // beside the button column.
        panel.add(selectionArrow, "skip, growy, spany " + optionCount);
        selectionArrow.setStartPosition(10);
        selectionArrow.setEndPosition(30);
        panel.add(explanationLabel, "growx, aligny center, wrap, spany " + optionCount);
        int pos = 0;
        for (QuickStartOption option : QuickStartOption.values()) {
            // On macOS the web start button is left out, and pos is not advanced, so the remaining
            // five buttons fill rows 0 to 4 with no gap.
            if (option == QuickStartOption.WEBSTART && Util.isMacOS()) {
                continue;
            }
            JRadioButton button = optionButtons.getButton(option);
            // The explanation text is stored on the button itself, so updateExplanation only needs
            // the button.
            button.putClientProperty(EXPLANATION_TEXT_KEY, option.getExplanation());
            panel.add(button, "cell 0 " + (pos++));
        }
        panel.add(startupCheckBox, "newline, spanx");
        panel.add(new DetailLabel("<b>Note:</b> All wizards are available from the \"Session\" menu "
                + "and from the \"New session\" tab of the start center."), "spanx, growx, gapleft "
                + SwingUtils.CHECK_BOX_WIDTH);
        return panel;
    }

    @Override
    protected int getContentWidth() {
        return 600;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }

    @Override
    protected void createButtons() {
        // createContent, addListeners and setVisible all use these components, so this method must
        // run before any of them.
        super.createButtons();
        optionButtons = new RadioButtonGroup(QuickStartOption.values());
        selectionArrow = new ConnectorLineComponent(1);
        Dimension preferredSize = new Dimension(50, 50);
        selectionArrow.setPreferredSize(preferredSize);
        selectionArrow.setMinimumSize(preferredSize);
        explanationLabel = new DetailLabel();
        startupCheckBox = new JCheckBox("Show Quick Start at startup", true);
        getPrimaryButton().setText("Next");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        QuickStartSelectionListener listener = new QuickStartSelectionListener(this);
        optionButtons.addActionListener(listener);
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        getContentPane().add(createHeaderPanel(), BorderLayout.NORTH);
        // Selects the start-center option and fills in its explanation before the dialog is first
        // shown.
        populateToolBar(QuickStartOption.STARTCENTER);
        afterLayout();
    }

    private void populateToolBar(QuickStartOption option) {
        optionButtons.setSelectedValue(option);
        updateExplanation(optionButtons.getButton(option));
    }

    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]unrel[grow]", "[]unrel[]"));
        panel.setBackground(Color.WHITE);
        panel.setOpaque(true);
        panel.add(new JLabel(icon), "spany 2");
        JLabel label = new JLabel("Quick Start");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 15.0F));
        panel.add(label);
        panel.add(new JLabel("What do you want to profile?"), "newline, skip");
        panel.add(new JSeparator(), "dock south");
        return panel;
    }

    // Points the connector line from the selected option to the explanation text
    void updateExplanation(JRadioButton button) {
        // Positions are measured from the top of the connector line, and the end always points at
        // the middle of the APPSERVER button: with the line at y 20 and that button at y 80 with
        // height 22, the end is 80 + 11 - 1 - 20 = 70.
        int selectionY = selectionArrow.getY();
        JRadioButton sampleButton = optionButtons
                .getButton(QuickStartOption.APPSERVER);
        int endPos = sampleButton.getY() + sampleButton.getHeight() / 2 - 1
                - selectionY;
        // The start uses the same formula for the chosen button, so a button at y 40 with height
        // 22 gives 30.
        int startPos = button.getY() + button.getHeight() / 2 - 1
                - selectionY;
        selectionArrow.setEndPosition(endPos);
        selectionArrow.setStartPosition(startPos);
        explanationLabel.setText((String) button.getClientProperty(EXPLANATION_TEXT_KEY));
    }
}
