/*
 * Renders one row of a call tree path as an indent spacer, an icon and styled text. Thread entries
 * get the thread icon and their string form. Call tree nodes are looked up in the method
 * descriptors to build an icon and a formatted method name. Any other value is shown as text
 * without an icon. The selected look comes from the render context, not from the list.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.BlankIcon;
import com.welneria.framework.gui.CompositeIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.styled.StyledList;
import com.jidesoft.list.StyledListCellRenderer;
import com.zendeno.core.config.tree.AggregationLevel;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.events.ClassDesc;
import com.zendeno.core.events.MethodDesc;
import com.zendeno.core.events.ThreadInfo2;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.display.base.MethodNameFormatter;
import com.zendeno.frontend.display.base.threads.ThreadDisplay;

import java.awt.Component;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;

public class CallTreeCellRenderer extends StyledListCellRenderer
{
    /**
     * A single static icon factory serves every renderer instance.
     */
    private static final NodeIconFactory iconProvider = new NodeIconFactory();

    /**
     * Caps the row index used for indenting and also sets the indent width per level.
     */
    private static final int INDENT_LIMIT = 10;

    public static final int MAX_INDENT = INDENT_LIMIT;

    private CallTreeRenderContext context;
    private BlankIcon spacer;
    private CompositeIcon icon;

    public CallTreeCellRenderer(CallTreeRenderContext context)
    {
        this.context = context;

        setOpaque(false);
        // A spacer with zero width and a height of 16; its width is reset for each row.
        spacer = new BlankIcon(0, 16);
        icon = new CompositeIcon();
        setIcon(icon);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        // The list's isSelected is replaced by context.isRowSelected(), so the selected look
        // follows the render context rather than the list's own selection.
        return super.getListCellRendererComponent(list, value, index, context.isRowSelected(), cellHasFocus);
    }

    @Override
    protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // Style information is passed on only when the value itself is a StyledList; otherwise
        // null is passed.
        StyledList styledList = value instanceof StyledList ? (StyledList) value : null;
        CallTreeView callTreeView = context.getCallTreeView();
        // Example: row 3 gives a spacer 3 × 10 = 30 wide; row 15 is capped at 10 and gives 100.
        int displayedIndex = Math.min(index, MAX_INDENT);
        StringBuilder text = new StringBuilder();

        int numberSpaces = INDENT_LIMIT * displayedIndex;
        Icon entryIcon;

        if (value instanceof ThreadInfo2)
        {
            entryIcon = ThreadDisplay.THREAD_ICON;
            text.append(value);
        }
        else if (value instanceof CallTree)
        {
            CallTree node = (CallTree) value;
            FrameContext frontendServices = callTreeView.getFrontendServices();
            // A node without a descriptor is shown as "<unknown>" with no icon.
            MethodDesc methodDesc = (MethodDesc) frontendServices.getMethodDescriptors().find(node.getId());
            if (methodDesc != null)
            {
                ClassDesc clazz = methodDesc.getClassDesc();
                AggregationLevel aggregationLevel = callTreeView.getAggregationLevel();
                entryIcon = iconProvider.createIcon(clazz, methodDesc, aggregationLevel, false, false, (short) -1, node,
                        frontendServices);
                MethodNameFormatter.appendMethodName(text, clazz, methodDesc, -1, aggregationLevel, true, false,
                        frontendServices);
            }
            else
            {
                text.append("<unknown>");
                entryIcon = null;
            }
        }
        else
        {
            entryIcon = null;
            text.append(value);
        }

        spacer.setWidth(numberSpaces);
        // The one composite icon is reused for every row, so its list is cleared and rebuilt with
        // the spacer first and then the entry icon if there is one.
        List icons = icon.getIcons();
        icons.clear();
        icons.add(spacer);
        if (entryIcon != null)
            icons.add(entryIcon);

        StyledLabelUtil.setStyledText(this, text.toString(), styledList);
    }
}
