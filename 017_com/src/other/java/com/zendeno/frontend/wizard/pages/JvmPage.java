/*
 * Lets the user pick the vendor, version and mode of the JVM to be profiled, through three
 * cascading combo boxes. The vendors come from the JvmRegistry of the current server install, or
 * of the default install. Changing the vendor refills the versions, and changing the version
 * refills the modes and selects the version's default mode. refreshFromTarget preselects entries
 * from the context's JvmInfo, or forces Apple 1.5.0 on macOS. The vendor and version combos start
 * with a "[Choose one]" placeholder at index 0, and the getters and the OK checks treat index 0 as
 * no choice.
 */
package com.zendeno.frontend.wizard.pages;

import com.commons.lib.system.ServerInstall;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.JvmInfo;
import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.sessions.jvm.JvmMode;
import com.zendeno.frontend.sessions.jvm.JvmRegistry;
import com.zendeno.frontend.sessions.jvm.JvmVendor;
import com.zendeno.frontend.sessions.jvm.JvmVersion;
import com.zendeno.frontend.wizard.integration.WizardContext;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class JvmPage extends WizardPage {

    public static final String VENDOR_SUN = "Sun";
    public static final String VENDOR_IBM = "IBM";
    public static final String VENDOR_APPLE = "Apple";
    public static final String VENDOR_BEA = "BEA";

    public static final String VERSION_1_2_2 = "1.2.2";
    public static final String VERSION_1_3_1 = "1.3.1";
    public static final String VERSION_1_4_2 = "1.4.2";
    public static final String VERSION_1_5_0 = "1.5.0";
    public static final String VERSION_1_6_0 = "1.6.0";

    private static final String className = JvmPage.class.getName();

    private static final String jvmPrompt = "Please choose the vendor and version of the profiled JVM as well as the JVM mode for profiling:";

    private JComboBox vendorCombo;
    private JComboBox versionCombo;
    private JComboBox modeCombo;
    private JCheckBox bit64Checkbox;

    /**
     * Last JvmInfo applied by refreshFromTarget, compared by identity so the same target object is
     * not reapplied and doesn't overwrite the user's later changes.
     */
    private JvmInfo lastTarget;

    public JvmPage(WizardContext context) {
        super(context, className);
        initialize();
    }

    public JvmVendor getSelectedVendor() {
        int vendorIndex = vendorCombo.getSelectedIndex();
        // Index 0 holds the placeholder String and -1 means an empty combo, so only positive
        // indices are cast to JvmVendor; anything else gives null.
        if (vendorIndex > 0) {
            return (JvmVendor) vendorCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    public JvmVersion getSelectedVersion() {
        int versionIndex = versionCombo.getSelectedIndex();
        if (versionIndex > 0) {
            return (JvmVersion) versionCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    /**
     * Has no placeholder; it is null when the mode combo is empty, i.e. while no version is
     * chosen.
     */
    public JvmMode getSelectedMode() {
        return (JvmMode) modeCombo.getSelectedItem();
    }

    public boolean is64Bit() {
        return bit64Checkbox.isSelected();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == okButton) {
            if (vendorCombo.getSelectedIndex() == 0) {
                FrontendApplication.showMessage(getContext(), "Please select a JVM vendor.", JOptionPane.WARNING_MESSAGE);
                vendorCombo.requestFocus();
                return;
            }
            if (versionCombo.getSelectedIndex() == 0) {
                FrontendApplication.showMessage(getContext(), "Please select a JVM version.", JOptionPane.WARNING_MESSAGE);
                versionCombo.requestFocus();
                return;
            }
            // Only informs the user: the OK event still goes on to super.actionPerformed below.
            if (getSelectedVendor().getDisplayName().toLowerCase().startsWith("bea")) {
                FrontendApplication.showMessage(getContext(), "Note: You will get better profiling results if you profile with a Sun JVM.", JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (src == vendorCombo) {
            populateVersions();
        } else if (src == versionCombo) {
            populateModes();
        }
        super.actionPerformed(e);
    }

    @Override
    public String getActionName() {
        return "Choose JVM";
    }

    @Override
    protected String getTitle() {
        return "Choose JVM vendor, version and mode";
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        vendorCombo = new JComboBox();
        versionCombo = new JComboBox();
        modeCombo = new JComboBox();
        populateVendors();

        bit64Checkbox = new JCheckBox("64 bit JVM");
        // Shown only when there is a server install in the context or the application knows a
        // local JVM.
        bit64Checkbox.setVisible(getContext().getServerInstall() != null || FrontendApplication.getInstance().getLocalJvm() != null);
        updateEnabledState();
    }

    public void refreshFromTarget() {
        JvmInfo target = getContext().getJvmInfo();
        if (target == lastTarget) {
            return;
        }
        lastTarget = target;

        // Rebuilds the combos and resets them to the placeholders before selecting, so values from
        // an earlier target don't carry over.
        populateVendors();

        ServerInstall serverInstall = getContext().getServerInstall();
        if (serverInstall == null) {
            serverInstall = ServerInstall.getDefault();
        }

        // On macOS the target's own vendor and version are ignored and Apple 1.5.0 is preselected.
        if (serverInstall.isMacOs()) {
            selectVendor(VENDOR_APPLE);
            selectVersion(VERSION_1_5_0);
        } else {
            String vendor = target.getVendor();
            if (vendor != null) {
                // selectVendor refills the version list, so it has to run before selectVersion. If
                // no vendor matches, the version combo stays empty and selectVersion finds nothing
                // to select.
                selectVendor(vendor);
            }
            String version = target.getVersion();
            if (version != null) {
                selectVersion(version);
            }
        }
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        vendorCombo.addActionListener(this);
        versionCombo.addActionListener(this);
    }

    @Override
    protected void layoutComponents(GridBagConstraints gc) {
        addDescription(jvmPrompt, gc);

        gc.gridwidth = 1;
        gc.weightx = 0;
        gc.gridx = 0;
        gc.anchor = GridBagConstraints.WEST;

        gc.insets.top = 15;
        gc.fill = GridBagConstraints.NONE;
        add(new JLabel("JVM Vendor: "), gc);
        gc.insets.top = 0;
        gc.gridy++;
        add(new JLabel("Version: "), gc);
        gc.gridy++;
        add(new JLabel("Mode: "), gc);
        // Skips one row below the mode label; the checkbox goes in the row after, spanning both
        // columns.
        gc.gridy++;

        gc.gridy++;
        gc.gridwidth = 2;
        add(bit64Checkbox, gc);
        gc.gridwidth = 1;
        // back to the vendor row for the second column
        gc.gridy -= 4;

        gc.weightx = 1;
        gc.gridx = 1;

        gc.insets.top = 15;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(vendorCombo, gc);
        gc.insets.top = 0;
        gc.gridy++;
        add(versionCombo, gc);
        gc.gridy++;
        add(modeCombo, gc);

        gc.gridy++;
        addDescription("Note: the recommended mode is selected automatically when you select the Java version.", gc);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.insets.top = 10;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    private void updateEnabledState() {
        final boolean hasVendor = vendorCombo.getSelectedIndex() > 0;
        final boolean hasVersion = versionCombo.getSelectedIndex() > 0;

        versionCombo.setEnabled(hasVendor);
        // Enforces the cascade: version needs a vendor, and mode needs both a vendor and a
        // version.
        modeCombo.setEnabled(hasVendor && hasVersion);
    }

    private void populateVendors() {
        vendorCombo.removeAllItems();
        vendorCombo.addItem("[Choose one]");
        WizardContext context = getContext();
        ServerInstall serverInstall = context.getServerInstall();
        if (serverInstall == null) {
            serverInstall = ServerInstall.getDefault();
        }
        final JvmRegistry jvmRegistry = JvmRegistry.forInstall(serverInstall);

        List vendors = jvmRegistry.getVendors();
        for (Object o : vendors) {
            JvmVendor vendor = (JvmVendor) o;
            if (!vendor.isHidden()) {
                vendorCombo.addItem(vendor);
            }
        }
        // Each rebuild lands on the placeholder, and populateVersions then empties the dependent
        // combos to match.
        vendorCombo.setSelectedIndex(0);
        populateVersions();
    }

    private void populateVersions() {
        versionCombo.removeAllItems();
        if (vendorCombo.getSelectedIndex() > 0) {
            versionCombo.addItem("[Choose one]");
            JvmVendor vendor = (JvmVendor) vendorCombo.getSelectedItem();
            List versions = vendor.getVersions();
            // versions are listed in reverse order
            for (ListIterator it = versions.listIterator(versions.size()); it.hasPrevious();) {
                JvmVersion version = (JvmVersion) it.previous();
                versionCombo.addItem(version);
            }
            versionCombo.setSelectedIndex(0);
        }
        populateModes();
        updateEnabledState();
    }

    private void populateModes() {
        modeCombo.removeAllItems();
        if (versionCombo.getSelectedIndex() > 0) {
            JvmVersion version = (JvmVersion) versionCombo.getSelectedItem();
            for (Object o : version.getModes(true)) {
                JvmMode mode = (JvmMode) o;
                modeCombo.addItem(mode);
            }
            // Preselects the version's default mode, which is the automatic recommendation the
            // page note tells the user about.
            modeCombo.setSelectedItem(version.getDefaultMode(true));
        }
        updateEnabledState();
    }

    private void selectVendor(String vendor) {
        int count = vendorCombo.getItemCount();
        // Starts at 1 to skip the placeholder String. Matching is by prefix and the first hit
        // wins, so "Sun" selects the first listed vendor whose getName() begins with Sun.
        for (int i = 1; i < count; i++) {
            JvmVendor jvmVendor = (JvmVendor) vendorCombo.getItemAt(i);
            if (jvmVendor.getName().startsWith(vendor)) {
                vendorCombo.setSelectedIndex(i);
                break;
            }
        }
        populateVersions();
    }

    private void selectVersion(String version) {
        int count = versionCombo.getItemCount();
        // Unlike vendors, versions must match the name exactly; with no match the placeholder
        // stays selected and the mode combo ends up empty.
        for (int i = 1; i < count; i++) {
            JvmVersion jvmVersion = (JvmVersion) versionCombo.getItemAt(i);
            if (jvmVersion.getName().equals(version)) {
                versionCombo.setSelectedIndex(i);
                break;
            }
        }
        populateModes();
    }

    @Override
    public boolean runInConsole(Console console) throws UserCanceledException {
        console.println();
        console.println(jvmPrompt);
        // Vendor must be asked before version and version before mode, because each answer refills
        // the next combo through the same listeners as in the GUI.
        askComboSelection("Select a JVM vendor:", vendorCombo, console, true);
        askComboSelection("Select a JVM version:", versionCombo, console, true);
        askComboSelection("Select a JVM mode:", modeCombo, console, false);

        return true;
    }
}
