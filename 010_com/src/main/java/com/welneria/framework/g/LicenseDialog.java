/*
 * Frame that places a header (large license icon, bold title, subheader) and a separator above a
 * subclass-supplied license editor. The editor is created in createComponents and also drives
 * focus, refresh and OK handling; OK only proceeds when it validates and saves.
 */
package com.welneria.framework.g;

import com.welneria.framework.AppServices;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.Icons;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class LicenseDialog extends BaseFrame {

    private LicenseEditor licensePanel;
    private Icon licenseIcon;

    public LicenseDialog(){
        // Loaded before initFrame so createHeaderPanel, which reads it, finds it set if the frame
        // is assembled during that call.
        licenseIcon = Icons.loadSmallIconOfSize("license_large.svg", 48);
        initFrame();
    }

    @Override
    protected String getFrameTitle() {
        return null;
    }

    protected abstract LicenseEditor createLicensePanel();

    @Override
    protected JPanel wrapContent(JPanel panel) {
        // Rows: header, separator with no gap above it, then the content row, which takes extra
        // height.
        JPanel wrapper = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]0[][grow]"));
        wrapper.add(createHeaderPanel());
        wrapper.add(GuiUtils.newPlainSeparator());
        wrapper.add(panel, "grow, gap unrel");
        return wrapper;
    }

    @Override
    protected JComponent getContentComponent() {
        return licensePanel;
    }

    @Override
    protected int getInitialWidth() {
        return -1;
    }

    @Override
    protected int getInitialHeight() {
        return -1;
    }

    public void refreshLicense() {
        licensePanel.update();
    }

    @Override
    protected void initFocus() {
        licensePanel.adjustFocus();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // licensePanel stays null until here, so getContentComponent, initFocus and refreshLicense
        // rely on createComponents having run.
        licensePanel = createLicensePanel();
    }

    @Override
    protected void configureFrame() {
        super.configureFrame();
        GuiUtils.setFrameIcons(AppServices.getInstance().getWindowImageIcons(), this);
    }

    @Override
    protected void okPressed() {
        // A failed validation keeps the frame open, since the base OK handling is skipped.
        if (licensePanel.validateAndSave()) {
            super.okPressed();
        }
    }

    protected JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout("wrap", "[]para[grow]"));
        headerPanel.setBackground(GuiUtils.getLazyTextColor());
        headerPanel.setOpaque(true);

        JLabel licenseLabel = new JLabel(licenseIcon);
        // spany lets the icon span both text rows.
        headerPanel.add(licenseLabel, "spany");

        JLabel header = new JLabel(Messages.get("initial.license.header"));
        // Same font family as the label, bold at 15 points.
        header.setFont(header.getFont().deriveFont(Font.BOLD, 15f));
        headerPanel.add(header);

        headerPanel.add(new JLabel(Messages.get("initial.license.subheader")), "skip, gapleft para");

        return headerPanel;
    }

}
