/*
 * Wizard page for the entry, exit and exception interception scripts of each method group. When a
 * group is shown, HookCode.build derives the hooks from the common signature of the group's
 * methods, and the group's three scripts are loaded into MethodScriptField editors with those
 * hooks. When a group is saved, blank scripts are unchecked and the editor contents are applied
 * back to the group's ScriptHooks. onShow runs refreshGroup each time the page is shown, so the
 * hooks follow the group's current method list.
 */
package com.zendeno.frontend.B.G.customprobe;

import com.welneria.framework.gui.HtmlPane;
import com.sylanex.ui.widgets.LayoutHint;
import com.sylanex.widgets.TitledSeparatorPanel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.scripteditor.CheckBoxField;
import com.zendeno.frontend.settings.probes.CustomProbeEditor;
import com.zendeno.interception.hook.HookCode;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.interception.hook.ScriptHooks;
import com.zendeno.config.probe.MethodGroup;
import com.zendeno.script.signature.ScriptDescriptor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ScriptsPage extends MethodGroupPage {
    public static final String KEY = ScriptsPage.class.getName();

    private MethodScriptField entryScript;
    private MethodScriptField exitScript;
    private MethodScriptField exceptionScript;
    /**
     * Shared by the three script fields; it must be assigned before they are constructed, because
     * the MethodScriptField constructor reads it.
     */
    private LayoutHint layoutHint;

    public ScriptsPage(CustomProbeEditor owner) {
        super(owner, KEY);
    }

    @Override
    protected String getTitle() {
        return "Define the method interception scripts";
    }

    @Override
    public String getLabel() {
        return "Interception scripts";
    }

    @Override
    public void onShow() {
        super.onShow();
        // refreshGroup saves the group shown before, if any, and reloads the current selection,
        // rebuilding the hook code from its methods.
        refreshGroup();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        layoutHint = new LayoutHint(true, false);
        entryScript = new MethodScriptField("On method entry:", "entry");
        exitScript = new MethodScriptField("On method exit:", "exit");
        exceptionScript = new MethodScriptField("On exception exit:", "exception");
    }

    @Override
    protected void showGroup(MethodGroup methodGroup) {
        // The wizard is detached from the group's property changes while the group is displayed;
        // saveGroup reattaches it before applying the edits, so those applied changes are reported
        // to the wizard.
        methodGroup.removePropertyChangeListener(getWizard());
        CustomProbeEditor wizard = getWizard();
        // commonSignature reduces the group's methods to the one signature they share. The hooks
        // built from it, with the wizard's names, types and model, are what each editor is loaded
        // against.
        HookCode hookCode = HookCode.build(MethodSelection.commonSignature(methodGroup.getMethods()), true,
                wizard.getNames(), wizard.getProbeTypes(), wizard.getProbeModel());
        ScriptHooks settings = methodGroup.getSettings();
        entryScript.load(settings.getEnterScript(), hookCode.getEnterHook());
        exitScript.load(settings.getExitScript(), hookCode.getExitHook());
        exceptionScript.load(settings.getExceptionScript(), hookCode.getExceptionHook());
    }

    @Override
    protected void saveGroup(MethodGroup methodGroup) {
        // A checked field with whitespace-only text is unchecked before saving, so requireScript,
        // which only flags checked blank fields, will not treat it as missing later.
        uncheckIfBlank(entryScript);
        uncheckIfBlank(exitScript);
        uncheckIfBlank(exceptionScript);
        methodGroup.addPropertyChangeListener(getWizard());
        ScriptHooks settings = methodGroup.getSettings();
        entryScript.apply(settings.getEnterScript());
        exitScript.apply(settings.getExitScript());
        exceptionScript.apply(settings.getExceptionScript());
    }

    private void uncheckIfBlank(MethodScriptField sf) {
        if (sf.getScriptText().trim().isEmpty())
            sf.getCheckBox().setSelected(false);
    }

    @Override
    public boolean isValidPage() {
        // Base validation runs first, and the && chain stops at the first missing script, so at
        // most one error is reported and the page is navigated to at most once.
        return super.isValidPage()
                && requireScript(KEY, entryScript, "the method entry script")
                && requireScript(KEY, exitScript, "the method exit script")
                && requireScript(KEY, exceptionScript, "the exception exit script");
    }

    @Override
    protected JPanel createContent() {
        // Rows: intro, combo, the three script fields, then a push gap that moves the Quick Help
        // rows to the bottom.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]unrel[][][]push[][]"));

        panel.add(new MultiLineLabel("Please enter the method interception scripts that publish data " +
                "about events, control objects and payloads." +
                "The scripts are defined separately for each configured method group."),
                "spanx, growx");

        panel.add(new JLabel("Method group:"), "split");
        panel.add(getMethodGroupBox(), "growx");

        panel.add(entryScript, "newline, growx");
        panel.add(exitScript, "growx");
        panel.add(exceptionScript, "growx");

        panel.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
        panel.add(new HtmlPane("The current object (<tt>null</tt> for static methods) as well as method parameters " +
                "that correspond to the single signature in each method group are passed to the scripts." +
                "<p>There is code completion for all classes that are found in the class path that has been " +
                "configured for this session."),
                "spanx, growx");

        return panel;
    }

    /**
     * Checkbox-guarded script editor for one hook, sharing the page's layoutHint and the wizard's
     * probe model and types; the key tells the entry, exit and exception fields apart.
     */
    private class MethodScriptField extends CheckBoxField<ScriptDescriptor> {
        private String key;

        private MethodScriptField(String title, String key) {
            super(title, ScriptsPage.this.layoutHint, ScriptsPage.this.getWizard().getProbeModel(),
                    ScriptsPage.this.getWizard().getProbeTypes(), ScriptsPage.this.getWizard(), false);
            // The key is stored before initEditor() and register(this), so getKey() returns it
            // during those calls; during the super constructor the field would still be null.
            this.key = key;
            initEditor();
            register(this);
        }

        @Override
        protected String getKey() {
            return key;
        }
    }
}
