package com.zendeno.frontend.license;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.HtmlLabel;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.license.LicenseDialog;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.ConfigStore;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that a window shows while the copy runs on an evaluation license. It offers to
 * enter a key or to continue evaluating; every way out only hides it.
 */
public class EvaluationDialog extends BaseDialog implements ActionListener {
    private static final Icon licenseIcon = FrontendUtil.loadImage("license_32.png");
    private static final Icon evalIcon = FrontendUtil.loadImage("eval_32.png");

    private HtmlLabel infoLabel;
    private JButton enterKeyButton;
    private JButton evaluateButton;

    public EvaluationDialog(BaseFrame frame) {
        super(frame.getWindowHandle());
        // layout needs the components, and the listeners need the buttons and the label
        createComponents();
        layoutDialog();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == enterKeyButton) {
            LicenseDialog licenseDialog = new LicenseDialog();
            licenseDialog.showWindow(this);
            // When key entry is canceled the dialog stays open, so the user can choose again.
            if (!licenseDialog.isCancelled()) {
                setVisible(false);
            }
        } else if (source == evaluateButton) {
            setVisible(false);
        }
    }

    @Override
    protected int getDefaultWidth() {
        // -1 for both sizes: the size comes from pack()
        return -1;
    }

    @Override
    protected int getDefaultHeight() {
        return -1;
    }

    private void createComponents() {
        // The remaining days are read once; the text does not change while the dialog is open.
        int daysRemaining = ConfigStore.getInstance().getSettings().getDaysRemaining();
        String salesEmail = FrontendApplication.getSalesEmail();
        infoLabel = new HtmlLabel("<html><b>This copy of ZendeNo is unlicensed.</b><p>" +
                "You may evaluate ZendeNo for a limited period of time, after which you are required to " +
                "purchase a license or delete ZendeNo from your storage media.</p>" +
                "<p>To purchase ZendeNo, please visit <a href=\"" + FrontendApplication.WEBSITE_DOMAIN + "\">" + FrontendApplication.WEBSITE_DOMAIN + "</a>.</p>" +
                "<p>If you are not able to evaluate ZendeNo during the evaluation period, please write to " +
                "<a href=\"" + salesEmail + "\">" + salesEmail + "</a> for obtaining a new evaluation key.</p>" +
                "<p>You have <b><font color=\"red\">" + daysRemaining + "</font></b> days remaining for your evaluation.</p>");
        enterKeyButton = new JButton("Enter Key", licenseIcon);
        enterKeyButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(AbstractButton.CENTER);
        evaluateButton = new JButton("Evaluate", evalIcon);
        evaluateButton.setVerticalTextPosition(AbstractButton.BOTTOM);
        evaluateButton.setHorizontalTextPosition(AbstractButton.CENTER);
    }

    private void layoutDialog() {
        setModal(true);
        setTitle("Evaluation Version");
        JPanel content = (JPanel)getContentPane();
        // The width is capped at 400 so the text wraps; a paragraph gap comes before the buttons.
        content.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));
        content.add(infoLabel, "grow");
        content.add(createButtonRow(), "growx");
        // pack() first, so the bounds start from the preferred size
        pack();
        setBounds(computeBounds());
    }

    private void addListeners() {
        // Closing the window acts like the evaluate button (see the window listener below).
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);
        infoLabel.addHyperlinkListener(event -> {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // The links are matched by their href, which must stay as written above.
                String target = event.getDescription();
                if (target.equals(FrontendApplication.WEBSITE_DOMAIN)) {
                    Util.showUrl(FrontendApplication.HOMEPAGE_URL);
                } else if (target.equals(FrontendApplication.getSalesEmail())) {
                    FrontendApplication.getInstance().requestNewEvaluationKey();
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
        // the glue on both sides centers the two buttons
        return ButtonFactory.createBox(new Component[] {
                Box.createHorizontalGlue(),
                enterKeyButton,
                Box.createHorizontalStrut(5),
                evaluateButton,
                Box.createHorizontalGlue()
        });
    }
}
