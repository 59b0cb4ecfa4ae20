/*
 * Renders call trace table cells. A method event node is looked up in the frontend's method
 * registry by its id. It is shown as the method name, prefixed with the declaring class and
 * followed by the verbose argument list when the view's trace settings ask for them, with a green
 * start or red stop icon. Status nodes bring their own text and icon, and any other value shows
 * "<unknown>" with no icon.
 */
package com.zendeno.frontend.calltrace.table;

import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.ThemedSvgIcon;
import com.welneria.framework.gui.search.StyledLabelRenderer;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.shared.settings.TraceSettings;
import com.zendeno.core.model.NodeInfo;
import com.zendeno.core.model.TreeTarget;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.views.calltrace.table.nodes.MethodEventNode;
import com.zendeno.frontend.views.calltrace.table.nodes.StatusNode;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JTable;

public class MethodTraceRenderer extends StyledLabelRenderer {
   private static final ThemedSvgIcon startIcon;
   private static final ThemedSvgIcon stopIcon;
   private CallTraceTable view;

   public MethodTraceRenderer(CallTraceTable view) {
      this.view = view;
   }

   @Override
   protected void customizeStyledLabel(JTable t, Object v, boolean sel, boolean focus, int row, int column) {
      Icon icon;
      String text;
      if (v instanceof MethodEventNode) {
         MethodEventNode n = (MethodEventNode)v;
         CallTraceView ctv = this.view.getView();
         // Throws NullPointerException when the registry has no method for the node's id.
         TreeTarget target = Objects.requireNonNull(((Frontend)ctv.getFrontend()).getMethodRegistry().getMethod(n.getMethodId()));
         TraceSettings traceSettings = ctv.getTraceSettings();
         StringBuilder buf = new StringBuilder();
         // Example: with both options on, method bar of class Foo reads "Foo.bar" followed by its
         // verbose arguments; a missing declaring class gives "<unknown>.bar".
         if (traceSettings.isShowClassName()) {
            NodeInfo clazz = target.getDeclaringClass();
            if (clazz != null) {
               buf.append(clazz.getDisplayName());
            } else {
               buf.append("<unknown>");
            }

            buf.append('.');
         }

         buf.append(target.getMethodName());
         if (traceSettings.isShowSignature()) {
            buf.append(SignatureParser.getVerboseArguments(target.getMethodSignature()));
         }

         text = buf.toString();
         icon = n.isStop() ? stopIcon : startIcon;
      } else if (v instanceof StatusNode) {
         StatusNode n = (StatusNode)v;
         text = n.getText();
         icon = n.getIcon();
      } else {
         text = "<unknown>";
         icon = null;
      }

      super.customizeStyledLabel(t, text, sel, false, row, column);
      // A null icon clears any icon that this reused renderer still carries from an earlier cell.
      this.setIcon(icon);
   }

   /**
    * Sample text together with the start icon gives a height that fits both; they stay set on the
    * renderer afterwards.
    */
   public int measureHeight() {
      this.setText("Test");
      this.setIcon(startIcon);
      return this.getPreferredSize().height;
   }

   static {
      startIcon = DialogUtil.loadIcon("method_start.svg").withColor(ComponentSetup.defaultGreen);
      stopIcon = DialogUtil.loadIcon("method_stop.svg").withColor(ComponentSetup.errorRed);
   }
}
