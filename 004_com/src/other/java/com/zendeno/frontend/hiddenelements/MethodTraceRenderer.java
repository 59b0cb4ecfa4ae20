/*
 * Renders the trace cells of the hidden elements table. A TraceItem becomes a method label built
 * from the frame context and the controller's display options, with an entry or exit icon; a
 * TraceLabel supplies its own text and icon. The controller and options are read anew on each
 * call, so option changes show on the next repaint. getPreferredHeight measures a sample cell to
 * size the rows.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.renderer.TableRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.backend.settings.DisplayOptions;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.analysis.hiddenelements.traces.TraceItem;
import com.zendeno.frontend.views.analysis.hiddenelements.traces.TraceLabel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;

public class MethodTraceRenderer extends TableRenderer {
    /**
     * Loaded once and shared by all renderer instances.
     */
    private static final Icon methodStartIcon = FrontendUtil.loadImage("method_start_16.png");
    private static final Icon methodStopIcon = FrontendUtil.loadImage("method_stop_16.png");

    /**
     * Table this renderer serves; the source of the controller and session.
     */
    private HiddenElementsTable view;

    public MethodTraceRenderer(HiddenElementsTable view) {
        this.view = view;
    }

     @Override
     public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String text;
        Icon icon;
        if (value instanceof TraceItem) {
            TraceItem traceItem = (TraceItem) value;
            HiddenElementsController controller = view.getController();
            FrameContext session = ((MainWindow)controller.getWindow()).getFrameContext();
            FrameRef method = session.getMethodDesc(traceItem.getMethodId());
            DisplayOptions options = controller.getDisplayOptions();

            StringBuilder descr = new StringBuilder();
            // With both options on, method bar of class Foo shows as Foo.bar followed by the
            // verbose argument list parsed from its signature; with both off it shows only bar.
            if (options.isShowClassName()) {
                ClassRecord cd = method.getClassDesc();
                // A missing class record gets a placeholder, so the dot still separates a class
                // part from the method name.
                if (cd != null) {
                    descr.append(cd.getClassName());
                } else {
                    descr.append("<unknown>");
                }
                descr.append('.');
            }
            descr.append(method.getMethodName());
            if (options.isShowSignature()) {
                descr.append(SignatureParser.getVerboseArguments(method.getMethodSignature()));
            }
            text = descr.toString();
            // Exit traces get the stop icon, entries the start icon.
            icon = traceItem.isMethodExit() ? methodStopIcon : methodStartIcon;
        } else if (value instanceof TraceLabel) {
            TraceLabel label = (TraceLabel) value;
            text = label.getText();
            icon = label.getIcon();
        } else {
            text = "<unknown>";
            icon = null;
        }
        // The focus flag is passed as false, so a focused cell looks the same as an unfocused one.
        super.getTableCellRendererComponent(table, text, isSelected, false, row, column);
        setIcon(icon);
        return this;
    }

    public int getPreferredHeight() {
        // Measures sample text with the start icon so the height includes the icon; the text and
        // icon left behind are replaced on the next render.
        setText("Test");
        setIcon(methodStartIcon);
        return getPreferredSize().height;
    }
}
