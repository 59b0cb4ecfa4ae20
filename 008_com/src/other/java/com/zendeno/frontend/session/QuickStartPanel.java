/*
 * Dialog that asks what to profile. It shows one radio button per StartOption, with an arrow and
 * an HTML explanation beside them, and on Next it runs the Action of the chosen option.
 * createComponents builds the option group, arrow, explanation label and checkbox that
 * getContentComponent, addListeners and buildLayout later use, so it has to run before them.
 * Selecting a button, whether by the user or through selectOption, calls updateArrowPosition,
 * which moves the arrow and shows the explanation stored on that button. The show-at-startup
 * checkbox is written to the global settings on both accept and cancel.
 */
package com.zendeno.frontend.session;

import com.sylanex.widgets.HtmlLabel;
import com.sylanex.widgets.ArrowPanel;
import com.sylanex.widgets.RadioButtonGroup;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.config.ConfigManager;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class QuickStartPanel extends AbstractDialog {
    private Icon icon = GuiHelper.loadIcon("quickstart_48.png");
    private static final String EXPLANATION_KEY = "explanationText";

    private static final String HELP_TOPIC_ID = "zendeno.quickstart";
    private BaseWindow frontend;
    private RadioButtonGroup<StartOption> optionGroup;
    private ArrowPanel arrow;
    private HtmlLabel explanationPanel;
    private JCheckBox showAtStartupBox;

    public QuickStartPanel(BaseWindow frontend) {
        super(frontend.getFrame());
        this.frontend = frontend;
        initialize2();
    }

    @Override
    public void setVisible(boolean visible) {
        // Each time the dialog is shown, its bounds, the checkbox and the selected option are
        // reset, so a choice from the previous showing does not carry over.
        if (visible) {
            setBounds(getDefaultBounds());
            showAtStartupBox.setSelected(ConfigManager.getInstance().getGlobalSettings().isShowQuickStart());
            selectOption(StartOption.STARTCENTER);
        }
        super.setVisible(visible);
    }

    @Override
    protected void accept() {
        saveSettings();
        super.accept();
        if (frontend == null) return;

        // invokeLater queues the wizard action on the event thread, so it runs only after the
        // current accept handling has returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                openSelectedWizard();
            }
        });
    }

    private void openSelectedWizard() {
        StartOption option = optionGroup.getSelectedOption();
        Action action = option.getAction(frontend);
        action.actionPerformed(new ActionEvent(this, 0, null));
    }

    @Override
    protected void cancel() {
        // Cancelling still stores the checkbox state, so unticking the box and then closing the
        // dialog saves false.
        saveSettings();
        super.cancel();
    }

    private void saveSettings() {
        ConfigManager cache = ConfigManager.getInstance();
        cache.getGlobalSettings().setShowQuickStart(showAtStartupBox.isSelected());
        cache.saveConfig();
    }

    @Override
    protected String getHelpKey() {
        return HELP_TOPIC_ID;
    }

    @Override
    protected String getDialogTitle() {
        return "Quick Start";
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();
        FrontendApplication.getInstance().checkForUpdates();
    }

    @Override
    protected JComponent getContentComponent() {
        int n = StartOption.values().length;
        // The rows are n option rows, each preceded by an unrelated gap, followed by two rows
        // after a double paragraph gap for the checkbox and the note. The arrow skips column 0 and
        // the explanation takes column 2, and both span the n option rows.
        JPanel panel = new JPanel(new MigLayout("", "[][]unrel[grow]", StringUtils.repeat("unrel[]", n) + "2*para[][]"));
        panel.add(arrow, "skip, growy, spany " + n);
        // These are placeholder end points until updateArrowPosition computes real ones from the
        // laid-out buttons.
        arrow.setEnd(10);
        arrow.setStart(30);
        panel.add(explanationPanel, "growx, aligny center, wrap, spany " + n);
        // i counts only the buttons actually added, so on macOS, where WEBSTART is left out, the
        // options after it move up one row.
        int i = 0;
        for (StartOption startOption : StartOption.values()) {
            if (startOption == StartOption.WEBSTART && Util.isMacOS()) continue;

            JRadioButton button = optionGroup.getButton(startOption);
            // The explanation is stored on the button itself, so updateArrowPosition can read it
            // back from whichever button fired.
            button.putClientProperty(EXPLANATION_KEY, startOption.getExplanation());
            panel.add(button, "cell 0 " + i++);
        }

        panel.add(showAtStartupBox, "newline, spanx");

        HtmlLabel autoText = new HtmlLabel("<b>Note:</b> All wizards are available from the \"Session\" menu and from the \"New session\" tab of the start center.");
        panel.add(autoText, "spanx, growx, gapleft " + ScreenUtils.GAP);

        return panel;
    }

    @Override
    protected int getPreferredHeight() {
        return 600;
    }

    @Override
    protected int getPreferredWidth() {
        return -1;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        optionGroup = new RadioButtonGroup<StartOption>(StartOption.values());
        arrow = new ArrowPanel(1);
        Dimension size = new Dimension(50, 50);
        arrow.setPreferredSize(size);
        arrow.setMinimumSize(size);
        explanationPanel = new HtmlLabel();
        showAtStartupBox = new JCheckBox("Show Quick Start at startup", true);
        // The OK button reads Next because accepting opens the chosen wizard instead of finishing.
        getOkButton().setText("Next");
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        ActionListener arrowMover = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
              updateArrowPosition((JRadioButton) e.getSource());
          }
        };
        optionGroup.addActionListener(arrowMover);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        getContentPane().add(createHeaderPanel(), BorderLayout.NORTH);
        // Selecting an initial option here means the explanation label already holds text when
        // pack computes the dialog size.
        selectOption(StartOption.STARTCENTER);
        pack();
    }

    private void selectOption(StartOption startOption) {
        optionGroup.select(startOption);
        JRadioButton button = optionGroup.getButton(startOption);
        updateArrowPosition(button);
    }

    private JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout("insets 10", "[]unrel[grow]", "[]unrel[]"));
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setOpaque(true);
        headerPanel.add(new JLabel(icon), "spany 2");
        JLabel titleLabel = new JLabel("Quick Start");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 15.0f));
        headerPanel.add(titleLabel);
        headerPanel.add(new JLabel("What do you want to profile?"), "newline, skip");
        headerPanel.add(new JSeparator(), "dock south");
        return headerPanel;
    }

    private void updateArrowPosition(JRadioButton clickedButton) {
        int vy = arrow.getY();
        JRadioButton appSeverButton = optionGroup.getButton(StartOption.APPSERVER);
        // Both ends are vertical button centres measured from the arrow's top, less one pixel, and
        // the arrow always starts at APPSERVER. For example, with the arrow at y 40, APPSERVER at
        // y 60 and the clicked button at y 100, both 20 high, the start is 60+10-1-40 = 29 and the
        // end is 100+10-1-40 = 69.
        int startY = appSeverButton.getY() + appSeverButton.getHeight() / 2 - 1 - vy;
        int endY = clickedButton.getY() + clickedButton.getHeight() / 2 - 1 - vy;
        arrow.setStart(startY);
        arrow.setEnd(endY);
        explanationPanel.setText((String) clickedButton.getClientProperty(EXPLANATION_KEY));
    }
}
