/*
 * Adds a file path filter script editor to the shared probe settings panel. The script is stored
 * under the key "fileFilter" on load and save, and the editor is disposed when the panel closes.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.SizeConstants;
import com.zendeno.config.Probe;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileFilterSettingsPanel extends ProbeSettingsPanel
{
    private ScriptEditorField scriptEditor;

    public FileFilterSettingsPanel(Probe probe, ProbeSettingsContext ctx)
    {
        super(probe, ctx);
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();

        scriptEditor = new ScriptEditorField("File path filter script:");
    }

    @Override
    protected JComponent buildPanel()
    {
        final JPanel panel = (JPanel) super.buildPanel();

        // Only the editor's label is enabled with the probe; the editor then goes on a new
        // indented row that spans and fills the width.
        enableWithProbe(scriptEditor.getLabel());
        panel.add(scriptEditor, "newline, spanx, growx, gapleft " + SizeConstants.INDENT);

        return panel;
    }

    @Override
    protected void loadSettings()
    {
        super.loadSettings();
        loadScriptEditor(scriptEditor, "fileFilter");
        // The script environment comes from the session configuration and is set again on every
        // load.
        scriptEditor.setScriptEnvironment(getSessionConfig().getScriptEnvironment());
    }

    @Override
    public void saveSettings()
    {
        super.saveSettings();
        saveScriptEditor(scriptEditor, "fileFilter");
    }

    @Override
    public void close()
    {
        super.close();
        scriptEditor.dispose();
    }
}
