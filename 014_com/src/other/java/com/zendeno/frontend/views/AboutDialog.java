package com.zendeno.frontend.views;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.ClippedIcon;
import com.welneria.framework.license.LicenseType;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.actions.WebsiteAction;
import com.zendeno.settings.ProbeLicenseValidator;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AboutDialog extends AbstractDialog
{
    /**
     * Static, so the image is loaded once for all instances.
     */
    private static final Icon logoIcon = IconLoader.loadImage("about.png");
    private WebsiteAction companyLink;
    private WebsiteAction siteLink;

    public AboutDialog(Window window)
    {
        super(window);
        setupDialog();
    }

    @Override
    protected String getDialogTitle()
    {
        return "About ZendeNo";
    }

    @Override
    protected int getPreferredWidth()
    {
        return -1;
    }

    @Override
    protected int getPreferredHeight()
    {
        return -1;
    }

    @Override
    protected void onInit()
    {
        super.onInit();

        // getLayoutConstraints uses both actions, so they must exist before the content is built.
        companyLink = new WebsiteAction(FrontendApplication.HOME_URL);
        siteLink = new WebsiteAction(FrontendApplication.PRODUCT_URL);
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();

        // hasCancelButton returns true, so the base layout creates the button; it is hidden right
        // after.
        getCancelButton().setVisible(false);
    }

    @Override
    protected boolean hasCancelButton()
    {
        return true;
    }

    @Override
    protected JPanel createExtraPanel()
    {
        // the logo image is split into a left and a right half
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]push[]"));
        int h = logoIcon.getIconHeight();
        int w = logoIcon.getIconWidth();
        // Example: a 400-pixel-wide logo gives halves covering columns 0–199 and 200–399, pushed
        // to opposite sides by the "push" column gap.
        panel.add(new JLabel(new ClippedIcon(logoIcon, 0, 0, w / 2, h)));
        panel.add(new JLabel(new ClippedIcon(logoIcon, w / 2, 0, w / 2, h)));
        return panel;
    }

    @Override
    protected boolean hasExtraGlue()
    {
        return false;
    }

    @Override
    protected boolean useDialogInsets()
    {
        return true;
    }

    @Override
    protected JComponent computeSize()
    {
        ProbeLicenseValidator probeLicense = ProfilerConfig.getInstance().getProbeLicense();
        // A single growing, filling column with wrap puts each sub-panel on its own full-width
        // row, with paragraph gaps between them.
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy para, wrap", "[grow, fill]"));
        panel.add(getLayoutConstraints());
        panel.add(createLicenseePanel(probeLicense));
        panel.add(createLicenseKeyPanel(probeLicense));
        return panel;
    }

    private JPanel getLayoutConstraints()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap"));
        panel.add(new JLabel("ZendeNo " + ProfilerConfig.VERSION + " (Build " + FrontendApplication.BUILD_NUMBER + ")"));
        // When the variable is set, its first four characters are shown as the year; otherwise the
        // "@YEAR@" placeholder text appears as is.
        String copyrightYear = ProfilerConfig.getCompilerVariable("sys.date", (String) null);
        if (copyrightYear == null)
        {
            copyrightYear = "@YEAR@";
        } else
        {
            copyrightYear = copyrightYear.substring(0, 4);
        }
        panel.add(new JLabel("Copyright 2001-" + copyrightYear + " "), "split");
        panel.add(new ActionButton("Example Software Ltd", companyLink),
                "wrap");
        panel.add(new JLabel("Visit "), "split");
        panel.add(new ActionButton(FrontendApplication.HOME_URL.toString(), siteLink));
        panel.add(new JLabel(" for news and updates"));
        String jvmInfo = "Maximum Heap Size: " + IconLoader.getMaxHeapSize("unknown") + ", Java Version: " + System.getProperty("java.version");
        // Starts a new row with an unrelated-size gap above it.
        panel.add(new JLabel(jvmInfo), "gaptop unrel, newline");
        return panel;
    }

    private JPanel createLicenseePanel(ProbeLicenseValidator probeLicense)
    {
        JPanel panel = new JPanel(new MigLayout("wrap", "[]", "[]para[]"));
        wrapWithToolBar(panel);
        // Evaluation licenses get a different wording from purchased ones.
        panel.add(new JLabel("This copy of ZendeNo is " + (probeLicense.getLicenseType() == LicenseType.EVAL ? " being evaluated by:" : " licensed to:")));
        panel.add(new JLabel(probeLicense.getLicensee()), "gapleft para");
        // The company line is added only when it is not blank after trimming.
        if (probeLicense.getCompany().trim().length() > 0)
        {
            panel.add(new JLabel(probeLicense.getCompany()), "gapleft para");
        }
        return panel;
    }

    private JPanel createLicenseKeyPanel(ProbeLicenseValidator probeLicense)
    {
        JPanel panel = new JPanel(new MigLayout("wrap", "[]", "[]para[]"));
        wrapWithToolBar(panel);
        panel.add(new JLabel((probeLicense.getLicenseType() == LicenseType.EVAL ? "Evaluation" : "License") + " key: "));
        panel.add(new JLabel(probeLicense.getLicenseKey()), "gapleft para");
        return panel;
    }

    private void wrapWithToolBar(JPanel panel)
    {
        // Only adds an etched border around the panel.
        panel.setBorder(BorderFactory.createEtchedBorder());
    }
}
