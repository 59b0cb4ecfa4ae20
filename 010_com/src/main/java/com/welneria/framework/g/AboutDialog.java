package com.welneria.framework.g;

import com.welneria.framework.AppServices;
import com.welneria.framework.d.PlaceholderText;
import com.welneria.framework.gui.BaseDialog2;
import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.LocaleUrlAction;
import com.welneria.framework.j.Platform;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AboutDialog extends BaseDialog2 {
    private LocaleUrlAction companyLink;
    private LocaleUrlAction websiteLink;

    public AboutDialog(Window parent) {
        super(parent);
        initDialog();
    }

    @Override
    protected int getInitialWidth() {
        return -1;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    @Override
    protected void initActions() {
        super.initActions();
        companyLink = new LocaleUrlAction(getCompanyUrl());
        websiteLink = new LocaleUrlAction(getProductUrl());
    }

    protected abstract URL getCompanyUrl();

    protected abstract URL getProductUrl();

    protected abstract Icon getLogo();

    protected abstract String getVersionText();

    protected abstract LicensePanel getLicensePanel();

    @Override
    protected void createButtons() {
        super.createButtons();
        // The cancel button is still created but hidden, leaving only the base dialog's other
        // buttons visible.
        getCancelButton().setVisible(false);
    }

    @Override
    protected boolean isModal() {
        return true;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected BorderMode getBorderMode() {
        return BorderMode.FULL;
    }

    @Override
    protected JComponent createContent() {
        // Two columns with wrap: the logo and the content fill the first row, and the license
        // panel spans both columns on the next.
        JPanel outer = new JPanel(new MigLayout("insets 0, gapy para, wrap", "[]para[grow, fill]"));

        JLabel icon = new JLabel(getLogo());
        outer.add(icon, "aligny top");

        JPanel content = createContentPanel();
        outer.add(content, "growx");

        outer.add(getLicensePanel(), "spanx, growx, gapright 5");

        return outer;
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0 0 0 5, wrap"));

        String versionText = getVersionText();
        // split 2 keeps the version label and its copy link in one cell.
        panel.add(new JLabel(versionText), "split 2");
        panel.add(new HyperlinkButton("[" + Messages.get("copy.label") + "]", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringSelection selection = new StringSelection(versionText);
                // The StringSelection is passed as both the contents and the clipboard owner.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                AppServices.getInstance().showAlert(AboutDialog.this, Messages.get("version.clipboard.copy.alert"), null, JOptionPane.INFORMATION_MESSAGE);
            }
        }));

        panel.add(new JLabel(Messages.format("copyright.to.year.0", new Object[]{getCopyrightYear()})), "split");
        panel.add(new HyperlinkButton("Sample Software Corp.", companyLink), "wrap");

        // the label is split around the "*" marker, where the link is placed
        String visitLabelPiped = Messages.format("visit.website.label", new Object[]{"*"});
        panel.add(new JLabel(PlaceholderText.before(visitLabelPiped)), "split");
        panel.add(new HyperlinkButton(getCompanyUrl().toString(), websiteLink), "gapleft unrel, gapright unrel");
        panel.add(new JLabel(PlaceholderText.after(visitLabelPiped)));

        String jvmInfo = Messages.format("about.jvm.info.label", Platform.getVmName("unknown"), System.getProperty("java.version"));
        // newline starts a fresh row for the JVM line, with an unrelated-size gap above it.
        panel.add(new JLabel(jvmInfo), "gaptop unrel, newline");

        return panel;
    }

    /**
     * Takes the first four characters of the sys.date variable as the year when it is set,
     * otherwise the current calendar year; a set value shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getCopyrightYear() {
        String date = AppServices.lookupVariable("sys.date", null);
        if (date == null) {
            return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        } else {
            return date.substring(0, 4);
        }
    }

}
