/*
 * Settings tab for external programs: executable paths for docker and kubectl, and a start command
 * for an external source viewer. Both path panels share an abstract base that builds a titled row
 * of label, hinted path field and browse button. Subclasses supply only their texts and the
 * AppSettings property they read and write. loadSettings copies values from the settings returned
 * by getTelemetryConfig into the fields, and applyChanges writes the trimmed field values back and
 * always returns true. The path panels are created, loaded and saved on every platform, but added
 * to the layout only on Windows or macOS.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.HintTextField;
import com.welneria.framework.gui.SettingsPanel;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.jidesoft.hints.FileIntelliHints;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ExternalToolsPanel extends SettingsPanel {
    private DockerExecutablePanel dockerPanel;
    private KubectlExecutablePanel kubectlPanel;
    private JTextField viewerCommandField;

    public ExternalToolsPanel(Window dialog) {
        super(dialog);
        layoutComponents();
    }

    private void layoutComponents() {
        // The fields must exist before buildLayout adds them, and loadSettings and applyChanges
        // use the same instances.
        createFields();
        buildLayout();
    }

    @Override
    public void loadSettings() {
        AppSettings defaults = ConfigManager.getInstance().getTelemetryConfig();
        dockerPanel.loadFromConfig(defaults);
        kubectlPanel.loadFromConfig(defaults);
        viewerCommandField.setText(defaults.getExternalSourceViewerCommand());
    }

    @Override
    public boolean applyChanges() {
        AppSettings defaults = ConfigManager.getInstance().getTelemetryConfig();
        dockerPanel.saveToConfig(defaults);
        kubectlPanel.saveToConfig(defaults);
        // Surrounding whitespace is trimmed. An empty command is stored as empty text, which the
        // help text describes as using the internal viewer.
        defaults.setExternalSourceViewerCommand(viewerCommandField.getText().trim());
        return true;
    }

    private void createFields() {
        dockerPanel = new DockerExecutablePanel();
        kubectlPanel = new KubectlExecutablePanel();
        viewerCommandField = new JTextField();
    }

    private void buildLayout() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // Only the visibility depends on the platform. On other platforms loadSettings and
        // applyChanges still round-trip the docker and kubectl paths, trimmed.
        if (isSupportedPlatform()) {
            add(dockerPanel, "growx");
            add(kubectlPanel, "grow");
        }
        add(createViewerPanel(), "growx, spanx");
    }

    /**
     * True on Windows or macOS as reported by install4j's Util. It is static, so it can be asked
     * without a panel instance.
     */
    public static boolean isSupportedPlatform() {
        return Util.isWindows() || Util.isMacOS();
    }

    private JPanel createViewerPanel() {
        JPanel container = ComponentUtil.createSectionPanel(FrontendMessages.getMessage("external.source.viewer.title"));
        container.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        HelpText.addWithHelp(
                viewerCommandField,
                "growx",
                container,
                FrontendMessages.getText("general.settings.external.source.viewer", "Enter the start command for an external source viewer with file path $FILE and line number $LINE. Leave empty for internal source viewer.")
        );
        return container;
    }

    /**
     * Base for a titled path-picker row. Subclasses supply the titles, the label text, and the
     * AppSettings property to load and save.
     */
    private abstract static class ExecutablePathPanel extends JPanel {
        private HintTextField pathField;
        private JButton browseButton;

        public ExecutablePathPanel() {
            // getConfigTitle and getLabelText are called from this constructor. Subclass
            // implementations therefore run before the subclass's own fields are initialized and
            // must not depend on them.
            ComponentUtil.setTitledBorder(this, getConfigTitle(), null);
            // The bracketed default-location text is the hint shown while the field is empty. Per
            // the notice below, an empty path lets the installation be detected automatically.
            pathField = new HintTextField("[" + FrontendMessages.getMessage("default.location.label") + "]");
            // Attaches file-path completion hints to the inner text field.
            new FileIntelliHints(pathField.getTextField());
            browseButton = ButtonFactory.createBrowseButton();
            browseButton.addActionListener(e -> chooseExecutable());

            setLayout(new MigLayout("insets 0", "[][grow]"));
            add(new JLabel(getLabelText()));
            HelpText.addWithHelp(
                    ButtonFactory.createFieldWithButton(pathField, browseButton),
                    "growx",
                    this,
                    FrontendMessages.getText("external.executable.notice",
                            "You can leave the text field empty to let ZendeNo detect the installation directory itself.")
            );
        }

        /**
         * Opens a file chooser in open mode, limited to .exe files only on Windows. A confirmed
         * choice replaces the field text with the file's path, while cancelling leaves the text as
         * it was.
         */
        private void chooseExecutable() {
            FileChooser chooser = FileChooser.create()
                    .parent(this)
                    .fileAccessMode(FileAccessMode.OPEN)
                    .title(getChooserTitle());
            if (Util.isWindows()) {
                chooser.addFileFilter(new MultiFileFilter("exe", FrontendMessages.getMessage("file.type.executable.files")));
            }
            if (chooser.select()) {
                File selectedFile = chooser.getSelectedFile();
                pathField.setText(selectedFile.getPath());
            }
        }

        protected abstract String getChooserTitle();

        protected abstract String getConfigTitle();

        protected abstract String getLabelText();

        public abstract void loadFromConfig(AppSettings defaults);

        public abstract void saveToConfig(AppSettings defaults);

        /**
         * Trimmed, so whitespace around a typed or pasted path is never saved.
         */
        protected String getPathText() {
            return pathField.getText().trim();
        }

        /**
         * The text must be non-null because trim is called on it, and it is trimmed before
         * display.
         */
        protected void setPathText(String text) {
            pathField.setText(text.trim());
        }
    }

    private static class DockerExecutablePanel extends ExecutablePathPanel {
        @Override
        protected String getChooserTitle() {
            return FrontendMessages.getMessage("choose.docker.executable.title");
        }

        @Override
        protected String getConfigTitle() {
            return FrontendMessages.getMessage("docker.configuration.title");
        }

        @Override
        protected String getLabelText() {
            return FrontendMessages.getMessage("local.docker.executable.label");
        }

        @Override
        public void loadFromConfig(AppSettings defaults) {
            setPathText(defaults.getDockerCommandLocation());
        }

        @Override
        public void saveToConfig(AppSettings defaults) {
            // Writes the trimmed field text, possibly empty, as the docker command location.
            defaults.setDockerCommandLocation(getPathText());
        }
    }

    private static class KubectlExecutablePanel extends ExecutablePathPanel {
        @Override
        protected String getChooserTitle() {
            return FrontendMessages.getMessage("choose.kubectl.executable.title");
        }

        @Override
        protected String getConfigTitle() {
            return FrontendMessages.getMessage("kubernetes.configuration.title");
        }

        @Override
        protected String getLabelText() {
            return FrontendMessages.getMessage("local.kubectl.executable.label");
        }

        @Override
        public void loadFromConfig(AppSettings defaults) {
            setPathText(defaults.getKubectlLocation());
        }

        @Override
        public void saveToConfig(AppSettings defaults) {
            // Writes the trimmed field text, possibly empty, as the kubectl location.
            defaults.setKubectlLocation(getPathText());
        }
    }
}
