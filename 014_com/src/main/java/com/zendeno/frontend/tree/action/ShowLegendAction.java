/*
 * Toolbar action that opens the tree legend in the view's window through showDetail, passing the
 * view's annotations. When exactly one path is selected it also passes the view's selection
 * objects. With several paths selected, or with no tree or no selection, it reaches getButtonSize,
 * which passes null instead.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.CallTreeViewBase;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowLegendAction extends TreeAction {
    private static final Icon icon = IconLoader.getIcon("legend_16.png");
    private static final Icon largeIcon = IconLoader.getIcon("legend_24.png");

    private CallTreeViewBase<?> treeView;

    public ShowLegendAction(CallTreeViewBase<?> treeView) {
        this.treeView = treeView;
        putValue(NAME, "Show Tree Legend");
        putValue("toolbarText", new String[] {"Show", "Legend"});
        putValue(SMALL_ICON, icon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Show tree legend in a separate window");
    }

    @Override
    public void actOnPath(TreePath path) {
        // The path argument is not read; the selection comes from treeView.getSelectionObjects().
        treeView.getWindow().showDetail(treeView.getAnnotations(), treeView.getSelectionObjects());
    }

    @Override
    protected void actOnPaths(TreePath[] paths) {
        if (paths.length == 1) {
            actOnPath(paths[0]);
        } else {
            // Several selected paths open the legend without selection objects, the same as the
            // no-selection case that TreeAction routes here.
            getButtonSize();
        }
    }

    @Override
    protected void getButtonSize() {
        treeView.getWindow().showDetail(treeView.getAnnotations(), null);
     }

    @Override
    public boolean isMultiSelect() {
        return true;
    }
}
