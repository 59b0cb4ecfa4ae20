package com.zendeno.frontend.window;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ColorPalette;
import com.welneria.framework.gui.ClippedIcon;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.license.LicenseType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.actions2.UrlLinkAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ProbeSettings;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AboutDialog extends OkCancelDialog {
    /**
     * Loaded once for the class and shared by every dialog instance.
     */
    private static final Icon aboutIcon = FrontendUtil.loadImage("about.png");

    private UrlLinkAction companyLink;
    private UrlLinkAction websiteLink;

    public AboutDialog(AppFrame owner) {
        super(owner);
        buildDialog();
    }

    protected String getHelpKey() {
        return null;
    }

    protected String getDialogTitle2() {
        return "About ZendeNo";
    }

    protected int getContentWidth() {
        return -1;
    }

    protected int getContentHeight() {
        return -1;
    }

    protected void beforeBuild() {
        super.beforeBuild();
        companyLink = new UrlLinkAction(FrontendApplication.COMPANY_URL);
        websiteLink = new UrlLinkAction(FrontendApplication.HOMEPAGE_URL);
    }

    protected void layoutContent() {
        super.layoutContent();
        getCancelButton().setVisible(false);
    }

    protected boolean isFixedSize() {
        return true;
    }

    protected JPanel createExtraPanel() {
        // Two columns separated by push, so the halves sit at the left and right edges with any
        // spare width between them.
        JPanel extraPanel = new JPanel(new MigLayout("insets 0", "[]push[]"));

        int imageHeight = aboutIcon.getIconHeight();
        int iconWidth = aboutIcon.getIconWidth();
        // left and right half of the image
        extraPanel.add(new JLabel(new ClippedIcon(aboutIcon, 0, 0, iconWidth / 2, imageHeight)));
        // The width is halved with integer division, so for width 101 the halves cover columns 0
        // to 49 and 50 to 99.
        extraPanel.add(new JLabel(new ClippedIcon(aboutIcon, iconWidth / 2, 0, iconWidth / 2, imageHeight)));

        return extraPanel;
    }

    protected boolean showSeparator() {
        return false;
    }

    protected boolean useDialogInsets() {
        return true;
    }

    protected JComponent createContent() {
        ProbeSettings settings = ConfigStore.getInstance().getSettings();
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy para, wrap", "[grow, fill]"));

        panel.add(getDialogTitle());

        panel.add(createLicenseePanel(settings));
        panel.add(createLicenseKeyPanel(settings));
        return panel;
    }

    private JPanel getDialogTitle() {
        JPanel titlePanel = new JPanel(new MigLayout("insets 0, wrap"));
        titlePanel.add(new JLabel("ZendeNo " +
                ConfigStore.VERSION +
                " (Build " + FrontendApplication.BUILD_NUMBER + ")"));

        // The first four characters of the sys.date value are taken as the year. When the variable
        // is absent, the literal @YEAR@ placeholder is shown.
        String date = ConfigStore.getCompilerVariable("sys.date", (String)null);
        String year = date == null ? "@YEAR@" : date.substring(0, 4);
        titlePanel.add(new JLabel("Copyright 2001-" + year + " "), "split");
        titlePanel.add(new ColorPalette("Example Software Inc.", companyLink), "wrap");
        titlePanel.add(new JLabel("Visit "), "split");
        titlePanel.add(new ColorPalette(FrontendApplication.COMPANY_URL.toString(), websiteLink));
        titlePanel.add(new JLabel(" for news and updates"));

        return titlePanel;
    }

    private JPanel createLicenseePanel(ProbeSettings settings) {
        JPanel licenseePanel = new JPanel(new MigLayout("wrap", "[]", "[]para[]"));
        wrapWithToolBar(licenseePanel);
        licenseePanel.add(new JLabel("This copy of ZendeNo is " +
                (settings.getType() == LicenseType.EVAL ? " being evaluated by:" : " licensed to:")));
        licenseePanel.add(new JLabel(settings.getName()), "gapleft para");

        // The company line is added only when the company is not blank. getCompany must not return
        // null here, since trim is called on it directly.
        if (settings.getCompany().trim().length() > 0)
            licenseePanel.add(new JLabel(settings.getCompany()), "gapleft para");

        return licenseePanel;
    }

    private JPanel createLicenseKeyPanel(ProbeSettings settings) {
        JPanel licenseKeyPanel = new JPanel(new MigLayout("wrap", "[]", "[]para[]"));
        wrapWithToolBar(licenseKeyPanel);
        licenseKeyPanel.add(new JLabel((settings.getType() == LicenseType.EVAL ? "Evaluation" : "License") + " key: "));
        licenseKeyPanel.add(new JLabel(settings.getKey()), "gapleft para");

        return licenseKeyPanel;
    }

    /**
     * Gives each info panel an etched border.
     */
    private void wrapWithToolBar(JPanel panel) {
        panel.setBorder(BorderFactory.createEtchedBorder());
    }
}
