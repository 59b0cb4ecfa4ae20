/*
 * Script editor dialog for heap filter scripts. setItem loads a filter context: it stores the
 * handle and context, turns the context into a script method shown in the editor, and fills the
 * description label. onAccept compiles the script and accepts only if compilation succeeds.
 * buildRequest then packages the handle, the context's object set and the compiled class location
 * as a file evaluation request. setItem must run before buildRequest, which reads currentItem.
 */
package com.zendeno.frontend.filters2;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DetailLabel;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.scripts.editor.ScriptEditDialog;
import com.zendeno.frontend.scripts.editor.ScriptCompiler;
import com.zendeno.session.SessionWrapper;
import com.zendeno.script.ScriptMethod;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FilterScriptEditDialog extends ScriptEditDialog {
    private static final Dimension defaultSize = new Dimension(900, 400);
    private static final Icon icon = FrontendUtil.loadImage("heap_walker_filter_48.png");

    private SessionWrapper filterModel;
    private FrontendFrame heapWalker;

    private ScriptCompiler scriptPanel;
    private int handle;
    private FilterContext currentItem;

    private DetailLabel scriptEditor;

    public FilterScriptEditDialog(AppFrame parent, SessionWrapper filterModel, FrontendFrame heapWalker) {
        // The same session wrapper fills all three roles the base dialog asks for; buildContent
        // then builds the dialog through the hooks below.
        super(parent, filterModel, filterModel, filterModel);
        this.filterModel = filterModel;
        this.heapWalker = heapWalker;
        buildContent();
    }

    protected boolean createHeaderPanel() {
        return false;
    }

    protected void createButtons() {
        super.createButtons();

        // The compiler and description label are created here so they exist when
        // addExtraComponents later calls createScriptPanel; the base must call createButtons
        // first.
        scriptPanel = new ScriptCompiler(filterModel.getProvider(), heapWalker);
        scriptEditor = new DetailLabel();
    }

    public void setItem(int handle, FilterContext item) {
        this.handle = handle;
        currentItem = item;
        ScriptMethod query = item.createQuery();
        scriptPanel.setSelection(query);
        showSelection(query);
        scriptEditor.setText(item.describe(ValueType.SCRIPT));
    }

    public EvaluationRequest buildRequest() {
        // Passes the compiler's temp directory, a fixed package name and the generated class name,
        // so the request refers to the class produced by the last compile.
        return EvaluationRequest.ofFile(handle, currentItem.getObjectSet(), ScriptCompiler.getTempDir(),
                "com.zendeno.agent", scriptPanel.getClassName());
    }

    protected void onAccept() {
        // When compile returns false, super.onAccept is skipped and the dialog does not accept.
        if(scriptPanel.compile(getScriptText(), this))
            super.onAccept();
    }

    protected Dimension getDefaultSize() {
        return defaultSize;
    }

    protected String getDialogParent() {
        return "Filter script:";
    }

    protected String getDialogName() {
        return "FilterScriptEditDialog";
    }

    protected void addExtraComponents(JPanel p) {
        // Places the icon-and-description panel ahead of whatever the base adds.
        p.add(createScriptPanel());
        super.addExtraComponents(p);
    }

    private JPanel createScriptPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]unrel[grow]", "[]"));
        panel.add(new JLabel(icon), "aligny top");
        panel.add(scriptEditor, "growx, aligny top, gaptop 4");
        panel.setBorder(BorderFactory.createTitledBorder(""));
        return panel;
    }
}
