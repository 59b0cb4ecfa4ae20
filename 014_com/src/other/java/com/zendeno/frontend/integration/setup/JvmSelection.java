/*
 * Wizard page for choosing the vendor, version and mode of the profiled JVM, plus whether it is
 * 64-bit. The three combo boxes cascade. refreshVendors lists the target platform's vendors and
 * calls refreshVersions. That lists the selected vendor's versions and calls refreshModes, which
 * lists the modes and selects the default. Index 0 of the vendor and version boxes is a "[Choose
 * one]" string, so the getters return null there and Next refuses to go on. updateFromSession
 * presets the boxes from the session and skips the rebuild if neither session nor target changed.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;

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

public class JvmSelection extends WizardPage {
    public static final String VENDOR_NAME = "vendor";
    public static final String VERSION_NAME = "version";
    public static final String MODE_NAME = "mode";

    public static final String ORACLE_VENDOR = "Oracle";
    public static final String IBM_VENDOR = "IBM";

    public static final String JAVA_15 = "1.5.0";
    public static final String JAVA_16 = "1.6.0";
    public static final String JAVA_17 = "1.7.0";
    public static final String JAVA_18 = "1.8.0";

    private static final String CLASS_NAME = JvmSelection.class.getName();

    private static final String HINT_TEXT =
            "Please choose the vendor and version of the profiled JVM " +
                    "as well as the JVM mode for profiling:";

    /**
     * Typed as Object because each box mixes a placeholder string with definition objects.
     */
    private JComboBox< Object> vendorBox;
    private JComboBox<Object> versionBox;
    private JComboBox<Object> modeBox;
    private JCheckBox bit64Box;

    private ServerIntegration lastSession;
    private Platform lastTarget;

    public JvmSelection(WizardContext wizardContext) {
        super(wizardContext, CLASS_NAME);
        initialize();
    }

    public VendorDefinition getSelectedVendor() {
        // Index 0 is the placeholder and -1 means no selection, so both return null.
        if (vendorBox.getSelectedIndex() > 0) {
            return (VendorDefinition) vendorBox.getSelectedItem();
        } else {
            return null;
        }
    }

    public JvmVersion getSelectedVersion() {
        if (versionBox.getSelectedIndex() > 0) {
            return (JvmVersion) versionBox.getSelectedItem();
        } else {
            return null;
        }
    }

    public ModeDefinition getSelectedMode() {
        // The mode box has no placeholder, but it is empty, and this returns null, until a version
        // is chosen.
        return (ModeDefinition) modeBox.getSelectedItem();
    }

    public boolean is64Bit() {
        return bit64Box.isSelected();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Next needs both vendor and version past the placeholder. Each failed check warns,
        // focuses the box and returns before super, so the page does not advance. The JRockit note
        // only informs and then falls through to super.
        if (source == nextButton) {
            if (vendorBox.getSelectedIndex() == 0) {
                IconLoader.showMessage(
                        getWizard(),
                        "Please select a JVM vendor.", null,
                        JOptionPane.WARNING_MESSAGE
                );
                vendorBox.requestFocus();
                return;
            }
            if (versionBox.getSelectedIndex() == 0) {
                IconLoader.showMessage(
                        getWizard(),
                        "Please select a JVM version.", null,
                        JOptionPane.WARNING_MESSAGE
                );
                versionBox.requestFocus();
                return;
            }
            VendorDefinition vendor = getSelectedVendor();
            if (vendor.getDisplayName().toLowerCase().contains("jrockit")) {
                IconLoader.showMessage(
                        getWizard(),
                        "JRockit not recommended for profiling",
                        "Note: You will get better profiling results if you " +
                                "profile with an Oracle / Sun JVM.",
                        JOptionPane.INFORMATION_MESSAGE
                );
            }

        } else if (source == vendorBox) {
            // A vendor change rebuilds versions and modes; a version change rebuilds only the
            // modes. Both still reach super.actionPerformed.
            refreshVersions();
        } else if (source == versionBox) {
            refreshModes();
        }
        super.actionPerformed(e);
    }

    @Override
    public String getTitle() {
        return "Choose JVM";
    }

    @Override
    protected String getDescription() {
        return "Choose JVM vendor, version and mode";
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        vendorBox = new JComboBox<Object>();
        vendorBox.setName(VENDOR_NAME);
        versionBox = new JComboBox<Object>();
        versionBox.setName(VERSION_NAME);
        modeBox = new JComboBox<Object>();
        modeBox.setName(MODE_NAME);
        refreshVendors();
        // Checked by default; updateFromSession and runConsole may change it.
        bit64Box = new JCheckBox("64-bit JVM", true);
        updateEnabledState();
    }

    /**
     * A null target from hideOverlay means "defaulted" and is replaced by the detected platform.
     * Session and target are compared by identity against the last call. The 64-bit box is first
     * shown when the target is not the detected platform or a native bin directory exists. The
     * session's vendor and version are then applied in that order, so the version is searched
     * among the new vendor's versions. Visibility is then set from supportsJniLoad. autoStart can
     * tick the box only while it is visible.
     */
    public void updateFromSession() {
        final ServerIntegration session = getWizard().showOverlay();
        Platform target = getWizard().hideOverlay();
        boolean defaulted = target == null;
        if (target == null) {
            target = Platform.detect();
        }
        if (session == lastSession && target == lastTarget) {
            return;
        }
        lastSession = session;
        lastTarget = target;
        refreshVendors();
        //noinspection ObjectEquality
        final boolean bitChoiceVisible = target != Platform.detect() || AttachPaths.getNativeBinDir(true) != null;
        bit64Box.setVisible(bitChoiceVisible);
        if (bitChoiceVisible) {
            // Ticked when the platform was defaulted or the architecture is known.
            bit64Box.setSelected(defaulted || PlatformUtils.hasKnownArch());
        }
        String vendor = session.getVendor();
        if (vendor != null) {
            selectVendor(vendor);
        }
        String version = session.getVersion();
        if (version != null) {
            selectVersion(version);
        }
        bit64Box.setVisible(target.supportsJniLoad());
        Boolean autoStart = session.getAutoStart();
        if (autoStart != null) {
            bit64Box.setSelected(autoStart && bit64Box.isVisible());
        }
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        vendorBox.addActionListener(this);
        versionBox.addActionListener(this);
    }

    @Override
    public JPanel buildPanel() {
        JPanel p = new JPanel(
                new MigLayout("insets 0, wrap", "[][grow]",
                        "[]para[][][][]unrel[][]")
        );
        p.add(new PlainTextArea(HINT_TEXT), "spanx, growx");
        p.add(new JLabel("JVM Vendor:"));
        p.add(vendorBox, "growx");
        p.add(new JLabel("Version:"));
        p.add(versionBox, "growx");
        p.add(new JLabel("Mode:"));
        p.add(modeBox, "growx");
        p.add(
                new PlainTextArea(
                        "Note: the recommended mode is selected " +
                                "automatically when you select the Java version."
                ),
                "skip, growx"
        );
        p.add(bit64Box, "spanx");
        // The note is bound to the checkbox's visibility and indented by a checkbox width.
        p.add(
                SwingLafUtils.bindVisible(
                        (JComponent) new HtmlTextPane(
                                "<b>Note:</b> The selection whether the JVM " +
                                        "is 32-bit or 64-bit is important. If it is selected " +
                                        "incorrectly, the JVM will not start."
                        ),
                        (JComponent) bit64Box
                ),
                "spanx, " +
                        "gapleft " + Dimens.CHECKBOX_WIDTH
        );
        return p;
    }

    /**
     * Versions are enabled once a vendor is chosen; modes need both a vendor and a version.
     */
    private void updateEnabledState() {
        boolean s1 = vendorBox.getSelectedIndex() > 0;
        boolean s2 = versionBox.getSelectedIndex() > 0;
        versionBox.setEnabled(s1);
        modeBox.setEnabled(s1 && s2);
    }

    private void refreshVendors() {
        vendorBox.removeAllItems();
        vendorBox.addItem("[Choose one]");
        Platform target = getWizard().hideOverlay();
        if (target == null) {
            target = Platform.detect();
        }
        // Hidden vendors are skipped. Resetting to the placeholder cascades through
        // refreshVersions, which leaves the version box empty and clears the modes.
        List<VendorDefinition> vendors = VendorRegistry.getInstance(target).getVendors();
        for (VendorDefinition vendorDefinition : vendors) {
            if (!vendorDefinition.isHidden())
                vendorBox.addItem(vendorDefinition);
        }
        vendorBox.setSelectedIndex(0);
        refreshVersions();
    }

    private void refreshVersions() {
        versionBox.removeAllItems();
        // The version placeholder is added only when a vendor is chosen; otherwise the box stays
        // fully empty.
        if (vendorBox.getSelectedIndex() > 0) {
            versionBox.addItem("[Choose one]");
            final VendorDefinition vendor =
                    (VendorDefinition) vendorBox.getSelectedItem();
            final List<JvmVersion> versions = vendor.getVersions();
            // The list is walked backwards with a ListIterator, so versions [a, b, c] show as
            // "[Choose one]", c, b, a.
            for (ListIterator it = versions.listIterator(versions.size()); it.hasPrevious(); ) {
                final JvmVersion version = (JvmVersion) it.previous();
                versionBox.addItem(version);
            }
            versionBox.setSelectedIndex(0);
        }
        refreshModes();
        updateEnabledState();
    }

    private void refreshModes() {
        modeBox.removeAllItems();
        if (versionBox.getSelectedIndex() > 0) {
            final JvmVersion jvmVersion = (JvmVersion) versionBox.getSelectedItem();
            final List<ModeDefinition> modes = jvmVersion.getModes(true);
            for (ModeDefinition modeDefinition : modes) {
                modeBox.addItem(modeDefinition);
            }
            // After the list is filled, the version's default mode is selected.
            modeBox.setSelectedItem(jvmVersion.getDefaultMode(true));
        }
        updateEnabledState();
    }

    /**
     * The search starts at 1 to skip the placeholder, and the first item whose id starts with
     * vendorId wins. If nothing matches, the selection is kept, but refreshVersions still runs and
     * resets the version box.
     */
    private void selectVendor(String vendorId) {
        final int count = vendorBox.getItemCount();
        for (int i = 1; i < count; i++) {
            VendorDefinition vendor =
                    (VendorDefinition) vendorBox.getItemAt(i);
            if (vendor.getId().startsWith(vendorId)) {
                vendorBox.setSelectedIndex(i);
                break;
            }
        }
        refreshVersions();
    }

    /**
     * Needs an exact string match and starts at 1 to skip the placeholder. refreshModes runs
     * whether or not anything matched.
     */
    private void selectVersion(String version) {
        final int count = versionBox.getItemCount();
        for (int i = 1; i < count; i++) {
            JvmVersion jvmVersion =
                    (JvmVersion) versionBox.getItemAt(i);
            if (jvmVersion.getVersionString().equals(version)) {
                versionBox.setSelectedIndex(i);
                break;
            }
        }
        refreshModes();
    }

    /**
     * Asks the same questions in text mode and fills the same combo boxes and checkbox the GUI
     * uses. The 64-bit answer defaults to whether the architecture is known.
     */
    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println();
        console.println(HINT_TEXT);
        askComboOption("Select a JVM vendor:", vendorBox, console, true);
        askComboOption("Select a JVM version:", versionBox, console, true);
        askComboOption("Select a JVM mode:", modeBox, console, false);
        bit64Box.setSelected(
                console.askYesNo(
                        "Is the profiled JVM a 64-bit JVM?",
                        PlatformUtils.hasKnownArch()
                )
        );
        return true;
    }
}
