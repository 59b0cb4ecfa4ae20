/*
 * Dialog that loads data through a script manager, shows a status line with an icon above the
 * inherited editor content, and hands back a result the subclass builds in commitSelection. show
 * stores the index and sets the manager's context, then displays the target; awaitResult prepares
 * and shows the dialog and returns the result unless it was cancelled. Loading through the cache
 * stops early when the progress run reports failure.
 */
package com.zendeno.frontend.panels;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.script.ScriptEditorDialog;
import com.zendeno.frontend.script.ScriptManager;
import com.zendeno.model.FilterDefinition;
import com.zendeno.script.MethodTarget;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ResultDetailPanel<T> extends ScriptEditorDialog {

    private static final Dimension DEFAULT_SIZE = new Dimension(900, 400);

    private FilterDefinition context;

    private ScriptManager resultCache;
    private MultiLineLabel statusLabel;
    private T result;
    /**
     * Index passed to the last show call, returned by getIndex.
     */
    private int count;
    private FrontendFrame frontend;

    public ResultDetailPanel(AppFrame frame, FilterDefinition context, FrontendFrame frontend) {
        super(frame, context, context, context);
        // Fields are assigned before build() so anything it triggers can already read context and
        // frontend.
        this.context = context;
        this.frontend = frontend;
        build();
    }

    protected abstract T commitSelection();

    protected abstract Icon getIcon();

    @Override
    protected boolean shouldInitializeOnCreate() {
        return false;
    }

    protected FrontendFrame getFrontend() {
        return frontend;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        resultCache = new ScriptManager(context.getSettings(), frontend);
        statusLabel = new MultiLineLabel();
    }

    public void show(int index, MethodTarget target, String source) {
        count = index;
        resultCache.setContext(target);
        displaySelection(target, source);
    }

    protected void setStatusText(String s) {
        statusLabel.setText(s);
    }

    protected int getIndex() {
        return count;
    }

    protected ScriptManager getCache() {
        return resultCache;
    }

    @Override
    protected void loadData() {
        if (needsCache()) {
            // A false return from the progress run ends loading with neither a new result nor the
            // inherited load.
            if (!resultCache.runWithProgress(getLoadTask(), this)) {
                return;
            }
        }
        result = commitSelection();
        // Without the cache, the inherited load runs only when commitSelection produced a non-null
        // result.
        if (needsCache() || result != null) {
            super.loadData();
        }
    }

    protected boolean needsCache() {
        return true;
    }

    @Override
    protected Dimension getInitialSize() {
        return DEFAULT_SIZE;
    }

    @Override
    protected void addContent(JPanel contentPane) {
        contentPane.add(createStatusPanel());
        super.addContent(contentPane);
    }

    private JPanel createStatusPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[]para[grow]", "[]"));
        panel.add(new JLabel(getIcon()), "aligny top");
        panel.add(statusLabel, "growx, aligny top, gaptop 4");
        panel.setBorder(createBorder());
        return panel;
    }

    public T awaitResult() {
        prepare();
        setVisible(true);
        // The result is read after setVisible returns; a cancelled dialog yields null even if a
        // result was committed.
        return !isCancelled() ? result : null;
    }
}
