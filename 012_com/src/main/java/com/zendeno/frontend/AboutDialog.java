/*
 * Builds a modal about box with a white logo column on the left. On the right it stacks an info
 * panel with two link buttons, a licensee panel, a license key panel, an empty filler and a
 * centered OK button. The licensee and key text comes from the license service that AppServices
 * returns, and the wording changes when the license type is EVALUATION. OK, Enter and Escape all
 * close the dialog by hiding it.
 */
package com.zendeno.frontend;

import com.app.common.license.LicenseType;
import com.welneria.framework.gui.ActionButton;
import com.app.ui.BaseDialog;
import com.app.ui.ButtonUtils;
import com.app.ui.CascadeFrame;
import com.app.ui.KeyBindings;
import com.zendeno.frontend.actions2.ZendeNoWebAction;
import com.zendeno.frontend.service.AppServices;
import com.zendeno.frontend.license.LicenseServerMonitor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class AboutDialog extends BaseDialog implements ActionListener {
    private static final Icon aboutIcon = FrontendUtil.loadImage("about.png");

    private static final int DEFAULT_WIDTH = 430;
    private static final int DEFAULT_HEIGHT = -1;

    private ZendeNoWebAction companyLink;
    private ZendeNoWebAction websiteLink;
    private JButton okButton;

    /**
     * The order matters: createLinks and createButton must run first, because the layout code
     * reads companyLink, websiteLink and okButton. registerListeners and applyStyle then attach to
     * okButton.
     */
    public AboutDialog(CascadeFrame parent) {
        super(parent);

        createLinks();
        createButton();
        layoutContents();
        registerListeners();
        applyStyle();
    }

    /**
     * The dialog is only hidden here, not disposed.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == okButton) {
            setVisible(false);
        }
    }

    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    private void createLinks() {
        companyLink = new ZendeNoWebAction(FrontendApplication.companyUrl);
        websiteLink = new ZendeNoWebAction(FrontendApplication.websiteUrl);
    }

    private void createButton() {
        okButton = new JButton("OK");
    }

    private void layoutContents() {
        setModal(true);
        setTitle("About ZendeNo");

        LicenseServerMonitor licenseService = AppServices.getInstance().getLicense();

        JPanel content = (JPanel)getContentPane();
        content.setLayout(new GridBagLayout());

        // One constraints object is changed and reused between adds. GridBagLayout copies the
        // constraints, Insets included, on each add, so later edits leave components already
        // placed unchanged.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 5;
        constraints.weighty = 1d;
        constraints.fill = GridBagConstraints.VERTICAL;
        // The logo spans all five rows, fills vertically and has weighty 1, so it stretches over
        // the full height of the right-hand stack.
        content.add(createLogoPanel(), constraints);

        constraints.gridheight = 1;
        constraints.gridx = 1;
        constraints.weighty = 0d;
        // The right-hand rows take all spare width, and weighty is reset so that only the filler
        // row grows vertically.
        constraints.weightx = 1d;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        content.add(createInfoPanel(), constraints);

        constraints.gridy = 1;
        // The licensee panel gets a 10 pixel gap above it. The key panel then cuts that gap to 5
        // by editing the same Insets.
        constraints.insets = new Insets(10, 5, 5, 5);
        content.add(createLicenseePanel(licenseService), constraints);

        constraints.gridy = 2;
        constraints.insets.top = 5;
        content.add(createKeyPanel(licenseService), constraints);

        constraints.gridy = 3;
        constraints.weighty = 1d;
        constraints.fill = GridBagConstraints.VERTICAL;
        // This empty filler has weighty 1 and absorbs spare height, which keeps the button bar at
        // the bottom.
        content.add(new JPanel(), constraints);

        constraints.gridy = 4;
        constraints.weighty = 0d;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        content.add(createButtonBar(), constraints);

        // Enter triggers OK anywhere in the dialog.
        getRootPane().setDefaultButton(okButton);

        // pack runs after every row is added, so the size covers all the content. The dialog is
        // positioned afterwards.
        pack();
        setBounds(getCenteredBounds());
    }

    private void registerListeners() {
        okButton.addActionListener(this);
    }

    private void applyStyle() {
        // escape closes the dialog like the OK button
        KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, okButton, (JPanel)getContentPane(), this, KeyEvent.VK_ESCAPE, 0);
    }

    private JPanel createLogoPanel() {
        JPanel result = new JPanel(new BorderLayout());
        result.setBackground(Color.white);
        // The icon sits in the SOUTH slot, so a taller column adds white space above the image.
        result.add(new JLabel(aboutIcon), BorderLayout.SOUTH);
        return result;
    }

    private Box createButtonBar() {
        return ButtonUtils.horizontalBox(new Component[] { Box.createGlue(), okButton, Box.createGlue() }, 0);
    }

    private JPanel createInfoPanel() {
        JPanel result = new JPanel(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        // With gridx 0 and RELATIVE rows, each added component goes below the previous one in a
        // single column.
        c.gridy = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 5, 0);

        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The bottom inset is cleared before anything is added, so the first separator and the
        // text rows get no insets. Only the closing separator gets 5 pixels above it.
        c.insets.bottom = 0;
        result.add(new JSeparator(), c);

        // The text rows keep their natural width at the left, while the separators stretch across
        // the panel.
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        result.add(new JLabel("ZendeNo 5.0.1 (Build 5027)"), c);

        Box copyright = Box.createHorizontalBox();
        copyright.add(new JLabel("Copyright 2001-2007 "));
        copyright.add(new ActionButton("Example Software Company", companyLink));
        result.add(copyright, c);

        Box updates = Box.createHorizontalBox();
        updates.add(new JLabel("Visit "));
        updates.add(new ActionButton("www.product-site.example", websiteLink));
        updates.add(new JLabel(" for news and updates"));
        result.add(updates, c);

        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 5;
        result.add(new JSeparator(), c);

        result.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        result.setBackground(Color.white);

        return result;
    }

    private JPanel createLicenseePanel(LicenseServerMonitor licenseService) {
        Box box = Box.createVerticalBox();
        StringBuffer buffer = new StringBuffer();
        // An EVALUATION license gets the "being evaluated by" heading, and any other type gets
        // "licensed to". A blank label follows as a spacer.
        buffer.append("This copy of ZendeNo is ").append(licenseService.getLicenseType() == LicenseType.EVALUATION ? " being evaluated by:" : " licensed to:");        box.add(new JLabel(buffer.toString()));
        box.add(new JLabel(" "));
        buffer = new StringBuffer();
        buffer.append("     ").append(licenseService.getLicenseeName());
        box.add(new JLabel(buffer.toString()));

        // The company row is added only when the company text has a non-whitespace character, so a
        // blank company leaves no empty line.
        if (licenseService.getCompany().trim().length() > 0) {
            buffer = new StringBuffer();
            buffer.append("     ").append(licenseService.getCompany());
            box.add(new JLabel(buffer.toString()));
        }

        return wrapInBorder(box);
    }

    private JPanel createKeyPanel(LicenseServerMonitor licenseServer) {
        Box box = Box.createVerticalBox();
        StringBuffer buffer = new StringBuffer();
        // The heading reads "Evaluation key" for EVALUATION and "License key" for any other type.
        buffer.append(licenseServer.getLicenseType() == LicenseType.EVALUATION ? "Evaluation" : "License").append(" key: ");
        box.add(new JLabel(buffer.toString()));
        box.add(new JLabel(" "));
        buffer = new StringBuffer();
        buffer.append("     ").append(licenseServer.getLicenseKey());
        box.add(new JLabel(buffer.toString()));

        return wrapInBorder(box);
    }

    private JPanel wrapInBorder(Component comp) {
        JPanel result = new JPanel(new BorderLayout());
        // Placing the content in WEST keeps it at its preferred width, while the etched border
        // with 5 pixel padding spans the whole row.
        result.add(comp, BorderLayout.WEST);
        result.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        return result;
    }
}
