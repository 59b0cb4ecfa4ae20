/*
 * Dialog for editing the methods configured for complexity recording in the session settings.
 * Opening it loads the stored methods into a ConfiguredMethodsPanel and clears both change flags.
 * applySize commits pending edits and, when the selection reports a change, writes the list back,
 * records in changed whether an enabled method was added, and runs a script compile check whose
 * outcome decides whether ConfigManager saves and super.applySize runs. createButtons creates
 * methodConfig and methodList, which getScaledSavedBounds and setVisible then use.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.config.scripts.methodselect.MethodSelection;
import com.zendeno.frontend.scripteditor.ScriptCompileChecker;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.settings.ComplexityMethodSettings;
import com.zendeno.config.ConfigManager;
import com.zendeno.b.a.signature.ComplexityScriptMethod;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.classpath.ConditionalScriptConfig;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComplexityRecordingsDialog extends AbstractDialog {

    private FrontendContext frame;
    private ConfiguredMethodsPanel methodList;
    private MethodSelection methodConfig;
    /**
     * True once applySize finds an enabled method that matches no enabled stored method; reset
     * every time the dialog opens.
     */
    private boolean changed;

    public ComplexityRecordingsDialog(FrontendContext frontend) {
        super(frontend.getMainFrame());
        this.frame = frontend;
        initialize2();
    }

    public FrontendContext getCredentials() {
        return this.frame;
    }

    @Override
    protected String getHelpKey() {
        return "zendeno.advancedCpu.complexity";
    }

    @Override
    protected String createTitle() {
        return CpuMessages.getString("configure.complexity.recordings.title");
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 400;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        // Anonymous subclass whose only change is to return a message string from getName.
        methodConfig = new MethodSelection(frame) {
            @Override
            public String getName() {
                return "The selected method is already configured";
            }
        };

        methodList = new ConfiguredMethodsPanel(methodConfig, this);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(CpuMessages.getString("configured.methods.label")));
        panel.add(methodList, "grow");
        return panel;
    }

    @Override
    public void setVisible(boolean visible) {
        // Flags are reset and the list reloaded before super.setVisible, so nothing from a
        // previous opening carries over.
        if (visible) {
            methodConfig.setChanged(false);
            changed = false;
            methodList.setItems(getSessionConfiguration().getMethods());
        }
        super.setVisible(visible);
    }

    public boolean isConfigured() {
        return methodConfig.isChanged();
    }

    @Override
    protected void applySize() {
        // Pending cell edits are committed first so getItems includes them.
        methodList.commitEdits();

        if (isConfigured()) {
            ComplexityMethodSettings settings = getSessionConfiguration();
            List methods = methodList.getItems();

            for (Object obj : methods) {
                ComplexityScriptMethod method = (ComplexityScriptMethod) obj;
                ConditionalScriptConfig config = method.getScript();
                // Once changed is true the remaining methods are skipped; methods with disabled
                // scripts never count as new.
                if (!changed && config.isEnabled()) {
                    changed = isNewMethod(method, settings.getMethods());
                }
            }
            // Written back before the compile check, which is handed frame.getSessionConf(), the
            // same source getSessionConfiguration reads from.
            settings.setMethods(methods);

            if (new ScriptCompileChecker(this).compileScripts(frame.getSessionConf()).isSuccessful()) {
                return;
            }

            ConfigManager.getInstance().saveAsync();
        }
        super.applySize();
    }

    /**
     * Returns true when no enabled existing method equals spec, and true for an empty collection.
     * Example: if spec matches an existing method whose script is disabled, the result is still
     * true.
     */
    private boolean isNewMethod(MethodSpec spec, Collection<ComplexityScriptMethod> existing) {
        for (ComplexityScriptMethod m : existing) {
            if (m.getScript().isEnabled()) {
                if (spec.equals(m)) {
                    return false;
                }
            }
        }
        return true;
    }

    private ComplexityMethodSettings getSessionConfiguration() {
        return frame.getSessionConf().getComplexitySettings();
    }

    public boolean isChanged() {
        return changed;
    }
}
