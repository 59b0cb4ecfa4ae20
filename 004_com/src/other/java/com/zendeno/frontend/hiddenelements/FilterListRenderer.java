/*
 * Renders each entry of the hidden elements dialog list as an icon plus a readable label, both
 * chosen by the entry's item type. Thread and method entries carry only ids, so their names are
 * looked up in the frame context, which is reached through the owning dialog, its controller and
 * the main window. Class and text entries carry their text directly. The superclass renderer is
 * set up with the computed text first, and the icon is set afterwards.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.renderer.ListRenderer;
import com.zendeno.core.config.aggregation.AggregationLevel;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap.ThreadInfo2;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DescriptionFormatter;
import com.zendeno.frontend.display.base.legend.LegendIcons;
import com.zendeno.frontend.views.analysis.hiddenelements.items.ClassItem;
import com.zendeno.frontend.views.analysis.hiddenelements.items.MethodItem;
import com.zendeno.frontend.views.analysis.hiddenelements.items.TextItem;
import com.zendeno.frontend.views.analysis.hiddenelements.items.ThreadItem;
import com.zendeno.frontend.views.analysis.hiddenelements.traces.ThreadIcons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;

public class FilterListRenderer extends ListRenderer {
    /**
     * Dialog this renderer is installed on; it is used only to reach the session data for the id
     * lookups below.
     */
    private HiddenElementsDialog owner;

    public FilterListRenderer (HiddenElementsDialog owner) {
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Icon icon;
        String text;
        // Each branch sets both the text and the icon. An id that no longer resolves in the
        // session still gets its type's icon, with a placeholder label.
        if (value instanceof ThreadItem) {
            ThreadItem me = (ThreadItem) value;
            ThreadInfo2 ti = (ThreadInfo2) getSession().getThreadInfos().get(me.getThreadId());
            if (ti != null) {
                text = ti.getThreadName();
            } else {
                text = "<Unknown thread>";
            }
            icon = ThreadIcons.THREAD_ICON;
        } else if (value instanceof TextItem) {
            TextItem ti = (TextItem) value;
            text = ti.getText();
            icon = LegendIcons.TEXT_ICON;
        } else if (value instanceof ClassItem) {
            ClassItem ci = (ClassItem) value;
            text = ci.getClassDesc().getClassName();
            icon = LegendIcons.CLASS_ICON;
        } else if (value instanceof MethodItem) {
            MethodItem mi = (MethodItem) value;
            FrameRef md = (FrameRef) getSession().getMethodDescs().get(mi.getMethodId());
            if (md != null) {
                StringBuilder descr = new StringBuilder();
                // Builds the full method description into the buffer at method aggregation level,
                // using the session to resolve names.
                DescriptionFormatter.appendMethod(descr, md.getClassDesc(), md, 0, AggregationLevel.METHOD, true, true, getSession());
                text = descr.toString();
            } else {
                text = "<Unknown method>";
            }
            icon = LegendIcons.METHOD_ICON;
        } else {
            text = "<unknown filter>";
            icon = null;
        }
        // The label string is passed in place of the item, so the superclass configures selection
        // and focus for plain text; the icon is applied afterwards to the same component.
        super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        setIcon(icon);
        return this;
    }

    /**
     * Resolves the frame context on every call through dialog, controller and window; the cast
     * requires the controller's window to be a MainWindow.
     */
    private FrameContext getSession () {
        return ((MainWindow)owner.getController().getWindow()).getFrameContext();
    }
}
