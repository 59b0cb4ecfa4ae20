/*
 * Filter settings dialog with four tabs: filter definition, exceptional methods, ignored methods
 * and split methods. createTabs builds the panels with this dialog as their owner and adds them in
 * display order. findPage lets callers open the define or split tab by its string key.
 */
package com.zendeno.frontend.filters;

import com.welneria.framework.gui.ConfigPage;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.views.ProfilerWindow;

public class FilterSettingsDialog extends AbstractConfigDialog {
    public static final String DEFINE_KEY = "define";
    public static final String SPLIT_METHODS_KEY = "splitMethods";

    public static final String DEFINE_TITLE = "Define Filters";
    public static final String EXCEPTIONAL_TITLE = "Exceptional methods";
    public static final String IGNORED_TITLE = "Ignored methods";
    public static final String SPLIT_TITLE = "Split methods";
    
    /**
     * Null until createTabs runs, so the getters return null before that.
     */
    private FilterSession definePanel;
    private ExceptionalSessionContext exceptionalPanel;
    private IgnoredMethodsPanel ignoredPanel;
    private SplitMethodsPanel splitPanel;
    
    public FilterSettingsDialog(StackedDialog parent, ProfilerWindow frame) {
        super(parent, frame);
        initialize2();
    }

    @Override
    protected String getDialogTitle() {
        return "Filter Settings";
    }

    @Override
    protected void createTabs() {
        super.createTabs();
        
        // FilterSession relies on its page being this dialog when it casts in
        // showFilterTreeDialog.
        definePanel = new FilterSession(this);
        exceptionalPanel = new ExceptionalSessionContext(this);
        ignoredPanel = new IgnoredMethodsPanel(this);
        splitPanel = new SplitMethodsPanel(this);
        
        addTab(DEFINE_TITLE, definePanel);
        addTab(EXCEPTIONAL_TITLE, exceptionalPanel);
        addTab(IGNORED_TITLE, ignoredPanel);
        addTab(SPLIT_TITLE, splitPanel);
    }

    public FilterSession getDefinePanel() {
        return definePanel;
    }

    public SplitMethodsPanel getSplitPanel() {
        return splitPanel;
    }

    /**
     * Only "define" and "splitMethods" map to pages here; any other id is resolved by the
     * superclass.
     */
    @Override
    protected ConfigPage findPage(String id) {
        if (DEFINE_KEY.equals(id)) return definePanel;
        if (SPLIT_METHODS_KEY.equals(id)) return splitPanel;
        
        return super.findPage(id);
    }
}
