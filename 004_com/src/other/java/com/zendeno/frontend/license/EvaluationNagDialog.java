/*
 * Modal dialog for an unlicensed copy. It reads the license status from ConfigManager and puts the
 * remaining evaluation days into an HTML info pane, with two buttons below it. The constructor
 * builds the controls, lays them out and then attaches listeners, in that order, because each step
 * uses the fields the step before it set. The enter-key button runs a LicenseEntryAction with this
 * dialog as parent, while the evaluate button and the window close box only hide the dialog. Links
 * in the info pane open the company website or the sales contact.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.HyperlinkPane;
import com.welneria.framework.gui.StackedDialog;
import com.install4j.api.Util;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.LicenseStatus;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog that is displayed for an unlicensed copy, offering to enter a license key or to continue the evaluation.
 *
 */
public class EvaluationNagDialog extends StackedDialog implements ActionListener {
    /**
     * Loaded once for the class and shared by every dialog instance.
     */
    private static final Icon LICENSE_ICON = FrontendUtil.loadImage("license_32.png");
    private static final Icon EVAL_ICON = FrontendUtil.loadImage("eval_32.png");

    private HyperlinkPane infoPane;
    private JButton enterKeyButton;
    private JButton evaluateButton;

    public EvaluationNagDialog(FrameSession session) {
        super(session.getFrame());

        createControls();
        layoutControls();
        setupListeners();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by identity against the two fields. After
        // LicenseEntryAction.execute returns, the dialog is hidden only when isSuccessful() is
        // false; when it is true, visibility is left as it was.
        Object source = e.getSource();
        if (source == enterKeyButton) {
            LicenseEntryAction licenseAction = new LicenseEntryAction();
            licenseAction.execute(this);
            if (!licenseAction.isSuccessful()) {
                setVisible(false);
            }
        } else if (source == evaluateButton) {
            setVisible(false);
        }
    }

    @Override
    protected int getContentWidth() {
        return -1;
    }

    @Override
    protected int getContentHeight() {
        return -1;
    }

    private void createControls() {
        LicenseStatus licenseStatus = ConfigManager.getInstance().getLicense();

        // The template gets the sales address as {0} and the remaining days as {1}. The sales
        // link's href is {0}, so its hyperlink description is the same literal that the listener
        // in setupListeners compares against; changing the address here without changing it there
        // makes that link do nothing.
        infoPane = new HyperlinkPane(FrontendMessages.buildHtml("license.nag.info", "<b>This copy of ZendeNo is unlicensed.</b><p>You may evaluate ZendeNo for a limited period of time, after which you are required to purchase a license or delete ZendeNo from your storage media.</p><p>To purchase ZendeNo, please visit <a href=\"www.vendor.example\">www.vendor.example</a>.</p><p>If you are not able to evaluate ZendeNo during the evaluation period, please write to <a href=\"{0}\">{0}</a> for obtaining a new evaluation key.</p><p>You have <b><font color=\"red\">{1}</font></b> days remaining for your evaluation.</p>").format("sales@vendor.example", licenseStatus.getRemainingDays()));

        enterKeyButton = new JButton(FrontendMessages.getMessage("enter.key.action"), LICENSE_ICON);
        enterKeyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(SwingConstants.CENTER);

        evaluateButton = new JButton(FrontendMessages.getMessage("evaluate.action"), EVAL_ICON);
        evaluateButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        evaluateButton.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    private void layoutControls() {
        // Modal, so code that shows this dialog blocks until one of the buttons or the close box
        // hides it.
        setModal(true);

        setTitle(FrontendMessages.getMessage("evaluation.version.title"));

        JPanel contentPane = (JPanel) getContentPane();
        // Limits the width to 400 pixels and puts each component on its own row; the info row
        // grows, and a paragraph gap separates it from the button row.
        contentPane.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));
        contentPane.add(infoPane, "grow");
        contentPane.add(createButtonRow(), "growx");

        // pack() sizes the dialog to its content first, and computeBounds then gives the final
        // bounds from that packed size.
        pack();
        setBounds(computeBounds());
    }

    private void setupListeners() {
        // Closing is left to the window listener below, which hides the dialog just as the
        // evaluate button does instead of disposing it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);

        infoPane.addHyperlinkListener(hyperlinkEvent -> {
            // Only ACTIVATED events (clicks) are handled, so hovering over a link (ENTERED or
            // EXITED) does nothing.
            if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String description = hyperlinkEvent.getDescription();
                if (description.equals("www.vendor.example")) {
                    Util.showUrl(FrontendApplication.COMPANY_URL);
                } else if (description.equals("sales@vendor.example")) {
                    FrontendApplication.getInstance().contactSales();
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
        // Glue on both sides centres the two buttons, with a 5-pixel strut between them.
        return ButtonLayoutUtils.createHorizontalRow(new Component[]{
            Box.createHorizontalGlue(),
            enterKeyButton,
            Box.createHorizontalStrut(5),
            evaluateButton,
            Box.createHorizontalGlue()
        }, SwingConstants.CENTER);
    }
}
