/*
 * Combines a JDK selection panel with compilation-target settings for one session: a radio group
 * over JdkDetectionMode and a combo of supported Java versions. loadSettings reloads the JDK panel
 * and copies the session's mode and target into the controls, while applyChanges checks the JDK
 * panel first and writes back only if that passes. The panel also serves as ValueSource and
 * EnvironmentProvider, forwarding JDK name, home and selection to the JDK panel and taking the
 * environment list from the global settings store. findSessionDialog combines the chosen mode and
 * version with the session editor's type and JDK path to resolve a SourceList.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.ValueComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.util.ExecutionContext;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionProvider;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.launch.JavaVersion;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.export.JdkInstallation;
import com.welneria.tools.compile.env.ValueSource;
import com.welneria.tools.compile.env.EnvironmentProvider;
import com.welneria.tools.compile.env.Environment;
import com.welneria.tools.compile.env.SelectionPanel;
import com.welneria.tools.compile.env.SourceList;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import static com.welneria.framework.gui.SwingLafUtils.bindToToggleInverted;
import static com.welneria.framework.gui.SwingLafUtils.setTitledBorder;
import static com.zendeno.launch.JdkDetectionMode.AUTO;
import static com.zendeno.launch.JdkDetectionMode.MANUAL;

public class CompilationPanel extends SessionAwarePanel implements ValueSource<JdkInstallation>,
        EnvironmentProvider<JdkInstallation> {

    private SessionFrame context;

    private JdkSelectionPanel targetPanel;
    private RadioButtonGroup<JdkDetectionMode> compilationSelector;
    private ValueComboBox<JavaVersion> versionSelector;

    public CompilationPanel(SessionFrame context) {
        super(context);
        this.context = context;
        initComponents();
        layoutComponents();
    }

    private void initComponents() {
        SessionProvider jdkSource = new SessionProvider(context);
        // The same SessionProvider is passed for both provider arguments, so both are backed by
        // this session's frame.
        targetPanel = new JdkSelectionPanel(getParentTab(), jdkSource, jdkSource, null);
        compilationSelector = new RadioButtonGroup<JdkDetectionMode>(JdkDetectionMode.values());
        versionSelector = new ValueComboBox<JavaVersion>(JavaVersion.supportedVersions);
        // The version combo is tied to the MANUAL radio button through the inverted binding
        // helper.
        bindToToggleInverted(versionSelector, compilationSelector.getButton(MANUAL));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(targetPanel);
        add(createCompilationPanel());
    }

    private JPanel createCompilationPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]"));
        panel.add(new PlainTextArea("When ZendeNo compiles code snippets, it is important that the target version " +
                "is compatible with the profiled JVM. If you use this session for offline profiling, you have to set " +
                "the target version manually."), "growx");
        panel.add(compilationSelector.getButton(AUTO));
        panel.add(compilationSelector.getButton(MANUAL), "split");
        panel.add(versionSelector, "split");
        setTitledBorder(panel, "Compilation Settings");
        return panel;
    }


    /***********************************************************************************************
     * Loading
     **********************************************************************************************/

    @Override
    protected void loadSettings() {
        targetPanel.reload();
        SessionConfig sc = context.getSessionConf();
        compilationSelector.select(sc.getCompilationMode());
        JavaVersion version = sc.getCompilationTarget();
        // Outside read-only mode, a stored target of Java 9 or later is shown as 1.8: a session
        // saved with target 11 opens with 1.8 selected, and saving without a change writes 1.8
        // back. In read-only mode the stored value is shown unchanged.
        if (!ExecutionContext.isReadOnly() && version.getJdkVersion().isAtLeast(SourceList.JAVA_9)) {
            version = JavaVersion.VERSION_1_8;
        }
        versionSelector.setValue(version);
    }


    /***********************************************************************************************
     * Saving
     **********************************************************************************************/

    @Override
    protected boolean applyChanges() {
        // Validation failure returns false before anything is written, so neither the JDK panel
        // nor the session config changes.
        if (!targetPanel.validateSelection()) {
            return false;
        }
        targetPanel.applyChanges();
        SessionConfig sc = context.getSessionConf();
        // The selected detection mode and the combo's version are written to the config; the
        // version goes through onSourceChanged.
        sc.setAllocTreeRecordingType(compilationSelector.getSelected());
        sc.onSourceChanged(versionSelector.getValue());
        return true;
    }

    /**
     * Asks the JDK panel to rebuild its JDK list; the session values are not touched.
     */
    public void resetTarget() {
        targetPanel.refreshJdkList();
    }


    /***********************************************************************************************
     * Internals
     **********************************************************************************************/

    @Override
    public SelectionPanel<JdkOverrideMode> getProbeSource() {
        return targetPanel;
    }

    @Override
    public Environment<JdkInstallation> getJavaVersionsModel() {
        // The environment list comes from the global ProfilerConfig singleton, so it is shared by
        // all sessions rather than taken from this one.
        return ProfilerConfig.getInstance().getSettingsStore().getEnvironments();
    }

    @Override
    public ValueSource<JdkInstallation> getVersionSource() {
        // This panel is its own value source; its display name, description and setter all forward
        // to the JDK panel.
        return this;
    }

    @Override
    public String getDisplayName() {
        return targetPanel.getJdkName();
    }

    @Override
    public String getDescription() {
        return targetPanel.getJdkHome();
    }

    @Override
    public void setSelectedValue(JdkInstallation value) {
        targetPanel.setJdk(value);
    }

    @Override
    public SourceList findSessionDialog() {
        // Resolves against the live control values, not the saved config, so the result includes
        // unsaved edits; it needs the frame's session editor to be available.
        SessionEditor editor = context.getEditor();
        return SessionConfig.resolveSource(
                compilationSelector.getSelected(), versionSelector.getValue(), editor.findSessionDialog(), editor.getJdkPath());
    }

}
