/*
 * Lists profiled method references for the user to pick from, on top of the shared selector
 * dialog. Each entry is drawn as its description text with the call-tree method icon, not as the
 * object's own string form.
 */
package com.zendeno.frontend.triggers.methods;

import com.app.ui.BaseDialog;
import com.app.ui.cells.QuickSearchListRenderer;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.detail.tree.CallTreeNode;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MethodSelectorDialog extends MethodSelectorBase<MethodRef>  
{

  public MethodSelectorDialog(BaseDialog ownerWindow) {
    super(ownerWindow);
  }

  protected ListCellRenderer createCellRenderer() {
    return new DescriptionRenderer();
  }

  private static class DescriptionRenderer extends QuickSearchListRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // The cast assumes every list item is a MethodRef. Only the description string is handed
        // to the superclass, so quick-search matching and display both work on that text.
        super.getListCellRendererComponent(list, ((MethodRef) value).getDescription(), index, isSelected, cellHasFocus);
        setIcon(CallTreeNode.methodIcon);
        return this;
    }
  }
}
