/*
 * Modal dialog for an unlicensed copy: an HTML text states the remaining evaluation days and holds
 * two links, and two icon buttons let the user enter a key or keep evaluating. Enter Key runs a
 * LicenseErrorHandler on top of this dialog. Evaluate, the window close button, and a handler that
 * reports no key entered each just hide the dialog. The constructor builds the components, then
 * lays them out, then wires the listeners, and each step relies on fields set by the one before.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.gui.ButtonRows;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.StackedDialog;
import com.install4j.api.Util;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ProbeLicenseValidator;
import com.zendeno.settings.ProfilerConfig;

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

public class EvaluationDialog extends StackedDialog implements ActionListener {
    /**
     * Static, so the two icons load once when the class initialises and are shared by all
     * instances.
     */
    private static final Icon licenseIcon = IconLoader.loadIcon("license_32.png");
    private static final Icon evalIcon = IconLoader.loadIcon("eval_32.png");

    private HtmlTextPane description;
    private JButton enterKeyButton;
    private JButton evaluateButton;

    public EvaluationDialog(ProfilerWindow profilerWindowView) {
        super(profilerWindowView.getOwnerWindow());

        initComponents();
        layoutComponents();
        registerListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == enterKeyButton) {
            LicenseErrorHandler licenseErrorHandler = new LicenseErrorHandler();
            licenseErrorHandler.show(this);
            // The dialog is hidden only when the handler reports that no key was entered;
            // otherwise it stays open.
            if (!licenseErrorHandler.wasKeyEntered()) {
                setVisible(false);
            }
        } else if (source == evaluateButton) {
            // simply hide the dialog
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

    private void initComponents() {
        ProbeLicenseValidator licenseValidator = ProfilerConfig.getInstance().getProbeLicense();
        // The day count comes from the stored license validator; with a count of 7, the last
        // sentence reads "You have 7 days remaining".
        String evalDaysString = Integer.toString(licenseValidator.getEvalDays());
        // The href values are plain strings that the hyperlink listener compares against, so
        // changing one here requires the same change there.
        description = new HtmlTextPane("<html><b>This copy of ZendeNo is unlicensed.</b><br><br>" +
                "You may evaluate ZendeNo for a limited period of time, " +
                "after which you are required to purchase a license or " +
                "delete ZendeNo from your storage media." +
                "<br><br>" +
                "To purchase ZendeNo, please visit <a href=\"www.vendor.example\">" +
                "www.vendor.example</a>." +
                "<br><br>" +
                "If you are not able to evaluate ZendeNo during the evaluation " +
                "period, please write to <a href=\"" + FrontendApplication.getSalesEmail() + "\">" + FrontendApplication.getSalesEmail() + "</a> " +
                "for obtaining a new evaluation key." +
                "<br><br>" +
                "You have <b><font color=\"red\">" + evalDaysString + "</font></b> days remaining for your evaluation.");

        enterKeyButton = new JButton("Enter Key", licenseIcon);
        enterKeyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        enterKeyButton.setHorizontalTextPosition(SwingConstants.CENTER);

        evaluateButton = new JButton("Evaluate", evalIcon);
        evaluateButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        evaluateButton.setHorizontalTextPosition(SwingConstants.CENTER);
    }

    private void layoutComponents() {
        setModal(true);
        setTitle("Evaluation Version");

        JPanel contentPane = (JPanel) getContentPane();
        // Caps the width at 400 pixels, lets the text grow, and puts a paragraph gap between the
        // text and the button row.
        contentPane.setLayout(new MigLayout("wmax 400, wrap", "[grow]", "[grow]para[]"));
        contentPane.add(description, "grow");
        contentPane.add(createButtonBar(), "growx");

        // Packed first, so the components have their preferred sizes before setBounds applies the
        // bounds from computeBounds.
        pack();

        setBounds(computeBounds());
    }

    private void registerListeners() {
        // Closing does nothing by default; the window listener below turns it into a hide, like
        // the Evaluate button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        evaluateButton.addActionListener(this);
        enterKeyButton.addActionListener(this);

        description.addHyperlinkListener(hyperlinkEvent -> {
            if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // This local shadows the description field and holds the activated link's href
                // text.
                String description = hyperlinkEvent.getDescription();
                if (description.equals("www.vendor.example")) {
                    Util.showUrl(FrontendApplication.PRODUCT_URL);
                } else if (description.equals(FrontendApplication.getSalesEmail())) {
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

    private Box createButtonBar() {
        // Glue on both sides centres the two buttons, which sit 5 pixels apart.
        return ButtonRows.createRow(new Component[]{Box.createHorizontalGlue(), enterKeyButton, Box.createHorizontalStrut(5),
                        evaluateButton, Box.createHorizontalGlue()},
                SwingConstants.HORIZONTAL);
    }
}
