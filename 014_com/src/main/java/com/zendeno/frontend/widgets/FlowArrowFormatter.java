/*
 * Builds text that joins origin names with left or right arrows, both through static helpers and
 * as an OriginFormatter instance. Arrow glyphs are written as style markup only when the caller
 * asks for styling and the look-and-feel label font, probed once at class load, can draw them;
 * otherwise ASCII "<-" or "->" is used. appendOrigin is called once per chain level, writing a
 * separator before each level after the first and stopping at level 5. The compact flag chosen at
 * construction decides both arrow styling and text styling.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.origin.OriginElement;
import com.zendeno.core.model.origin.OriginFormatter;

import java.util.StringTokenizer;

import javax.swing.UIManager;

public class FlowArrowFormatter implements OriginFormatter {
   private static final char LEFT_ARROW = '←';
   private static final char RIGHT_ARROW = '→';
   private static final boolean leftArrowSupported;
   private static final boolean rightArrowSupported;
   private static final String leftArrowStyle;
   private static final String rightArrowStyle;

   /**
    * Tab-separated values become arrow-separated ones. StringTokenizer skips empty tokens, so
    * "a\t\tb" and "\ta\tb\t" both yield just "a", one arrow, "b", with no arrow at either end. A
    * value without a tab is returned unchanged.
    */
   public static String replaceTabsWithArrows(String value, boolean using_right_arrow) {
      if (value.contains("\t")) {
         StringTokenizer st = new StringTokenizer(value, "\t");

         StringBuilder buf = new StringBuilder();
         while (st.hasMoreTokens()) {
            buf.append(st.nextToken());
            if (st.hasMoreTokens()) {
               if (using_right_arrow) {
                  appendRightArrow(buf, true);
               } else {
                  appendLeftArrow(buf, true);
               }
            }
         }

         value = buf.toString();
      }

      return value;
   }

   public static void appendLeftArrow(StringBuilder buf, boolean styled) {
      // Spaces surround the arrow in both the styled and plain forms, so "x" followed by a plain
      // left arrow gives "x <- ".
      buf.append(" ");
      if (styled && leftArrowSupported) {
         buf.append(leftArrowStyle);
      } else {
         buf.append("<-");
      }

      buf.append(" ");
   }

   public static void appendRightArrow(StringBuilder buf, boolean styled) {
      buf.append(" ");
      if (styled && rightArrowSupported) {
         buf.append(rightArrowStyle);
      } else {
         buf.append("->");
      }

      buf.append(" ");
   }

   public FlowArrowFormatter(boolean compact) {
      this.compact = compact;
   }

   @Override
   public String formatElement(OriginElement info) {
      return info.toString();
   }

   @Override
   public boolean appendOrigin(StringBuilder sb, String origin, int level, boolean chop, boolean fat) {
      // The separator is written before the level check, so level 5 still gets an arrow ahead of
      // the "...".
      if (level > 0) {
         appendLeftArrow(sb, compact);
      }

      if (level == 5) {
         if (!compact) {
            sb.append("...");
         }

         return false;
      } else {
         // 32 is the character code of a space.
         int idx = origin.lastIndexOf(32);
         if (chop && idx != -1) {
            sb.append(this.styleText(origin.substring(0, idx), fat));
         } else {
            sb.append(this.styleText(origin, fat));
         }

         return level < 5;
      }
   }

   /**
    * Text passes through StyledLabelUtil.style only for a compact formatter when fat is false;
    * otherwise it is returned as given.
    */
   private String styleText(String text, boolean fat) {
      if (compact && !fat) {
         text = StyledLabelUtil.style(text);
      }

      return text;
   }

   private boolean compact;

   static {
      leftArrowSupported = UIManager.getFont("Label.font").canDisplay('←');
      rightArrowSupported = UIManager.getFont("Label.font").canDisplay('→');
      leftArrowStyle = "{←:b,pe,f:(128,128,128)}";
      rightArrowStyle = "{→:b,pe,f:(128,128,128)}";
   }
}
