/*
 * Rebuilds the AddFilterMenu submenu each time it opens. For a selected user class, it lists one
 * filter item per name, starting with the full class name and going up through each enclosing
 * package prefix. It then adds two ignore items: one for the selected method and one for its whole
 * class.
 */
package com.zendeno.frontend.filtermenu;

import com.zendeno.session.Session;
import com.zendeno.a.filter.FilterList;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuPopulateListener implements MenuListener {
    private JMenu menu;

    final AddFilterMenu owner;

    public MenuPopulateListener(AddFilterMenu owner, JMenu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    public void menuSelected(MenuEvent e) {
        populateMenu(menu);
    }

    private void populateMenu(JMenu currentMenu) {
        // Cleared on every opening so items from an earlier selection never pile up; on the early
        // returns below the menu stays empty.
        currentMenu.removeAll();

        if (owner.selectedNode == null || !owner.isEnabled()) {
            return;
        }
        HeapClassData classInfo = owner.selectedNode.getClassInfo();

        if (classInfo == null || !classInfo.isUserClass())
            return;

        Session config = ((FrontendFrame) owner.context.getSession()).getSession2();
        FilterList filters = config.getFilters();
        String pkgName = classInfo.getClassName();
        while (pkgName != null) {
            addFilterItem(pkgName, filters.isIncluded(pkgName));
            // Searching from length - 2 skips the trailing dot of a prefix: com.a.B yields com.a.
            // and then com., after which no dot is left and the loop ends. An index of 0 also ends
            // it.
            int idx = pkgName.lastIndexOf('.', pkgName.length() - 2);
            if (idx > 0) {
                pkgName = pkgName.substring(0, idx + 1);
            } else
                pkgName = null;
        }

        List ignoredMethods = config.getIgnoredMethods().getMethods();
        MethodInfo2 methodData = owner.selectedNode.getMethodInfo();
        MethodRef ref = new MethodRef(classInfo.getClassName(), methodData.getMethodName(), methodData.getMethodSignature());
        MethodRef refAll = new MethodRef(classInfo.getClassName(), "*", "");
        // Only the exact method ref is checked, by List.contains; if it is already ignored,
        // neither item is added, not even the whole-class one.
        if (!ignoredMethods.contains(ref)) {
            currentMenu.add(new IgnoreMethodAction(ref, owner.context));
            currentMenu.add(new IgnoreMethodAction(refAll, owner.context));
        }
    }

    private void addFilterItem(String filterName, boolean included) {
        // Writes to the field menu, which is the same menu that populateMenu receives.
        if (included)
            menu.add(new IncludeAction(filterName, owner.context));
        else
            menu.add(new ExcludeAction(filterName, owner.context));
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }
}
