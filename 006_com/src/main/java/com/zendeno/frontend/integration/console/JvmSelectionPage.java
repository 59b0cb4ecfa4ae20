/*
 * Wizard page where the user picks the profiled JVM's vendor, version and mode from three
 * cascading combo boxes plus a 64-bit check box, either in Swing or on the console. The vendor and
 * version lists start with a "[Choose one]" placeholder at index 0, so a selected index above zero
 * means a real choice. Changing the vendor rebuilds the version list, which in turn rebuilds the
 * mode list and the enabled states. refresh preselects values from the context's integration type
 * and platform, but only when either has changed since the last call.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.VendorDefinition;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmSelectionPage extends WizardPage {
    /**
     * Vendor values are matched by selectVendor as a name prefix; version values are matched by
     * selectVersion as an exact name.
     */
    public static final String VENDOR_ORACLE = "Oracle";
    public static final String VENDOR_IBM = "IBM";
    public static final String VENDOR_APPLE = "Apple";

    public static final String VERSION_1_2_2 = "1.2.2";
    public static final String VERSION_1_3_1 = "1.3.1";
    public static final String VERSION_1_4_2 = "1.4.2";
    public static final String VERSION_1_5_0 = "1.5.0";
    public static final String VERSION_1_6_0 = "1.6.0";
    public static final String VERSION_1_7_0 = "1.7.0";

    private static final String CLASS_NAME = JvmSelectionPage.class.getName();

    private static final String PROMPT_TEXT = "Please choose the vendor and version of the profiled JVM as well as the JVM mode for profiling:";

    private JComboBox vendorBox;
    private JComboBox versionBox;
    private JComboBox modeBox;
    private JCheckBox bit64Box;

    /**
     * The integration type and platform seen by the last refresh, so that a repeated refresh with
     * the same pair keeps the user's current choices.
     */
    private IntegrationType lastSource;
    private Platform lastPlatform;

    public JvmSelectionPage(WizardContext context) {
        super(context, CLASS_NAME);
        setupGui();
    }

    @Override
    public String getTitle() {
        return "Choose JVM";
    }

    protected String getDescription() {
        return "Choose JVM vendor, version and mode";
    }

    @Override
    protected void initialize() {
        super.initialize();
        vendorBox = new JComboBox();
        vendorBox.setName("vendor");
        versionBox = new JComboBox();
        versionBox.setName("version");
        modeBox = new JComboBox();
        modeBox.setName("mode");
        reloadVendors();
        bit64Box = new JCheckBox("64-bit JVM");
        updateEnabledState();
    }

    public void refresh() {
	    IntegrationType source = getContext().getIntegration();
	    Platform platform = getContext().getPlatform();
	    // Recorded before the fallback below, because a missing platform also makes the 64-bit box
	    // default to selected.
	    boolean platformMissing = platform == null;
		if (platform == null) {
			platform = Platform.detect();
	    }
	    // Compared by reference; an unchanged pair returns early so reloadVendors does not reset
	    // the user's selections.
	    if (source == lastSource && platform == lastPlatform) {
	    	return;
	    }
	    lastSource = source;
	    lastPlatform = platform;
	    reloadVendors();

	    // The 64-bit choice is offered only when the target platform differs from the local one or
	    // an alternative bin directory is set; otherwise the box is hidden and its selection is
	    // left as it was here.
	    boolean visible = (platform != Platform.detect()) || FrontendApplication.getInstance().getAltBinDir() != null;
	    bit64Box.setVisible(visible);
	    if (visible) {
		    // Example: with no platform in the context, the box is selected even on a 32-bit local
		    // system; with a remote platform it follows the local system's bitness.
		    bit64Box.setSelected(platformMissing || SystemUtil.is64BitPlatform());
	    }

	    // On Mac OS the vendor and version are fixed to Apple and 1.6.0, and the integration
	    // type's own vendor and version are ignored.
	    if (platform.isMacOs()) {
		    selectVendor(VENDOR_APPLE);
		    selectVersion(VERSION_1_6_0);
	    } else {
	    String vendor = source.getVendor();
	    if (vendor != null) {
		    selectVendor(vendor);
	    }
	    String version = source.getVersion();
	    if (version != null) {
		    selectVersion(version);
	    }
	    }
	    // A non-null extra flag from the integration type overrides the 64-bit selection, even
	    // when the box is hidden.
	    Boolean flag = source.getExtraFlag();
	    if (flag != null) {
		    bit64Box.setSelected(flag);
	    }
    }

    public VendorDefinition getSelectedVendor() {
        // Index 0 is the placeholder and -1 means an empty list, so both yield null.
        if (vendorBox.getSelectedIndex() > 0) {
            return (VendorDefinition)vendorBox.getSelectedItem();
        } else {
            return null;
        }
    }

    public JvmVersion getSelectedVersion() {
        if (versionBox.getSelectedIndex() > 0) {
            return (JvmVersion)versionBox.getSelectedItem();
        } else {
            return null;
        }
    }

    public ModeDefinition getSelectedMode() {
        // Returns null when no version is chosen, because reloadModes then leaves the mode box
        // empty.
        return (ModeDefinition)modeBox.getSelectedItem();
    }

    public boolean is64Bit() {
        return bit64Box.isSelected();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        vendorBox.addActionListener(this);
        versionBox.addActionListener(this);
    }

    public JPanel createContent() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][][][]unrel[][]"));
        panel.add(new WrappingTextLabel(PROMPT_TEXT), "spanx, growx");
        panel.add(new JLabel("JVM Vendor:"));
        panel.add(vendorBox, "growx");
        panel.add(new JLabel("Version:"));
        panel.add(versionBox, "growx");
        panel.add(new JLabel("Mode:"));
        panel.add(modeBox, "growx");
        panel.add(new WrappingTextLabel("Note: the recommended mode is selected automatically when you select the Java version."), "skip, growx");
        panel.add(bit64Box, "spanx");
        panel.add(new DetailLabel("<b>Note:</b> The selection whether the JVM is 32-bit or 64-bit is important. If it is selected incorrectly, the JVM will not start."), "spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
        return panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Returning before super.actionPerformed blocks Next until a real vendor and version are
        // selected. The JRockit notice is only informational and does not stop the step.
        if (source == nextButton) {
            if (vendorBox.getSelectedIndex() == 0) {
                FrontendUtil.showMessage(getContext(), "Please select a JVM vendor.", JOptionPane.WARNING_MESSAGE);
                vendorBox.requestFocus();
                return;
            }
            if (versionBox.getSelectedIndex() == 0) {
                FrontendUtil.showMessage(getContext(), "Please select a JVM version.", JOptionPane.WARNING_MESSAGE);
                versionBox.requestFocus();
                return;
            }
            VendorDefinition vendor = getSelectedVendor();
            if (vendor.getName().toLowerCase().contains("jrockit")) {
                FrontendUtil.showMessage(getContext(), "Note: You will get better profiling results if you profile with an Oracle / Sun JVM.",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } else if (source == vendorBox) {
            reloadVersions();
        } else if (source == versionBox) {
            reloadModes();
        }
        super.actionPerformed(e);
    }

    private void updateEnabledState() {
        // The version box is usable only with a vendor, and the mode box only with both a vendor
        // and a version.
        boolean hasVendor = vendorBox.getSelectedIndex() > 0;
        boolean hasVersion = versionBox.getSelectedIndex() > 0;
        versionBox.setEnabled(hasVendor);
        modeBox.setEnabled(hasVendor && hasVersion);
    }

    private void reloadVendors() {
        vendorBox.removeAllItems();
        vendorBox.addItem("[Choose one]");
	    Platform platform = getContext().getPlatform();
	    if (platform == null) {
		    platform = Platform.detect();
	    }
        // Vendors are looked up per platform by mapping the framework platform to the
        // com.zendeno.platform.Platform of the same constant name; hidden vendors are left out of
        // the list.
        List<VendorDefinition> vendors = VendorRegistry.getInstance(com.zendeno.platform.Platform.valueOf(platform.name())).getVendors();
        for (VendorDefinition vendor : vendors) {
            if (vendor.isHidden()) continue;
            vendorBox.addItem(vendor);
        }
        // Resetting to the placeholder and then reloading leaves the version and mode boxes empty
        // and disabled.
        vendorBox.setSelectedIndex(0);
        reloadVersions();
    }

    private void reloadVersions() {
        versionBox.removeAllItems();
        if (vendorBox.getSelectedIndex() > 0) {
            versionBox.addItem("[Choose one]");
            VendorDefinition vendor = (VendorDefinition)vendorBox.getSelectedItem();
            List<JvmVersion> types = vendor.getVersions();
	        // Iterates from the end, so the last version in the definition's list appears first,
	        // right after the placeholder.
	        for (ListIterator<JvmVersion> i = types.listIterator(types.size()); i.hasPrevious();) {
                versionBox.addItem(i.previous());
            }
            versionBox.setSelectedIndex(0);
        }
        reloadModes();
        updateEnabledState();
    }

    private void reloadModes() {
        modeBox.removeAllItems();
        if (versionBox.getSelectedIndex() > 0) {
            JvmVersion type = (JvmVersion)versionBox.getSelectedItem();
            List<ModeDefinition> modes = type.getModes(true);
            for (ModeDefinition mode : modes) {
                modeBox.addItem(mode);
            }
            // Preselects the version's default mode; with no real version chosen the mode box
            // stays empty.
            modeBox.setSelectedItem(type.getDefaultMode(true));
        }
        updateEnabledState();
    }

    private void selectVendor(String vendorName) {
	    // Starts at 1 to skip the placeholder and picks the first vendor whose name starts with
	    // the given text, so "IBM" matches any name beginning with IBM. With no match the
	    // selection is unchanged, but the version list is rebuilt anyway.
	    for (int i = 1, n = vendorBox.getItemCount(); i < n; i++) {
		    VendorDefinition vendor = (VendorDefinition)vendorBox.getItemAt(i);
		    if (vendor.getName().startsWith(vendorName)) {
			    vendorBox.setSelectedIndex(i);
			    break;
		    }
	    }
	    reloadVersions();
    }

    private void selectVersion(String versionName) {
	    // Matches the exact name from index 1 on; the mode list is always rebuilt so that the
	    // version's default mode gets selected.
	    for (int i = 1, n = versionBox.getItemCount(); i < n; i++) {
		    JvmVersion version = (JvmVersion)versionBox.getItemAt(i);
		    if (version.getName().equals(versionName)) {
			    versionBox.setSelectedIndex(i);
			    break;
		    }
	    }
		reloadModes();
    }

	@Override
	public boolean runConsole(Console console) throws UserCanceledException {
		console.println();
		console.println(PROMPT_TEXT);
		runComboPrompt("Select a JVM vendor:", vendorBox, console, true);
		runComboPrompt("Select a JVM version:", versionBox, console, true);
		runComboPrompt("Select a JVM mode:", modeBox, console, false);
		// The default answer is the local system's bitness.
		bit64Box.setSelected(console.askYesNo("Is the profiled JVM a 64-bit JVM?", SystemUtil.is64BitPlatform()));
		return true;
	}
}
