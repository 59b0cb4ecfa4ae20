/*
 * Renders the method column of the tracer table. A CallRow is resolved by its fromId through the
 * session view into a label built from the method name, with the class name and verbose argument
 * list added when the telemetry view's options ask for them. A start or stop icon is chosen by
 * whether the row is negative, while other AbstractCallRow values supply their own label and icon.
 * measureHeight gives the preferred height of one text-and-icon cell, for sizing rows.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.session.view.ProbeTelemetryView;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree.node.AbstractCallRow;
import com.zendeno.frontend.calltree.node.CallRow;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class MethodNameRenderer extends SearchCellRenderer {
    /**
     * Loaded once and shared by all instances.
     */
    private static Icon METHOD_START_ICON = FrontendUtil.loadImage("method_start_16.png");
    private static Icon METHOD_STOP_ICON = FrontendUtil.loadImage("method_stop_16.png");

    private MethodTreeTable tracer;

    public MethodNameRenderer(MethodTreeTable tracer) {
        this.tracer = tracer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        String text;
        Icon icon;
        if (value instanceof CallRow) {
            CallRow callRow = (CallRow)value;
            // Reaches the tracer view through the table, and from there the session and display
            // options, again on each render.
            TracerView view = tracer.clearRenderers();
            FrontendFrame frontendFrame = (FrontendFrame)view.getSession();
            // The id is boxed to a Long for the lookup.
            MethodInfo2 methodInfo = frontendFrame.getSessionView().findMethod(Long.valueOf(callRow.getFromId()));
            ProbeTelemetryView telemetryView = view.chooseOutputFile();

            StringBuilder result = new StringBuilder();
            // For class Foo, method bar, with both options on, the label reads "Foo.bar" followed
            // by the verbose argument list.
            if (telemetryView.isShowClassNames()) {
                result.append(methodInfo.getDeclaringType().getClassName());
                result.append('.');
            }
            result.append(methodInfo.getMethodName());
            if (telemetryView.isShowSignature()) {
                result.append(SignatureParser.getVerboseArguments(methodInfo.getMethodSignature()));
            }
            text = result.toString();
            // A negative row gets the stop icon, and any other row the start icon.
            icon = callRow.isNegative() ? METHOD_STOP_ICON : METHOD_START_ICON;
        } else if (value instanceof AbstractCallRow) {
            AbstractCallRow callRow = (AbstractCallRow)value;
            text = callRow.getLabel();
            icon = callRow.getIcon();
        } else {
            text = "<unknown>";
            icon = null;
        }
        // Focus is always passed as false, so a focused cell draws no differently from an
        // unfocused one.
        super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
        setIcon(icon);
        return this;
    }

    @SuppressWarnings("hiding")
    public int measureHeight() {
        // Any text works, since only the height counts. The icon is set so the height covers the
        // icon as well as the text.
        setText("Test");
        setIcon(METHOD_START_ICON);
        return getPreferredSize().height;
    }
}
