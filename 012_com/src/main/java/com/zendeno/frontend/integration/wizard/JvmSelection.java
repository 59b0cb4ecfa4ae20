/*
 * Provides a wizard page where the user picks the JVM vendor, version and profiling mode, plus a
 * 64-bit flag. The three combo boxes cascade. Vendors come from the VendorRegistry of the remote
 * platform, or the detected one. Choosing a vendor refills the versions, newest first, and
 * choosing a version refills the modes and preselects the preferred one. Index 0 of the vendor and
 * version boxes holds a "[Choose one]" placeholder, so the getters return null there. Initial
 * choices come from the integration: Apple 1.4.2 on Mac OS, otherwise its vendor and Java version
 * when present.
 */
package com.zendeno.frontend.integration.wizard;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.platform.Platform;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.jvm.JvmMode;
import com.zendeno.frontend.jvm.JvmVendor;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JvmSelection extends IntegrationItem {
    /**
     * Prefixes and version names compared with vendor and version item names: selectVendor matches
     * by prefix, selectVersion by exact equality.
     */
    public static final String
            SUN_VENDOR = "Sun",
            IBM_VENDOR = "IBM",
            APPLE_VENDOR = "Apple",
            BEA_VENDOR = "BEA",
            VERSION_1_2_2 = "1.2.2",
            VERSION_1_3_1 = "1.3.1",
            VERSION_1_4_2 = "1.4.2",
            VERSION_1_5_0 = "1.5.0",
            VERSION_1_6_0 = "1.6.0";

    private static final String className = JvmSelection.class.getName();
    private JComboBox vendorBox, versionBox, modeBox;
    private JCheckBox bit64Box;

    private static final String DESCRIPTION_PREFIX = 
            "Please choose the vendor and version of the JVM you are using to run your ";
    private static final String DESCRIPTION_SUFFIX =
            " as well as the JVM mode for profiling:";

    private String targetName = "application server";


    public JvmSelection(WizardDialog wizard, String targetName) {
        super(wizard, className);
        this.targetName = targetName;
        initPage();
    }

    /**
     * Index > 0 skips the String placeholder, which would fail the cast, and also covers -1 for an
     * empty box.
     */
    public JvmVendor getSelectedVendor() {
        if (vendorBox.getSelectedIndex() > 0)
            return (JvmVendor)vendorBox.getSelectedItem();
        return null;
    }

    public JvmVersion getSelectedVersion() {
        if (versionBox.getSelectedIndex() > 0)
            return (JvmVersion)versionBox.getSelectedItem();
        return null;
    }

    /**
     * There is no placeholder here; this is null when no version is chosen, because populateModes
     * leaves the box empty then.
     */
    public JvmMode getSelectedMode() {
        return (JvmMode)modeBox.getSelectedItem();
    }

    public boolean is64Bit() {
        return bit64Box.isSelected();
    }

    /**
     * On Next, a missing vendor or version shows a warning and returns before
     * super.actionPerformed, so the event goes no further. The BEA hint is informational only and
     * does not block. Changes in the vendor or version box refill the dependent boxes before the
     * event is passed on.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == nextButton) {
            if (vendorBox.getSelectedIndex() == 0) {
                FrontendUtil.showMessage(getWizard(), "Please select a JVM vendor.", JOptionPane.WARNING_MESSAGE);
                vendorBox.requestFocus();
                return;
            }
            if (versionBox.getSelectedIndex() == 0) {
                FrontendUtil.showMessage(getWizard(), "Please select a JVM version.", JOptionPane.WARNING_MESSAGE);
                versionBox.requestFocus();
                return;
            }
            JvmVendor vendor = getSelectedVendor();
            // The display name is lowercased, so "BEA", "Bea" or "bea..." all trigger the hint.
            if (vendor.getDisplayName().toLowerCase().startsWith("bea"))
                FrontendUtil.showMessage(getWizard(), 
                        "Note: You will get better profiling results if you profile with a Sun JVM.", 
                        JOptionPane.INFORMATION_MESSAGE);
        }
        else if (source == vendorBox)
            populateVersions();
        else if (source == versionBox)
            populateModes();

        super.actionPerformed(event);
    }


    public String getLabel() {
        return "Choose JVM";
    }

    protected String getTitle() {
        return "Choose JVM vendor, version and mode";
    }

    protected void createComponents() {
        super.createComponents();

        vendorBox = new JComboBox();
        versionBox = new JComboBox();
        modeBox = new JComboBox();
        populateVendors();

        // On Mac OS the integration's own vendor and version are ignored and Apple 1.4.2 is
        // forced.
        AppServerIntegration integration = getWizard().getIntegration();
        if (integration.getOs().isMacOs()) {
            selectVendor(JvmSelection.APPLE_VENDOR);
            selectVersion(JvmSelection.VERSION_1_4_2);
        }
        else {
            String vendor = integration.getVendor();
            if (vendor != null)
                selectVendor(vendor);

            String version = integration.getJavaVersion();
            if (version != null)
                selectVersion(version);
        }

        bit64Box = new JCheckBox("64 bit JVM");
        // The checkbox is shown only for a remote target or an alternate platform directory; when
        // hidden it stays unselected, so is64Bit returns false.
        bit64Box.setVisible(getWizard().getRemote() != null ||
                            FrontendApplication.getInstance().getAltPlatformDir() != null);

        // Runs after the preselection so the enabled states match whatever was chosen
        // automatically.
        updateEnabledState();
    }

    /**
     * Only vendor and version changes cascade; a mode change needs no refill.
     */
    protected void addListeners() {
        super.addListeners();
        vendorBox.addActionListener(this);
        versionBox.addActionListener(this);
    }

    /**
     * Column 0 rows are filled first, then gridy is wound back to fill column 1. With the
     * description ending at row r: vendor, version and mode labels go at r, r+1 and r+2, row r+3
     * is skipped, and the checkbox goes at r+4. Subtracting 4 returns to r, so the boxes sit
     * beside their labels and the note lands in the skipped row r+3. The top inset of 15 separates
     * only the first row from the description.
     */
    protected void layoutComponents(GridBagConstraints c) {
        addDescription(DESCRIPTION_PREFIX + targetName + DESCRIPTION_SUFFIX, c);

        c.gridwidth = 1;
        c.weightx = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 15;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("JVM Vendor: "), c);

        c.insets.top = 0;
        c.gridy++;
        add(new JLabel("Version: "), c);

        c.gridy++;
        add(new JLabel("Mode: "), c);

        c.gridy++;

        c.gridy++;
        c.gridwidth = 2;
        add(bit64Box, c);

        c.gridwidth = 1;
        c.gridy -= 4;
        c.weightx = 1;
        c.gridx = 1;
        c.insets.top = 15;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(vendorBox, c);

        c.insets.top = 0;
        c.gridy++;
        add(versionBox, c);

        c.gridy++;
        add(modeBox, c);

        c.gridy++;
        addDescription("Note: the recommended mode is selected automatically when you select the Java version.", c);

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.top = 10;
    }

    protected int getColumnCount() {
        return 2;
    }

    /**
     * The version box is usable only after a vendor is chosen, and the mode box only after both
     * vendor and version.
     */
    private void updateEnabledState() {
        boolean vendorSelected = vendorBox.getSelectedIndex() > 0;
        boolean versionSelected = versionBox.getSelectedIndex() > 0;

        versionBox.setEnabled(vendorSelected);
        modeBox.setEnabled(vendorSelected && versionSelected);
    }

    /**
     * Resets the vendor box to the placeholder, skipping hidden vendors, and then refills versions
     * so the dependent boxes are cleared too.
     */
    private void populateVendors() {
        vendorBox.removeAllItems();
        vendorBox.addItem("[Choose one]");

        Platform remoteOS = getWizard().getRemote();
        if (remoteOS == null)
            remoteOS = Platform.detect();
        VendorRegistry registry = VendorRegistry.forPlatform(remoteOS);

        List vendors = registry.getVendors();
        for(Iterator it = vendors.iterator(); it.hasNext();) {
            JvmVendor vendor = (JvmVendor)it.next();
            if (!vendor.isHidden())
                vendorBox.addItem(vendor);
        }
        vendorBox.setSelectedIndex(0);
        populateVersions();
    }

    /**
     * With no vendor chosen, the version box is left empty, with no placeholder, and disabled. The
     * list is walked backwards: a vendor list [a, b, c] shows as placeholder, c, b, a.
     */
    private void populateVersions() {
        versionBox.removeAllItems();
        int selectedIndex = vendorBox.getSelectedIndex();
        if (selectedIndex > 0) {
            versionBox.addItem("[Choose one]");

            JvmVendor vendor = (JvmVendor)vendorBox.getSelectedItem();
            List versions = vendor.getVersions();
            // newest versions first
            for(ListIterator li = versions.listIterator(versions.size()); li.hasPrevious();)
                versionBox.addItem(li.previous());
            versionBox.setSelectedIndex(0);
        }

        populateModes();
        updateEnabledState();
    }

    /**
     * Fills the modes only when a real version is chosen, then selects the version's preferred
     * mode, as the on-page note promises.
     */
    private void populateModes() {
        modeBox.removeAllItems();

        int index = versionBox.getSelectedIndex();
        if (index > 0) {
            JvmVersion version = (JvmVersion)versionBox.getSelectedItem();
            List modes = version.getModes(true);
            for(Iterator it = modes.iterator(); it.hasNext();)
                modeBox.addItem(it.next());
            modeBox.setSelectedItem(version.getPreferredMode(true));
        }

        updateEnabledState();
    }

    /**
     * The loop starts at 1 to skip the placeholder, and the first vendor whose name starts with
     * vendorName wins; "Sun" matches any name beginning with "Sun". If nothing matches, the
     * placeholder stays selected. Versions are refilled either way.
     */
    private void selectVendor(String vendorName) {
        for(int i = 1, n = vendorBox.getItemCount(); i < n; i++) {
            JvmVendor vendor = (JvmVendor)vendorBox.getItemAt(i);
            if (vendor.getName().startsWith(vendorName)) {
                vendorBox.setSelectedIndex(i);
                break;
            }
        }
        populateVersions();
    }

    /**
     * Needs an exact name match, e.g. "1.4.2". It refills only the modes, so populateVersions must
     * already have run for the chosen vendor.
     */
    private void selectVersion(String version) {
        for(int i = 1, n = versionBox.getItemCount(); i < n; i++) {
            JvmVersion versionItem = (JvmVersion)versionBox.getItemAt(i);
            if (versionItem.getName().equals(version)) {
                versionBox.setSelectedIndex(i);
                break;
            }
        }   
        populateModes();
    }
}
