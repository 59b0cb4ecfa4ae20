/*
 * Shows a modal dialog telling the user the copy is unlicensed and how many evaluation days
 * remain, with two buttons: one opens the license key dialog, the other hides this dialog. The
 * constructor runs createComponents, layoutComponents and registerListeners in that order, since
 * layout needs the components and the listeners need the buttons and label to exist. Links in the
 * HTML text are dispatched by their href value to a web page or to a sales inquiry.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.HtmlLabel;
import com.install4j.api.Util;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.ZendeNoKeySpec;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class EvaluationNagDialog extends BaseDialog implements ActionListener {
    private static final Icon LICENSE_ICON = Dialogs.loadIcon("license_32.png");
    private static final Icon EVAL_ICON = Dialogs.loadIcon("eval_32.png");

    private HtmlLabel infoLabel;
    private JButton enterKeyButton, evaluateButton;

    public EvaluationNagDialog(ActiveViewHolder frontend) {
        super(frontend.getActiveFrame());
        createComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // After the key dialog returns, this dialog is hidden only if no license was entered.
        if (source == enterKeyButton) {
            LicenseKeyDialog d = new LicenseKeyDialog();
            d.open(this);
            if (!d.isLicenseEntered()) {
                setVisible(false);
            }
        }
        else if (source == evaluateButton) {
            setVisible(false);
        }
    }

    @Override
    protected int getBaseWidth() {
        return -1;
    }

    @Override
    protected int getBaseHeight() {
        return -1;
    }

    private void createComponents() {
        // The remaining day count comes from the probe settings, the same object
        // LicenseMessageHandler hands to the license framework, and fills placeholder {1};
        // placeholder {0} fills both the href and the text of the second link with the sales
        // address, which is the string the hyperlink listener compares against.
        ZendeNoKeySpec probeSettings = ConfigManager.getInstance().getProbeSettings();

        infoLabel = new HtmlLabel(MessageBundle.buildHtml("license.nag.info",
                "<b>This copy of ZendeNo is unlicensed.</b>" +
                "<p>You may evaluate ZendeNo for a limited period of time, " +
                "after which you are required to purchase a license or delete ZendeNo from your storage media.</p>" +

                "<p>To purchase ZendeNo, please visit <a href=\"www.vendor.example\">www.vendor.example</a>.</p>" +
                "<p>If you are not able to evaluate ZendeNo during the evaluation period, " +
                "please write to <a href=\"{0}\">{0}</a> for obtaining a new evaluation key.</p>" +

                "<p>You have <b><font color=\"red\">{1}</font></b> days remaining for your evaluation.</p>"
                ).withArguments("sales@vendor.example", probeSettings.getRemainingDays())
        );

        // Both buttons put their text centered under the icon.
        enterKeyButton = new JButton(MessageBundle.getMessage("enter.key.action"), LICENSE_ICON);
        enterKeyButton.setVerticalTextPosition(JButton.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(JButton.CENTER);
        evaluateButton = new JButton(MessageBundle.getMessage("evaluate.action"), EVAL_ICON);
        evaluateButton.setVerticalTextPosition(JButton.BOTTOM);
        evaluateButton.setHorizontalTextPosition(JButton.CENTER);
    }

    private void layoutComponents() {
        setModal(true);
        setTitle(MessageBundle.getMessage("evaluation.version.title"));
        JPanel contentPanel = (JPanel) getContentPane();
        // Width is capped at 400 pixels and each component wraps to its own row: the info label
        // row grows, then a paragraph gap, then the button row.
        contentPanel.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));
        contentPanel.add(infoLabel, "grow");
        contentPanel.add(createButtonRow(), "growx");
        pack();
        setBounds(computeBounds());
    }

    private void registerListeners() {
        // Closing the window does nothing by default; the window listener below hides the dialog
        // instead, so the close box acts like the evaluate button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);
        // the link targets are the placeholders used in the info text
        infoLabel.addHyperlinkListener(event -> {
            // Only ACTIVATED events are handled, so hovering over a link does nothing; any other
            // href is ignored.
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String action = event.getDescription();
                if (action.equals("www.vendor.example")) {
                    Util.showUrl(FrontendApplication.OVERVIEW_URL);
                }
                else if (action.equals("sales@vendor.example")) {
                    FrontendApplication.getInstance().sendSalesInquiry();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    private Box createButtonRow() {
        // Glue on both sides centers the two buttons, which sit 5 pixels apart.
        return ButtonBars.horizontalBox(new Component[] {
                Box.createHorizontalGlue(),
                enterKeyButton,
                Box.createHorizontalStrut(5),
                evaluateButton,
                Box.createHorizontalGlue()
        }, 0);
    }

}
