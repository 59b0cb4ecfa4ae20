/*
 * Base for inspections driven by a user-written script in a ScriptViewPanel. Subclasses supply the
 * script name, the method template and the property description. prepare installs the template,
 * and isValid requires non-blank text that compiles; subclasses then build requests from the
 * compiled class. Every edit calls startProgress through ScriptRefreshListener.
 */
package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.scripts.editor.ScriptViewPanel;
import com.zendeno.frontend.heapwalker2.RefreshHandler;
import com.zendeno.frontend.inspection.InspectionType;
import com.zendeno.frontend.inspection.property.MultilineProperty;
import com.zendeno.frontend.inspection.property.Property;
import com.zendeno.script.ScriptMethod;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ScriptParameter extends ParameterPanel {
    public abstract String getScriptName();


    private ScriptViewPanel scriptEditor;

    public ScriptParameter(InspectionType info, RefreshHandler context) {
        super(info, context);
    }

    protected abstract ScriptMethod createScript();

    protected abstract String getDescription();

    protected ScriptViewPanel getScriptEditor() {
        return scriptEditor;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Runs from the ParameterPanel constructor after the context is set, so getFrame can
        // already resolve the frame.
        scriptEditor = new ScriptViewPanel(new ScriptContextProvider(this), getFrame());
        scriptEditor.setListener(new ScriptRefreshListener(this));
    }

    private FrontendFrame getFrame() {
        RefreshHandler context = getContext();
        // With no refresh handler, the editor is built without a frame.
        if (context != null) {
            FrontendFrame rc = (FrontendFrame)context.getView().getHeapWalker().getSession();
            return rc;
        }
        else {
            return null;
        }
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        panel.add(new JLabel(StringUtils.capitalize(getScriptName()) + ":"), "growx");
        panel.add(scriptEditor, "growx");
    }

    @Override
    public void addProperties(List<Property> properties) {
        properties.add(new MultilineProperty(StringUtils.capitalize(getScriptName()), "script", scriptEditor.getText(), getDescription()));
    }

    @Override
    protected boolean isValid() {
        // Whitespace-only text counts as empty, and the editor gets focus before the warning.
        if (scriptEditor.getText().trim().isEmpty()) {
            scriptEditor.getTextField().requestFocus();
            FrontendUtil.showMessage(getContext(), "Please enter a " + getScriptName() + ".", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        else {
            // compileScript runs only for non-blank text, and the base checks run only when
            // compiling succeeds.
            return scriptEditor.compileScript() && super.isValid();
        }
    }

    @Override
    public void prepare() {
        super.prepare();
        ScriptMethod template = createScript();
        // The text is cleared only when the new template differs from the installed one. Preparing
        // again with an equal template keeps the user's script.
        if (!template.equals(scriptEditor.getSelection())) {
            scriptEditor.setText("");
        }
        scriptEditor.setSelection(template);
    }

    public String getScriptText() {
        return scriptEditor.getText();
    }
}
