/*
 * Runs the wizard page where the user picks the vendor, version and mode of the profiled JVM, and
 * whether it is 64-bit. Three combos form a cascade: a vendor choice rebuilds the version list,
 * and a version choice rebuilds the mode list. updateEnabledState keeps each combo disabled until
 * its parent has a real choice. The vendor and version combos start with a placeholder string at
 * index 0, so a selected index above 0 means a real choice. refreshFromSession rebuilds the lists
 * for the current integration and platform and preselects what the integration specifies.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.UiConstants;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.attach.AgentJar;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.AppServerIntegration;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmSelectionPanel extends WizardPage {
    public final static String VENDOR_PROPERTY = "vendor";
    public final static String VERSION_PROPERTY = "version";
    public final static String MODE_PROPERTY = "mode";
    
    public final static String ORACLE_VENDOR = "Oracle";
    public final static String IBM_VENDOR = "IBM";
    
    public final static String JAVA_1_5_0 = "1.5.0";
    public final static String JAVA_1_6_0 = "1.6.0";
    public final static String JAVA_1_7_0 = "1.7.0";
    public final static String JAVA_1_8_0 = "1.8.0";

    private final static String CLASS_NAME = JvmSelectionPanel.class.getName();
    private final static String CHOOSE_JVM_LABEL = FrontendMessages.getMessage("choose.jvm.for.profiling.label");

    /**
     * The vendor and version combos hold a placeholder String at index 0 followed by model
     * objects, hence Object as the element type. The mode combo has no placeholder.
     */
    private JComboBox<Object> vendorCombo, versionCombo, modeCombo;
    /**
     * Integration and platform from the last refresh. They are compared by identity, so a repeated
     * refresh with the same pair keeps the user's choices.
     */
    private AppServerIntegration lastProfiledApp;
    private HostPlatform lastJvm;
    private JCheckBox use64BitBox;

    public JvmSelectionPanel(WizardContext context) {
        super(context, CLASS_NAME);
        buildUi();
    }

    public VendorDefinition getSelectedVendor() {
        // Index 0 is the placeholder and -1 means an empty combo; both give null.
        if (vendorCombo.getSelectedIndex() > 0) {
            return (VendorDefinition)vendorCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    public JvmVersion getSelectedVersion() {
        // The version combo is empty (index -1) while no vendor is chosen, so this also returns
        // null in that case.
        if (versionCombo.getSelectedIndex() > 0) {
            return (JvmVersion)versionCombo.getSelectedItem();
        } else {
            return null;
        }
    }

    public ModeDefinition getSelectedMode() {
        // There is no placeholder here, so this returns the mode combo's selection, or null once
        // its items are removed.
        return (ModeDefinition)modeCombo.getSelectedItem();
    }

    public boolean isUse64Bit() {
        return use64BitBox.isSelected();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == nextButton) {
            // Returning early skips super.actionPerformed, so the Next action is not passed on
            // while the vendor or version is still the placeholder.
            if (vendorCombo.getSelectedIndex() == 0) {
                DialogUtil.showMessage(getContext(), FrontendMessages.getMessage("select.jvm.vendor.alert"), null, JOptionPane.WARNING_MESSAGE);
                vendorCombo.requestFocus();
                return;
            } else if (versionCombo.getSelectedIndex() == 0) {
                DialogUtil.showMessage(getContext(), FrontendMessages.getMessage("select.jvm.version.alert"), null, JOptionPane.WARNING_MESSAGE);
                versionCombo.requestFocus();
                return;
            } else if (getSelectedVendor().getDisplayName().toLowerCase().contains("jrockit")){
                DialogUtil.showMessage(getContext(), FrontendMessages.getMessage("jrockit.not.recommended.alert"), FrontendMessages.getMessage("jrockit.not.recommended.message"), JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (source == vendorCombo) {
            // Rebuilding the versions also rebuilds the modes and the enabled state.
            populateVersions();
        } else if (source == versionCombo) {
            populateModes();
        }
        super.actionPerformed(event);
    }

    @Override
    public String getIndexLabel() {
        return FrontendMessages.getMessage("choose.jvm.index.label");
    }

    @Override
    protected String getDescription() {
        return FrontendMessages.getMessage("choose.jvm.vendor.version.and.mode.label");
    }

    @Override
    protected void createControls() {
        super.createControls();

        // The combos must exist before populateVendors runs, because it fills all three through
        // the cascade.
        vendorCombo = new JComboBox<Object>();
        vendorCombo.setName(VENDOR_PROPERTY);
        versionCombo = new JComboBox<Object>();
        versionCombo.setName(VERSION_PROPERTY);
        modeCombo = new JComboBox<Object>();
        modeCombo.setName(MODE_PROPERTY);

        populateVendors();
        // Checked by default; refreshFromSession later decides its visibility and selection.
        use64BitBox = new JCheckBox(FrontendMessages.getMessage("64.bit.jvm.checkbox"), true);
        
        updateEnabledState();
    }

    public void refreshFromSession() {
        AppServerIntegration profiledApp = getContext().getIntegration();
        HostPlatform jvm = getContext().getRemotePlatform();
        boolean isFixedPlatform = true;
        // Without a remote platform the local host is used, and the platform counts as not fixed.
        // That later forces the 64-bit box on.
        if (jvm == null) {
            isFixedPlatform = false;
            jvm = HostPlatform.detectOrDefault();
        }
        // With the same integration and platform as last time, nothing is rebuilt, so selections
        // made by the user survive.
        if (profiledApp == lastProfiledApp && jvm == lastJvm) {
            return;
        }
        lastProfiledApp = profiledApp;
        lastJvm = jvm;
        
        // Rebuilding resets the vendor, version and mode to their starting state before the
        // preselection below.
        populateVendors();
        
        // The 64-bit choice is offered when the platform is not the detected host, or when a
        // 64-bit agent jar can be found locally.
        boolean agents64BitAvailable = HostPlatform.detectOrDefault() != jvm || AgentJar.locate(true) != null;
        use64BitBox.setVisible(agents64BitAvailable);
        if (agents64BitAvailable) {
            // On the local platform the box is always selected. On a remote platform it is
            // selected only if this machine is 64-bit.
            use64BitBox.setSelected(!isFixedPlatform || PlatformDetector.isCurrentArch64());
        }

        // Preselect vendor and version if the integration specifies them
        String vendor = profiledApp.getVendor();
        // selectVendor must come before selectVersion because the version list is built from the
        // selected vendor. If no vendor matches, the version combo stays empty and selectVersion
        // finds nothing.
        if (vendor != null) {
           selectVendor(vendor);
        }
        String version = profiledApp.getJavaVersion();
        if (version != null) {
            selectVersion(version);
        }
        // Visibility is finally set from jvm.isSupported(), replacing the value set by the agent
        // check above.
        use64BitBox.setVisible(jvm.isSupported());
        Boolean enable64Bit = profiledApp.getOption();
        if (enable64Bit != null) {
            // The integration's option overrides the earlier selection, but a hidden box ends up
            // unselected. For example, option true with the box hidden gives false.
            use64BitBox.setSelected(enable64Bit && use64BitBox.isVisible());
        }
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        vendorCombo.addActionListener(this);
        versionCombo.addActionListener(this);
    }

    @Override
    public JPanel createPanel() {
        // Two columns hold labels and growing fields. The row constraints put a paragraph gap
        // after the intro and an unrelated gap before the 64-bit box.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][][][]unrel[][]"));

        panel.add(new MultiLineLabel(CHOOSE_JVM_LABEL), "spanx, growx");

        panel.add(new JLabel(FrontendMessages.getMessage("jvm.vendor.label")));
        panel.add(vendorCombo, "growx");
        
        panel.add(new JLabel(FrontendMessages.getMessage("version.label")));
        panel.add(versionCombo, "growx");

        panel.add(new JLabel(FrontendMessages.getMessage("mode.label")));
        panel.add(modeCombo, "growx");

        // skip leaves the label column empty, so the note sits under the mode combo.
        panel.add(new MultiLineLabel(FrontendMessages.getMessage("recommended.mode.auto.selected.label")), "skip, growx");

        panel.add(use64BitBox, "spanx");
        
        // The warning follows the checkbox's enabled and visible state. It is indented by the
        // checkbox width so it lines up with the checkbox text.
        panel.add(GuiUtils.bindEnabledAndVisible((Component)new HtmlLabel(SwingLafUtils.toBoldHtml(FrontendMessages.getMessage("warning.label")) + " " + FrontendMessages.getMessage("32.or.64.bit.warning.label")), (JComponent)use64BitBox), "spanx, gapleft " + UiConstants.checkBoxWidth);

        return panel;
    }

    private void updateEnabledState() {
        boolean vendorSelected = vendorCombo.getSelectedIndex() > 0;
        boolean versionSelected = versionCombo.getSelectedIndex() > 0;
        versionCombo.setEnabled(vendorSelected);
        modeCombo.setEnabled(vendorSelected && versionSelected);
    }

    private void populateVendors() {
        vendorCombo.removeAllItems();
        // Placeholder at index 0, so every lookup of a real item starts at index 1.
        vendorCombo.addItem("[" + FrontendMessages.getMessage("choose.one.menu") + "]");

        HostPlatform platform = getContext().getRemotePlatform();
        if (platform == null) {
            platform = HostPlatform.detectOrDefault();
        }
        VendorRegistry vendorRegistry = VendorRegistry.getInstance(platform);

        for (VendorDefinition vendor : vendorRegistry.getVendors()) {
            if (!vendor.isHidden()) vendorCombo.addItem(vendor);
        }

        vendorCombo.setSelectedIndex(0);

        populateVersions();
    }

    private void populateVersions() {
        versionCombo.removeAllItems();
        // With only the placeholder selected, the version combo stays fully empty rather than
        // holding its own placeholder.
        if (vendorCombo.getSelectedIndex() > 0) {
            versionCombo.addItem("[" + FrontendMessages.getMessage("choose.one.menu") + "]");
            VendorDefinition selectedVendor = (VendorDefinition)vendorCombo.getSelectedItem();
            assert selectedVendor != null;
            List<JvmVersion> versions = selectedVendor.getVersions();
            // versions are listed in reverse order
            for (ListIterator<JvmVersion> it = versions.listIterator(versions.size()); it.hasPrevious(); ) {
                JvmVersion version = it.previous();
                versionCombo.addItem(version);
            }
            versionCombo.setSelectedIndex(0);
        }
        populateModes();
        updateEnabledState();
    }

    private void populateModes() {
        modeCombo.removeAllItems();
        // Modes are listed only for a real version. getModes and getDefaultMode are both called
        // with true, and the default becomes the selection, matching the recommended-mode note in
        // the panel.
        if (versionCombo.getSelectedIndex() > 0) {
            JvmVersion selectedVersion = (JvmVersion)versionCombo.getSelectedItem();
            assert selectedVersion != null;
            List<ModeDefinition> modes = selectedVersion.getModes(true);
            for (ModeDefinition mode : modes) {
                modeCombo.addItem(mode);
            }
            modeCombo.setSelectedItem(selectedVersion.getDefaultMode(true));
        }
        updateEnabledState();
    }

    /**
     * Matches by prefix of the short name, and the first hit wins. Index 0 is skipped because it
     * holds the placeholder string, not a VendorDefinition. With no match the placeholder stays
     * selected.
     */
    private void selectVendor(String vendorName) {
        int comboBoxItemCount = vendorCombo.getItemCount();
        for (int i = 1; i < comboBoxItemCount; i++) {
            if (((VendorDefinition)vendorCombo.getItemAt(i)).getShortName().startsWith(vendorName)) {
                vendorCombo.setSelectedIndex(i);
                break;
            }
        }
        // Runs even without a match, so the version list always reflects the vendor now selected.
        populateVersions();
    }

    private void selectVersion(String version) {
        int itemCount = versionCombo.getItemCount();
        for (int i = 1; i < itemCount; i++) {
            // Versions match on exact key equality, unlike the prefix match used for vendors.
            // Index 0 is the placeholder and is skipped.
            if (((JvmVersion)versionCombo.getItemAt(i)).getKey().equals(version)) {
                versionCombo.setSelectedIndex(i);
                break;
            }
        }
        populateModes();
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        console.println(CHOOSE_JVM_LABEL);

        // The last argument is true for the two combos that start with a placeholder, and false
        // for the mode combo, which has none.
        promptConsoleSelection(FrontendMessages.getMessage("select.jvm.vendor.console"), vendorCombo, console, true);
        promptConsoleSelection(FrontendMessages.getMessage("select.jvm.version.console"), versionCombo, console, true);
        promptConsoleSelection(FrontendMessages.getMessage("select.jvm.mode.console"), modeCombo, console, false);

        // The console asks this directly, defaulting to whether this machine is 64-bit; the
        // visibility rules of refreshFromSession do not apply here.
        use64BitBox.setSelected(console.askYesNo(FrontendMessages.getMessage("profiled.jvm.64.bit.alert"), PlatformDetector.isCurrentArch64()));

        // Always accepted. The selections live in the Swing controls and are read through the
        // getters.
        return true;
    }
}
