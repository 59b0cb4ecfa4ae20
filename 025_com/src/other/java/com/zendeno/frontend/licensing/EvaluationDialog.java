/*
 * Shows a modal notice about the evaluation, with the days left and two choices: entering a
 * license key or continuing to evaluate. Construction builds the components, lays them out and
 * then attaches listeners, in that order because the listeners need the components. Entering a key
 * runs EnterKeyAction with this dialog as its component and hides the dialog unless that action
 * was canceled. The evaluate button and the window close button simply hide it. Two links in the
 * text open the home page or request a new evaluation key.
 */
package com.zendeno.frontend.licensing;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.WindowContext;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ProductLicense;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class EvaluationDialog extends BaseDialog implements ActionListener {

    /**
     * Both button icons are loaded once and shared by all instances.
     */
    private static final Icon LICENSE_ICON = DialogUtil.getIcon("license_32.png");
    private static final Icon EVAL_ICON = DialogUtil.getIcon("eval_32.png");

    private HtmlLabel infoLabel;
    private JButton enterKeyButton;
    private JButton evaluateButton;

    public EvaluationDialog(WindowContext frontend) {
        super(frontend.getWindow());
        createComponents();
        layoutDialog();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == enterKeyButton) {
            EnterKeyAction enterKeyAction = new EnterKeyAction();
            enterKeyAction.perform(this);
            // If the key entry was canceled, the dialog stays open so the user can choose again.
            if (!enterKeyAction.isCanceled()) {
                setVisible(false);
            }
        }
        else if (source == evaluateButton) {
            setVisible(false);
        }
    }

    @Override
    protected int getDefaultWidth() {
        return -1;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    private void createComponents() {
        ProductLicense licenseInfo = ConfigManager.getInstance().getLicenseSettings();
        // {0} is filled with the contact address used by the second link and {1} with the
        // remaining days, so with 7 days left the last paragraph shows 7 in red.
        String text = FrontendMessages.buildHtml("license.nag.info", "<b>This copy of ZendeNo is unlicensed.</b><p>" +
                "You may evaluate ZendeNo for a limited period of time, after which you are required to " +
                "purchase a license or delete ZendeNo from your storage media.</p>" +
                "<p>To purchase ZendeNo, please visit <a href=\"www.vendor.example\">www.vendor.example</a>.</p>" +
                "<p>If you are not able to evaluate ZendeNo during the evaluation period, please write to " +
                "<a href=\"{0}\">{0}</a> for obtaining a new evaluation key.</p>" +
                "<p>You have <b><font color=\"red\">{1}</font></b> days remaining for your evaluation.</p>").format("sales@vendor.example", licenseInfo.getRemainingDays());
        infoLabel = new HtmlLabel(text);
        enterKeyButton = new JButton(FrontendMessages.getMessage("enter.key.action"), LICENSE_ICON);
        enterKeyButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(AbstractButton.CENTER);
        evaluateButton = new JButton(FrontendMessages.getMessage("evaluate.action"), EVAL_ICON);
        evaluateButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        evaluateButton.setHorizontalTextPosition(AbstractButton.CENTER);
    }

    private void layoutDialog() {
        // Because the dialog is modal, the caller that shows it waits until one of the choices
        // hides it.
        setModal(true);
        setTitle(FrontendMessages.getMessage("evaluation.version.title"));
        JPanel content = (JPanel) getContentPane();
        // The width is capped at 400 and the layout wraps after each component, so the text sits
        // above the button row with a paragraph gap between them.
        content.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));
        content.add(infoLabel, "grow");
        content.add(createButtonRow(), "growx");
        pack();
        setBounds(computeBounds());
    }

    private void addListeners() {
        // The built-in close handling is turned off so the window listener below decides what
        // closing does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);
        infoLabel.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The description is the link's href as written in the HTML, so these literals
                // must stay equal to the href values in the message text, including any text
                // supplied under the message key.
                String url = event.getDescription();
                if (url.equals("www.vendor.example")) {
                    Util.showUrl(FrontendApplication.HOMEPAGE_URL);
                }
                else if (url.equals("sales@vendor.example")) {
                    // This link does not open mail; the application requests a new evaluation key
                    // instead.
                    FrontendApplication.getInstance().requestNewEvaluationKey();
                }
            }
        });
        addWindowListener(new WindowAdapter() {

            // closing the window acts like the evaluate button
            @Override
            public void windowClosing(WindowEvent e) {
                setVisible(false);
            }
        });
    }

    private Box createButtonRow() {
        // Glue on both ends centers the two buttons, with a 5-pixel strut between them.
        Component components[] = new Component[] {
                Box.createHorizontalGlue(),
                enterKeyButton,
                Box.createHorizontalStrut(5),
                evaluateButton,
                Box.createHorizontalGlue()
        };
        return ButtonFactory.createBox(components);
    }

}
