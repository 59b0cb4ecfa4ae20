/*
 * Base for inspections driven by a user script edited in a ScriptSessionPanel. Subclasses supply
 * the script's method descriptor, description and kind. Activation sets the editor's target from
 * the descriptor, and validation requires non-blank text that the editor can refresh. The script
 * text becomes this inspection's entry in the option list.
 */
package com.zendeno.frontend.inspection.options;

import com.welneria.framework.util.ModifiedListener;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.script.dialog.ScriptSessionPanel;
import com.zendeno.frontend.views4.InspectionsView;
import com.zendeno.frontend.inspection.type.InspectionDefinition;
import com.zendeno.frontend.views.heap.inspections.types.parameters.InspectionOption;
import com.zendeno.frontend.views.heap.inspections.types.parameters.ScriptParameter;
import com.zendeno.classpath.MethodDescriptor2;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ScriptInspection extends BaseInspection {
    private ScriptSessionPanel scriptEditor;

    public ScriptInspection(InspectionDefinition definition, InspectionsView context) {
        super(definition, context);
    }

    protected abstract MethodDescriptor2 createMethodDescriptor();

    protected abstract String getScriptDescription();

    public abstract String getScriptKind();

    protected ScriptSessionPanel getScriptEditor() {
        return scriptEditor;
    }

    @Override
    protected void init() {
        super.init();
        // The session configuration is passed as a supplier, so it is read from the frame when the
        // editor asks for it rather than at construction.
        scriptEditor = new ScriptSessionPanel(() -> ((SessionFrame)getProfilerContext().getFrame()).getSessionConf(), findSession());
        // Each edit calls startProgress on the inspections view.
        scriptEditor.setChangeListener((ModifiedListener) () -> getContext().startProgress());
    }

    private SessionFrame findSession() {
        InspectionsView context = getContext();
        // Without a context there is no frame to look up, so the editor gets null.
        if (context != null) {
            return (SessionFrame) context.getHeapWalkerPane().getHeapWalker().getFrame();
        }
        return null;
    }

    @Override
    protected void addConfiguration(JPanel panel) {
        // The kind is quoted in the label, and the option name in addParameters is quoted the same
        // way.
        panel.add(new JLabel(StringUtils.quoteAll(getScriptKind()) + ":"), "growx");
        panel.add(scriptEditor, "growx");
    }

    @Override
    public void addParameters(List<InspectionOption> descriptions) {
        descriptions.add(new ScriptParameter(
                StringUtils.quoteAll(getScriptKind()),
                "script",
                scriptEditor.getScriptText(),
                getScriptDescription()
        ));
    }

    @Override
    protected boolean validate() {
        // Text that is only whitespace counts as empty, and focus moves to the edit button before
        // the warning appears.
        if (scriptEditor.getScriptText().trim().isEmpty()) {
            scriptEditor.getEditButton().requestFocus();
            IconLoader.showMessage(getContext(), "Please enter a " + getScriptKind() + ".", null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // refreshText is evaluated first and short-circuits, so super.validate runs only when it
        // returns true.
        return scriptEditor.refreshText() && super.validate();
    }

    @Override
    public void beforeCalculate() {
        super.beforeCalculate();
        MethodDescriptor2 methodDescriptor = createMethodDescriptor();
        // When the new descriptor differs from the editor's current one, the old script is cleared
        // before the target changes. An unchanged descriptor keeps the text.
        if (!methodDescriptor.equals(scriptEditor.getMethodSelection()))
            scriptEditor.setScriptText("");
        scriptEditor.setTarget(methodDescriptor);
    }

    public String getScript() {
        return scriptEditor.getScriptText();
    }

}
