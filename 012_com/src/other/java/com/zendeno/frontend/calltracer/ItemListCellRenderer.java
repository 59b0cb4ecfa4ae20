/*
 * Turns each TraceFilter in the hidden-elements list into a label and an icon. Thread and method
 * filters carry only ids, so their names are looked up in the main view panel reached through the
 * dialog's view. Package and class filters supply their names directly.
 */
package com.zendeno.frontend.calltracer;

import com.app.ui.cells.QuickSearchListRenderer;
import com.zendeno.core.comm.aggregation.AggregationSettings;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.MainViewPanel;
import com.zendeno.frontend.calltracer.filter.ClassFilter;
import com.zendeno.frontend.calltracer.filter.MethodFilter;
import com.zendeno.frontend.calltracer.filter.PackageFilter;
import com.zendeno.frontend.calltracer.filter.ThreadFilter;
import com.zendeno.frontend.calltracer.model.ThreadTrace;
import com.zendeno.frontend.detail.CallLabelFormatter;
import com.zendeno.frontend.detail.tree.CallTreeNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ItemListCellRenderer extends QuickSearchListRenderer {
    private HiddenElementsDialog dialog;

    public ItemListCellRenderer(HiddenElementsDialog dialog) {
        this.dialog = dialog;
    }

    public Component getListCellRendererComponent(JList list, Object value, final int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        String text;
        Icon icon;

        // Each filter subtype gets its own text and icon. The order of the instanceof tests
        // decides which branch wins.
        if (value instanceof ThreadFilter) {
            // The thread id is boxed and used as the key into the panel's thread-info map. If the
            // thread is not in the map, a placeholder name is shown instead of failing.
            ThreadRecord threadRecord = (ThreadRecord) getModel().getThreadInfos().get(_Long.valueOf((((ThreadFilter) value).getThreadId())));
            text = threadRecord != null ? threadRecord.getThreadName() : "<Unknown thread>";
            icon = ThreadTrace.THREAD_ICON;
        } else if (value instanceof PackageFilter) {
            text = ((PackageFilter) value).getPackageName();
            icon = CallTreeNode.packageIcon;
        } else if (value instanceof ClassFilter) {
            text = ((ClassFilter) value).getClassInfo().getName();
            icon = CallTreeNode.classIcon;
        } else if (value instanceof MethodFilter) {
            // The method id is resolved the same way as a thread id. A method that is found is
            // formatted by CallLabelFormatter at METHODS aggregation with its declaring class, and
            // a method that is missing gets a placeholder.
            MethodRef methodRef = (MethodRef) getModel().getMethodsById().get(_Long.valueOf(((MethodFilter) value).getMethodId()));
            if (methodRef != null) {
                StringBuffer buffer = new StringBuffer();
                CallLabelFormatter.appendLabel(buffer, methodRef.getDeclaringClassInfo(), methodRef, 0, AggregationSettings.METHODS, true, true, getModel());
                text = buffer.toString();
            } else {
                text = "<Unknown method>";
            }
            icon = CallTreeNode.methodIcon;
        } else {
            text = "<unknown filter>";
            icon = null;
        }

        // The base renderer is given the computed text rather than the filter object. The icon is
        // set after that call, and the same component is returned for every cell.
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        setIcon(icon);

        return this;
    }

    private MainViewPanel getModel() {
        return dialog.getFrontend().getViewContext().getMainViewPanel();
    }
}
