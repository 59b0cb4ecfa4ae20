/*
 * Specializes the method selection dialog for ClassInfo entries by supplying a list renderer that
 * shows each entry's description, not its default string, beside the call-method icon.
 */
package com.zendeno.frontend.methodselect;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.sylanex.gui.widgets.renderers.LabelCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MethodChooserDialog extends MethodSelectDialog<ClassInfo> {
  public MethodChooserDialog(MethodListOwner owner, boolean allowAll) {
    super(owner, allowAll);
  }

  @Override
  protected ListCellRenderer createCellRenderer() {
    return new DescriptionRenderer();
  }

  private static class DescriptionRenderer extends LabelCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
      // The cast requires every list element to be a ClassInfo. The superclass receives the
      // description string, so it applies the text and selection colours before the icon is set.
      super.getListCellRendererComponent(list, ((ClassInfo)value).getDescription(), index,
          isSelected, cellHasFocus);
      setIcon(CallTreeIcons.CALL_METHOD);
      return this;
    }
  }
}
