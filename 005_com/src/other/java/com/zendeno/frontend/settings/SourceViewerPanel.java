/*
 * Editor panel for external programs: Docker and kubectl executable paths, plus a command for an
 * external source viewer. Both executable panels are built on every platform but shown only on
 * Windows and macOS. loadSettings and applySettings always pass through them, so stored paths are
 * read and written back trimmed even where the panels are hidden. ExecutablePanel supplies the
 * shared path field, browse button and trimming. Its subclasses supply the texts and choose which
 * AppSettings property to read and write.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.HintTextField;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;
import com.install4j.runtime.filechooser.FileAccessMode;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.jidesoft.hints.FileIntelliHints;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.export.AppSettings;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SourceViewerPanel extends EditorComponent {

    /**
     * Created in createFields on every platform, even where layout leaves them out.
     */
    private DockerPanel dockerPanel;
    private KubectlPanel kubectlPanel;
    private JTextField viewerCommandField;

    public SourceViewerPanel(SettingsDialog d) {
        super(d);
        initComponents();
    }

    private void initComponents() {
        createFields();
        layoutComponents();
    }

    @Override
    public void loadSettings() {
        AppSettings settings = ConfigManager.getInstance().getGlobalSettings();
        dockerPanel.loadFrom(settings);
        kubectlPanel.loadFrom(settings);
        viewerCommandField.setText(settings.getExternalSourceViewerCommand());
    }

    @Override
    public boolean applySettings() {
        AppSettings settings = ConfigManager.getInstance().getGlobalSettings();
        dockerPanel.saveTo(settings);
        kubectlPanel.saveTo(settings);
        // The command is stored trimmed, and an empty text means the internal viewer, as the
        // notice tells the user.
        settings.setExternalSourceViewerCommand(viewerCommandField.getText().trim());
        return true;
    }

    private void createFields() {
        dockerPanel = new DockerPanel();
        kubectlPanel = new KubectlPanel();
        viewerCommandField = new JTextField();
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // Example: on Linux only the viewer panel is added, yet applySettings still saves both
        // executable paths.
        if (isSupportedPlatform()) {
            add(dockerPanel, "growx");
            add(kubectlPanel, "grow");
        }
        add(createViewerPanel(), "growx, spanx");
    }

    /**
     * Static, so the platform check can be made without a panel instance.
     */
    public static boolean isSupportedPlatform() {
        return Util.isWindows() || Util.isMacOS();
    }

    private JPanel createViewerPanel() {
        JPanel p = SwingUtils.createTitledPanel(FrontendMessages.getMessage("external.source.viewer.title"));
        p.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // The notice names the placeholders $FILE and $LINE, but this panel only stores the
        // command and does not expand them.
        FormUtils.addWithNotice(viewerCommandField, "growx", p, FrontendMessages.getHtml("general.settings.external.source.viewer", "Enter the start command for an external source viewer with file path $FILE and line number " +
                "$LINE. Leave empty for internal source viewer."));
        return p;
    }

    private static abstract class ExecutablePanel extends JPanel {
        private HintTextField pathField;
        private JButton browseButton;

        public ExecutablePanel() {
            // The constructor calls the abstract getConfigTitle and getLabelText. Subclass
            // overrides therefore run before subclass fields are set and must not depend on them.
            SwingUtils.setTitledBorderWithHelp(this, getConfigTitle(), null);

            // While the field is empty, the hint shows the default-location label in brackets.
            pathField = new HintTextField("[" + FrontendMessages.getMessage("default.location.label") + "]");
            // JIDE FileIntelliHints attaches file path completion to the inner text field.
            new FileIntelliHints(pathField.getTextField());
            browseButton = ButtonFactory.createSquareButton();
            browseButton.addActionListener(e -> browseForExecutable());
            setLayout(new MigLayout("insets 0", "[][grow]"));
            add(new JLabel(getLabelText()));
            FormUtils.addWithNotice(ButtonFactory.createButtonPanel(pathField, browseButton), "growx", this,
                    FrontendMessages.getHtml("external.executable.notice", "You can leave the text field empty to let ZendeNo detect the installation directory itself."));
        }

        private void browseForExecutable() {
            FileChooser chooser = (FileChooser) FileChooser.create().parent(this)
                .fileAccessMode(FileAccessMode.OPEN).title(getChooserTitle());
            // The exe filter is added only on Windows.
            if (Util.isWindows()) {
                chooser.addFileFilter(new MultiFileFilter("exe", com.zendeno.frontend.agent.AgentMessages.getMessage("file.type.executable.files")));
            }
            // Hidden files stay visible in the chooser.
            chooser.fileHidingEnabled(false);
            // Only a confirmed selection changes the field; cancelling leaves the text as it was.
            if (chooser.select()) {
                File selectedFile = chooser.getSelectedFile();
                pathField.setText(selectedFile.getPath());
            }
        }

        protected abstract String getChooserTitle();

        protected abstract String getConfigTitle();

        protected abstract String getLabelText();

        public abstract void loadFrom(AppSettings settings);

        public abstract void saveTo(AppSettings settings);

        /**
         * Paths are trimmed in both directions, so surrounding whitespace is never stored. An
         * empty path lets ZendeNo find the installation itself.
         */
        protected String getPath() {
            return pathField.getText().trim();
        }

        protected void setPath(String path) {
            // Expects a non-null path, since trim is called on it directly.
            pathField.setText(path.trim());
        }
    }

    /**
     * Maps the path field to the Docker command location in AppSettings.
     */
    private static class DockerPanel extends ExecutablePanel {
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
        public void loadFrom(AppSettings settings) {
            setPath(settings.getDockerCommandLocation());
        }

        @Override
        public void saveTo(AppSettings settings) {
            settings.setDockerCommandLocation(getPath());
        }
    }

    /**
     * Works like DockerPanel, but maps the path field to the kubectl location.
     */
    private static class KubectlPanel extends ExecutablePanel {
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
        public void loadFrom(AppSettings settings) {
            setPath(settings.getKubectlLocation());
        }

        @Override
        public void saveTo(AppSettings settings) {
            settings.setKubectlLocation(getPath());
        }
    }
}
