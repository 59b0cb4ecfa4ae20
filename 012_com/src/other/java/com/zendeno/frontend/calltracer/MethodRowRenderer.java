/*
 * Renders the method column of the trace tree table. A TraceRow is labelled with its method name,
 * built from the method looked up by id and the view's RecordedData options, and gets a start or
 * stop icon. Any other row is treated as a GroupRow and shows that row's own text and icon.
 */
package com.zendeno.frontend.calltracer;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.cells.QuickSearchRowRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.calltracer.model.GroupRow;
import com.zendeno.frontend.calltracer.model.TraceRow;
import com.zendeno.frontend.settings.RecordedData;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class MethodRowRenderer extends QuickSearchRowRenderer {
    private static Icon START_ICON = FrontendUtil.loadImage("method_start_16.png");
    private static Icon STOP_ICON = FrontendUtil.loadImage("method_stop_16.png");

    private NavigableTreeTable owner;

    public MethodRowRenderer(NavigableTreeTable owner) {
        this.owner = owner;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text;
        Icon icon;

        if (value instanceof TraceRow) {
            TraceRow traceRow = (TraceRow) value;
            CallTracerView view = owner.getContext();
            // The method id is boxed and resolved through the main view panel of the owner table's
            // view.
            MethodRef methodRef = view.getViewContext().getMainViewPanel().findMethod(_Long.valueOf(traceRow.getMethodId()));
            RecordedData recordedData = view.getRecordedData();
            StringBuffer buffer = new StringBuffer();
            // The class prefix and the signature are each optional. For example, class Foo and
            // method bar give "Foo.bar", and when signatures are shown the verbose argument list
            // is appended.
            if (recordedData.isShowClassName()) {
                buffer.append(methodRef.getDeclaringClassInfo().getName());
                buffer.append('.');
            }
            buffer.append(methodRef.getMethodName());
            if (recordedData.isShowSignature()) {
                buffer.append(SignatureParser.getVerboseArguments(methodRef.getMethodSignature()));
            }
            text = buffer.toString();
            // Exit rows show the stop icon, and every other trace row shows the start icon.
            icon = traceRow.isExit() ? STOP_ICON : START_ICON;
        } else {
            // Every value that is not a TraceRow is cast to GroupRow.
            GroupRow row1 = (GroupRow) value;
            text = row1.getText();
            icon = row1.getIcon();
        }

        // hasFocus is always passed as false, so focus never changes how a cell looks.
        super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
        setIcon(icon);
        return this;
    }

    /**
     * Measures a sample label that carries an icon, so the height covers both text and icon.
     */
    public int getPrototypeHeight() {
        setText("Test");
        setIcon(START_ICON);
        return getPreferredSize().height;
    }
}
