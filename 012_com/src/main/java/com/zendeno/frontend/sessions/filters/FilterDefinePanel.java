/*
 * Settings tab where filters are edited in a FilterTreePanel, below text explaining how included
 * and excluded filters decide what is profiled. onCreated loads the filters of the selected
 * session's FilterDocument into the editor, and isInputValid writes the edited list back after
 * committing any open cell edit. getFilters exposes the current edited list, which the tree view
 * tab reads to draw its read-only package tree.
 */
package com.zendeno.frontend.sessions.filters;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.HtmlTextPane;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.filters.model.Filter;
import com.zendeno.frontend.filters.model.FilterDocument;
import com.zendeno.frontend.filters.ui.FilterTreePanel;
import com.zendeno.frontend.filters.ui.FilterType;

import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class FilterDefinePanel extends SettingsEditorBase {
    private static final String DEFINE_KEY = "zendeno.sessions.filters.define";

    private FilterTreePanel filterEditor;

    public FilterDefinePanel(FilterSettingsPage page) {
        super(page);

        // initLayout adds filterEditor to the panel, so the editor must be created first.
        initEditor();
        initLayout();
    }

    private void initEditor() {
        filterEditor = new FilterTreePanel(this);
    }

    private void initLayout() {
        // Five rows: the intro label, one hint row per filter type, the general note, and the
        // editor, which takes all remaining height.
        setLayout(new MigLayout("insets 0", "[grow]", "[]unrel[][]unrel[]unrel[grow]"));

        add(new JLabel("Filters define which classes are recorded for CPU profiling."), "wrap");
        addFilterHint(FilterType.INCLUSIVE, "<html><b>Included</b> packages or classes are profiled and <b>will</b> be shown in the call tree. If the first filter is inclusive, " +
                "no classes are profiled by default.");
        addFilterHint(FilterType.EXCLUSIVE, "<html><b>Excluded</b> packages or classes are not profiled and <b>will not</b> be shown in the call tree. If the first filter is exclusive, " +
                "all other classes are profiled by default.");
        add(new HtmlTextPane("<html>All calls <b>from</b> profiled classes are shown in the call tree regardless of whether the called class is profiled or not. Package filters include all sub-packages."), "gapright 16, growx, wrap");

        add(filterEditor, "grow, wrap");

        FrontendUtil.enableHelp(this, DEFINE_KEY);
    }

    private void addFilterHint(FilterType type, String text) {
        // The icon and the following text share one row through split 2, and the text's wrap ends
        // that row.
        add(new JLabel(type.getFilterIcon()), "gapleft 15, aligny top, split 2");
        add(new HtmlTextPane(text), "gapleft 5, gapright 16, growx, wrap");
    }

    @Override
    public void onClose() {
        super.onClose();

        filterEditor.cancelEditing();
    }

    @Override
    protected void onCreated() {
        super.onCreated();

        FilterDocument document = getSettings().getSelection().getDocument();
        filterEditor.showFilters(document);
    }

    public boolean isInputValid() {
        // A rejected cell edit keeps the dialog from accepting; the document is updated only once
        // the edit has committed.
        if(!filterEditor.commitCellEditing()) {
            return false;
        }
        FilterDocument document = getSettings().getSelection().getDocument();
        document.setFilters(getFilters());
        return true;
    }

    public List<Filter> getFilters() {
        return filterEditor.collectFilters();
    }

    public void afterShow() {
        filterEditor.commitCellEditing();
    }
}
