/*
 * Dialog for editing a heap filter as a script that must compile before the dialog closes.
 * showFilter records the structure index and describer, builds the initial program from the
 * describer, and loads it into both the compiler context and the editor; it also shows the
 * describer's HTML description beside an icon. onOk compiles the edited text and lets the base
 * close only on success. buildCommand then packs the stored index, the describer's references and
 * the compiled name into a script condition, so it needs showFilter and a successful compile
 * first.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.conditions.spec.Condition;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.scripteditor.ScriptCompiler;
import com.zendeno.frontend.scripteditor.ScriptDialogBase;
import com.zendeno.model.EvalContext;
import com.zendeno.script.signature.InstructionKind;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HtmlPane;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FilterScriptEditDialog extends ScriptDialogBase {
    private static final Dimension DIALOG_SIZE =
        new Dimension(900, 400);

    private static final Icon ICON = GuiHelper.loadIcon("heap_walker_filter_48.png");
    
    private EvalContext allocationContext;
    private ScriptCompiler filterEditor;
    private int structure;
    private FilterDescriber filter;
    private HtmlPane scriptArea;
    private MainWindow view;

    public FilterScriptEditDialog(BaseFrame parent, EvalContext session, MainWindow refs) {
        super(parent, session, session, session);
        allocationContext = session;
        view = refs;
        initFields();
    }
    
    @Override
    protected boolean isAutoCloseable() {
        return false;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        filterEditor = new ScriptCompiler(allocationContext.getContext(), view);
        scriptArea = new HtmlPane();
    }

    public void showFilter(int filter, FilterDescriber describer) {
        this.structure = filter;
        this.filter = describer;
        InstructionKind program = describer.buildFilterQuery();
        // The same program goes to the compiler as its context and to the editor as its starting
        // source.
        filterEditor.setContext(program);
        setScriptSource(program);
        scriptArea.setText(describer.describe(ValueType.SCRIPT));
    }

    public Condition buildCommand() {
        // Uses fields set by showFilter, so filter is null and this throws if showFilter has not
        // run; the compiled name comes from the last successful compile.
        return Condition.ofScript(structure, filter.getReferences(), ScriptCompiler.getTempDir(), "com.zendeno.agent", filterEditor.getCompiledName());
    }
    
    @Override
    protected void onOk() {
        // On a false result the dialog stays open with the edited text in place.
        if (filterEditor.compile(getScriptText(), this))
            super.onOk();
    }

    @Override
    protected Dimension getInitialSize() {
        return DIALOG_SIZE;
    }

    @Override
    protected String getScriptLabel() {
        return "Filter script:";
    }

    @Override
    protected String getDialogKey() {
        return "FilterScriptEditDialog";
    }

    @Override
    protected void addContent(JPanel content) {
        // The script panel is added before the base content so it comes first in the content
        // panel.
        content.add(createScriptPanel());
        super.addContent(content);
    }

    private JPanel createScriptPanel() {
        // Two columns, the icon then a growing column separated by an unrelated gap, so the
        // description takes the spare width.
        JPanel panel = new JPanel(new MigLayout("insets 0", 
                                                "[]unrel[grow]", 
                                                "[]"));
        panel.add(new JLabel(ICON), "aligny top");
        panel.add(scriptArea, "growx, aligny top, gaptop 4");
        // An empty title gives the panel a plain frame without a caption.
        panel.setBorder(BorderFactory.createTitledBorder(""));
        return panel;
    }
}
