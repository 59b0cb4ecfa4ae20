/*
 * Measures, lays out and paints a graph label's text and its optional icon, and reports the
 * rectangles the text and the icon occupy. The method taking a FontRenderContext splits the text
 * into measured TextLine records, stores them back on the label through b(...) and sets the
 * label's size. The paint and bounds methods later read that stored content back through A().
 * layoutIcon and layoutIconEnd place icon and text against each other from the insets and the
 * values of I(), H() and J(), and both start from the text block size that measureContent
 * computes. setEditingNode picks the one label whose selection is painted behind its text.
 */
package com.zendeno.frontend.ui.graph.text;

import a.j.ej;
import a.j.kd;

import com.welneria.framework.gui.text.TextColors;
import com.welneria.framework.gui.text.TextEditor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * The editingNode/selection pair is shared by every label this renderer paints, and a label gets a
 * selection highlight only when it is the very same object (==) as editingNode.
 */
class LabelRenderer extends a.j.b_2 implements kd.a_2, kd.c {
   private kd editingNode;
   private TextEditor.Selection selection;

   /**
    * Returns whether some label was being edited before this call, then replaces both fields;
    * passing a null label stops all highlighting. Selection offsets are taken as character indices
    * into the whole text, which the paint loop maps onto lines.
    */
   public boolean setEditingNode(kd label, TextEditor.Selection selection) {
      boolean wasEditing = this.editingNode != null;
      this.editingNode = label;
      this.selection = selection;
      return wasEditing;
   }

   @Override
   public void a(kd label, Rectangle2D bounds) {
      a.d.r labelBox = label.a();
      if (!(bounds.getWidth() < 0.0) && !(bounds.getHeight() < 0.0)) {
         bounds.setFrameFromDiagonal(
            Math.min(labelBox.c, bounds.getX()),
            Math.min(labelBox.d, bounds.getY()),
            Math.max(labelBox.c + labelBox.a_5, bounds.getX() + bounds.getWidth()),
            Math.max(labelBox.d + labelBox.b, bounds.getY() + bounds.getHeight())
         );
      } else {
         bounds.setRect(labelBox.c, labelBox.d, labelBox.a_5, labelBox.b);
      }
   }

   /**
    * Paints the icon, then the text lines at (x, y), using textWidth as the width that alignment
    * and underlines work in. With an icon, textWidth is the widest text line; without one, it is
    * width minus the left and right insets.
    */
   @Override
   public void a(kd label, Graphics2D g, double x, double y, double width, double height) {
      double textWidth;
      if (label.N() != null) {
         // The icon must be painted first, because measureContent then reuses the same per-thread
         // array and overwrites the icon offset with the text block size.
         double[] iconOffset = this.layoutIcon(label, Scratch.get().coords);
         this.paintIcon(g, label.N(), x + iconOffset[0], y + iconOffset[1]);
         this.measureContent(label, iconOffset);
         textWidth = iconOffset[0];
      } else {
         Insets insets = label.M() == null ? kd.aF : label.M();
         textWidth = width - (insets.left + insets.right);
      }

      // Color, font and stroke are restored afterwards. When O() is null the color is left alone
      // and no text is drawn at all.
      if (!label.T().isEmpty()) {
         Color oldColor = g.getColor();
         Font oldFont = g.getFont();
         Stroke oldStroke = g.getStroke();
         Color textColor = label.O();
         if (textColor != null) {
            g.setColor(textColor);
         }

         g.setFont(label.af());
         g.setStroke(ej.a_5);
         if (textColor != null) {
            Object content = label.A();
            if (content instanceof ArrayList) {
               ArrayList lines = (ArrayList)content;
               // This reuses the per-thread array a second time, which works only because the icon
               // offset and the measured size are no longer needed.
               double[] textOffset = this.layoutIconEnd(label, Scratch.get().coords);
               double extra = 0.0;
               double textX = x + textOffset[0];
               double lineTop = y + textOffset[1];
               // character index of the current line's first character within the whole text
               int lineStart = 0;

               for (int index = 0; index < lines.size(); index++) {
                  TextLine line = (TextLine)lines.get(index);
                  double baseline = lineTop + line.ascent;
                  double alignOffset;
                  // Y() value 1 centers each line within textWidth, 2 right-aligns it and any
                  // other value left-aligns it. Example: textWidth 100 and line width 40 give an
                  // offset of 30 or 60.
                  switch (label.Y()) {
                     case 1:
                        alignOffset = (textWidth - line.width) / 2.0;
                        break;
                     case 2:
                        alignOffset = textWidth - line.width;
                        break;
                     default:
                        alignOffset = 0.0;
                  }

                  // Only the line containing the selection start gets a highlight, and its end is
                  // clipped to that line's length. Example: for lines "ab" and "cde", lineStart is
                  // 3 on the second line, so a selection starting at 4 begins after the width of
                  // "c".
                  if (label == this.editingNode && this.selection.getStart() >= lineStart && this.selection.getStart() < lineStart + line.text.length()) {
                     FontMetrics metrics = g.getFontMetrics(label.af());
                     String beforeSelection = line.text.substring(0, this.selection.getStart() - lineStart);
                     String throughSelection = line.text.substring(0, Math.min(this.selection.getEnd() - lineStart, line.text.length()));
                     int selectionX = metrics.stringWidth(beforeSelection);
                     int selectionEndX = metrics.stringWidth(throughSelection);
                     Color previousColor = g.getColor();
                     g.setColor(TextColors.selectionBackground);
                     // The rectangle reaches one pixel above the ascent and one pixel below the
                     // maximum descent, and it is one pixel wider than the measured selection.
                     g.fillRect(
                        (int)(textX + alignOffset) + selectionX,
                        (int)baseline - metrics.getAscent() - 1,
                        selectionEndX - selectionX + 1,
                        metrics.getAscent() + metrics.getMaxDescent() + 2
                     );
                     g.setColor(previousColor);
                  }

                  g.drawString(line.text, (float)(textX + alignOffset), (float)baseline);
                  // The next line starts at this line's baseline plus its descent, so lines stack
                  // with no extra leading.
                  lineTop = baseline + line.descent;
                  // The underline sits at the bottom of the line and spans the full textWidth from
                  // textX, ignoring the line's own alignment offset.
                  if (label.K()) {
                     Line2D.Double underline = Scratch.get().lineScratch;
                     underline.x1 = textX;
                     underline.y2 = lineTop;
                     underline.y1 = lineTop;
                     underline.x2 = textX + textWidth;
                     g.draw(underline);
                  }

                  // The +1 counts the newline that was dropped when the text was split, which
                  // keeps lineStart in whole-text indices.
                  lineStart += line.text.length() + 1;
               }
            } else if (content instanceof TextLine) {
               TextLine line = (TextLine)content;
               double[] textOffset = this.layoutIconEnd(label, Scratch.get().coords);
               double extra = 0.0;
               double textX = x + textOffset[0];
               double baseline = y + textOffset[1] + line.ascent;
               double alignOffset;
               switch (label.Y()) {
                  case 1:
                     alignOffset = (textWidth - line.width) / 2.0;
                     break;
                  case 2:
                     alignOffset = textWidth - line.width;
                     break;
                  default:
                     alignOffset = 0.0;
               }

               // With a single line, the selection offsets are used directly and the highlight is
               // drawn whenever this label is being edited. An empty selection gives a rectangle
               // of zero width, because this branch adds no extra pixel.
               if (label == this.editingNode) {
                  FontMetrics metrics = g.getFontMetrics(label.af());
                  String beforeSelection = line.text.substring(0, this.selection.getStart());
                  String throughSelection = line.text.substring(0, Math.min(this.selection.getEnd(), line.text.length()));
                  int selectionX = metrics.stringWidth(beforeSelection);
                  int selectionEndX = metrics.stringWidth(throughSelection);
                  Color previousColor = g.getColor();
                  g.setColor(TextColors.selectionBackground);
                  g.fillRect((int)(textX + alignOffset) + selectionX, (int)baseline - metrics.getAscent() - 1, selectionEndX - selectionX, metrics.getAscent() + metrics.getMaxDescent() + 2);
                  g.setColor(previousColor);
               }

               g.drawString(line.text, (float)(textX + alignOffset), (float)baseline);
               baseline += line.descent;
               if (label.K()) {
                  Line2D.Double underline = Scratch.get().lineScratch;
                  underline.x1 = textX;
                  underline.y2 = baseline;
                  underline.y1 = baseline;
                  underline.x2 = textX + textWidth;
                  g.draw(underline);
               }
            }
         }

         g.setStroke(oldStroke);
         g.setFont(oldFont);
         if (textColor != null) {
            g.setColor(oldColor);
         }
      }
   }

   /**
    * Icon.paintIcon takes int coordinates, so the graphics is first shifted by the fractional part
    * to keep the exact double position. Example: x=10.6 translates by 0.6 and paints at 10; the
    * transform is then restored.
    */
   protected void paintIcon(Graphics2D g, Icon icon, double x, double y) {
      AffineTransform oldTransform = g.getTransform();
      g.translate(x - (double)((int)x), y - (double)((int)y));
      icon.paintIcon(null, g, (int)x, (int)y);
      g.setTransform(oldTransform);
   }

   /**
    * Returns {minX, minY, maxX, maxY} of the aligned text lines relative to the label origin,
    * using the same offsets as painting. Returns null when the text is empty or the stored content
    * is neither a list nor a TextLine.
    */
   private double[] computeTextBounds(kd label, double availableWidth) {
      double[] box = null;
      double textWidth;
      if (label.N() != null) {
         double[] iconOffset = this.layoutIcon(label, Scratch.get().coords);
         this.measureContent(label, iconOffset);
         textWidth = iconOffset[0];
      } else {
         Insets insets = label.M() == null ? kd.aF : label.M();
         textWidth = availableWidth - (insets.left + insets.right);
      }

      if (!label.T().isEmpty()) {
         Object content = label.A();
         if (content instanceof ArrayList) {
            ArrayList lines = (ArrayList)content;
            double[] textOffset = this.layoutIconEnd(label, Scratch.get().coords);
            double extra = 0.0;
            double textX = textOffset[0];
            double lineTop = textOffset[1];

            for (int index = 0; index < lines.size(); index++) {
               TextLine line = (TextLine)lines.get(index);
               double alignOffset;
               switch (label.Y()) {
                  case 1:
                     alignOffset = (textWidth - line.width) / 2.0;
                     break;
                  case 2:
                     alignOffset = textWidth - line.width;
                     break;
                  default:
                     alignOffset = 0.0;
               }

               if (box != null) {
                  box[0] = Math.min(box[0], textX + alignOffset);
                  box[1] = Math.min(box[1], lineTop);
                  box[2] = Math.max(box[2], textX + alignOffset + line.width);
                  box[3] = Math.max(box[3], lineTop + (double)line.ascent + line.descent);
               } else {
                  box = new double[]{textX + alignOffset, lineTop, textX + alignOffset + line.width, lineTop + (double)line.ascent + line.descent};
               }

               // Lines advance by ascent plus descent, exactly as in painting, so the box matches
               // the painted text.
               lineTop += (double)(line.ascent + line.descent);
            }
         } else if (content instanceof TextLine) {
            TextLine line = (TextLine)content;
            double[] textOffset = this.layoutIconEnd(label, Scratch.get().coords);
            double extra = 0.0;
            double textX = textOffset[0];
            double lineTop = textOffset[1];
            double alignOffset;
            switch (label.Y()) {
               case 1:
                  alignOffset = (textWidth - line.width) / 2.0;
                  break;
               case 2:
                  alignOffset = textWidth - line.width;
                  break;
               default:
                  alignOffset = 0.0;
            }

            box = new double[]{textX + alignOffset, lineTop, textX + alignOffset + line.width, lineTop + (double)line.ascent + line.descent};
         }
      }

      return box;
   }

   /**
    * Text bounds go straight to getContentBounds; nothing is cached.
    */
   @Override
   public a.d.g a(kd label) {
      return this.getContentBounds(label);
   }

   /**
    * The returned y is maxY minus the label height E(). Example: a box from y 5 to 20 with height
    * 30 gives top -10 and height 15. When P() is false or there is no text, it gives a zero-size
    * rectangle at the left inset and top inset minus height.
    */
   private a.d.g getContentBounds(kd label) {
      double width = label.B();
      double height = label.E();
      boolean textEnabled = label.P();
      double[] box = !textEnabled ? null : this.computeTextBounds(label, width);
      if (box == null) {
         Insets insets = label.M();
         if (insets == null) {
            insets = kd.aF;
         }

         return new a.d.g(insets.left, insets.top - height, 0.0, 0.0);
      } else {
         double minX = box[0];
         double minY = box[1];
         double boxHeight = box[3] - minY;
         double boxWidth = box[2] - minX;
         double top = minY + boxHeight - height;
         return new a.d.g(minX, top, boxWidth, boxHeight);
      }
   }

   @Override
   public a.d.g b(kd label) {
      return this.getIconOnlyBounds(label);
   }

   /**
    * The y value uses the same convention as getContentBounds: the icon's bottom edge minus E(). A
    * fresh array is used here instead of the per-thread one, so callers in the middle of a layout
    * are not disturbed.
    */
   private a.d.g getIconOnlyBounds(kd label) {
      Icon icon = label.N();
      if (icon == null) {
         return new a.d.g(0.0, -label.E(), 0.0, 0.0);
      } else {
         int iconHeight = icon.getIconHeight();
         double[] iconOffset = this.layoutIcon(label, new double[2]);
         return new a.d.g(iconOffset[0], iconOffset[1] + (double)iconHeight - label.E(), (double)icon.getIconWidth(), (double)iconHeight);
      }
   }

   // stores the widest line width and the total line height of the text in result
   void measureContent(kd label, double[] result) {
      // Widths take the maximum and heights are summed. Empty content, or content of another type,
      // yields zeros.
      double maxWidth = 0.0;
      double totalHeight = 0.0;
      Object content = label.A();
      if (content instanceof ArrayList) {
         for (int index = ((ArrayList)content).size() - 1; index >= 0; index--) {
            TextLine line = (TextLine)((ArrayList)content).get(index);
            if (line.width > maxWidth) {
               maxWidth = line.width;
            }

            totalHeight += (double)(line.ascent + line.descent);
         }
      } else if (content instanceof TextLine) {
         TextLine line = (TextLine)content;
         if (line.width > maxWidth) {
            maxWidth = line.width;
         }

         totalHeight += (double)(line.ascent + line.descent);
      }

      result[0] = maxWidth;
      result[1] = totalHeight;
   }

   // offset of the icon relative to the label, or null if there is no icon
   double[] layoutIcon(kd label, double[] result) {
      if (label.N() == null) {
         return null;
      } else {
         Insets insets = label.M() == null ? kd.aF : label.M();
         double iconX = insets.left;
         double iconY = insets.top;
         this.measureContent(label, result);
         double contentWidth = result[0];
         double contentHeight = result[1];
         double iconWidth = (double)label.N().getIconWidth();
         double iconHeight = (double)label.N().getIconHeight();
         // When there is no text (empty), the J() gap is left out so the icon does not sit after
         // empty space.
         boolean empty = contentWidth == 0.0 && contentHeight == 0.0;
         // I() value 2 centers the icon over wider text, 8 puts it after the text plus the gap, 64
         // right-aligns it to the wider of the two, and other values keep it at the left inset.
         // Example: text width 50, icon 16 and J()=4 give offsets of +17, +54 and +34.
         if (label.I() == 2) {
            if (contentWidth > iconWidth) {
               iconX += 0.5 * (contentWidth - iconWidth);
            }
         } else if (label.I() == 8) {
            iconX += contentWidth + (empty ? 0 : label.J());
         } else if (label.I() == 64) {
            iconX += Math.max(contentWidth, iconWidth) - iconWidth;
         }

         // H() value 2 centers the icon vertically. H() value 1 puts the icon below the text plus
         // the gap for the stacked I() values 2, 32 and 64, and otherwise bottom-aligns it with
         // taller text.
         if (label.H() == 2) {
            if (contentHeight > iconHeight) {
               iconY += 0.5 * (contentHeight - iconHeight);
            }
         } else if (label.H() == 1) {
            switch (label.I()) {
               case 2:
               case 32:
               case 64:
                  iconY += contentHeight + (empty ? 0 : label.J());
                  break;
               default:
                  if (contentHeight > iconHeight) {
                     iconY = iconY + (contentHeight - iconHeight);
                  }
            }
         }

         result[0] = iconX;
         result[1] = iconY;
         return result;
      }
   }

   // offset of the text relative to the label, taking the icon position into account
   double[] layoutIconEnd(kd label, double[] result) {
      Insets insets = label.M() == null ? kd.aF : label.M();
      double textX = insets.left;
      double textY = insets.top;
      // Without an icon, the text starts at the top-left insets.
      if (label.N() != null) {
         this.measureContent(label, result);
         double contentWidth = result[0];
         double contentHeight = result[1];
         double iconWidth = (double)label.N().getIconWidth();
         double iconHeight = (double)label.N().getIconHeight();
         boolean empty = contentWidth == 0.0 && contentHeight == 0.0;
         // This mirrors layoutIcon. I() value 2 centers the text under a wider icon, 16 puts it
         // after the icon plus the gap, and 64 right-aligns it to the wider of the two.
         if (label.I() == 2) {
            if (iconWidth > contentWidth) {
               textX += 0.5 * (iconWidth - contentWidth);
            }
         } else if (label.I() == 16) {
            textX += iconWidth + (empty ? 0 : label.J());
         } else if (label.I() == 64) {
            textX += Math.max(contentWidth, iconWidth) - contentWidth;
         }

         // H() value 2 centers the text vertically. H() value 4 puts the text below the icon plus
         // the gap for the stacked I() values, and otherwise bottom-aligns it with a taller icon.
         if (label.H() == 2) {
            if (iconHeight > contentHeight) {
               textY += 0.5 * (iconHeight - contentHeight);
            }
         } else if (label.H() == 4) {
            switch (label.I()) {
               case 2:
               case 32:
               case 64:
                  textY += iconHeight + (empty ? 0 : label.J());
                  break;
               default:
                  if (iconHeight > contentHeight) {
                     textY = textY + (iconHeight - contentHeight);
                  }
            }
         }
      }

      result[0] = textX;
      result[1] = textY;
      return result;
   }

   /**
    * Splits the text into measured lines, stores them on the label and sets the label size; the
    * painting and bounds methods depend on this having run first.
    */
   @Override
   public void a(kd label, FontRenderContext context) {
      double contentWidth = 0.0;
      double contentHeight = 0.0;
      ArrayList lines = new ArrayList(5);
      int newline = 0;

      String remaining;
      // Each newline ends a line, and an empty line becomes a single space so it still has height.
      for (remaining = label.T(); (newline = remaining.indexOf("\n")) >= 0; remaining = remaining.substring(newline + 1)) {
         String lineText = remaining.substring(0, newline);
         if (lineText.isEmpty()) {
            lineText = " ";
         }

         lines.add(new TextLine(lineText, label.af(), context));
      }

      // Text after the last newline is added only if non-empty. So "a\n" gives one line, and empty
      // text gives no lines at all.
      if (!remaining.isEmpty()) {
         lines.add(new TextLine(remaining, label.af(), context));
      }

      for (int index = lines.size() - 1; index >= 0; index--) {
         TextLine line = (TextLine)lines.get(index);
         if (line.width > contentWidth) {
            contentWidth = line.width;
         }

         contentHeight += (double)(line.ascent + line.descent);
      }

      // One line is stored as a bare TextLine; zero or several lines are stored as a list, which
      // is what the instanceof checks elsewhere expect.
      if (lines.size() == 1) {
         label.b(lines.getFirst());
      } else {
         lines.trimToSize();
         label.b(lines);
      }

      boolean empty = contentWidth == 0.0 && contentHeight == 0.0;
      // For the stacked I() values 2, 32 and 64, the width is the larger of text and icon, and the
      // heights add up with the gap unless H() is 2. Otherwise icon and text sit side by side.
      // Example: text 50x20, icon 16x16 and J()=4 give 70x20.
      if (label.ak() != 4 && label.N() != null) {
         switch (label.I()) {
            case 2:
            case 32:
            case 64:
               contentWidth = Math.max(contentWidth, (double)label.N().getIconWidth());
               if (label.H() != 2) {
                  contentHeight = contentHeight + ((double)label.N().getIconHeight() + (empty ? 0 : label.J()));
               } else {
                  contentHeight = Math.max(contentHeight, (double)label.N().getIconHeight());
               }
               break;
            default:
               if (label.I() == 32) {
                  contentWidth = Math.max(contentWidth, (double)label.N().getIconWidth());
                  if (label.H() != 2) {
                     contentHeight = contentHeight + ((double)label.N().getIconHeight() + (empty ? 0 : label.J()));
                  } else {
                     contentHeight = Math.max(contentHeight, (double)label.N().getIconHeight());
                  }
               } else {
                  contentHeight = Math.max(contentHeight, (double)label.N().getIconHeight());
                  contentWidth = contentWidth + ((double)label.N().getIconWidth() + (empty ? 0 : label.J()));
               }
         }
      }

      double labelWidth;
      double labelHeight;
      // When ak() is 4, the label keeps its current B()/E() size; otherwise it becomes the content
      // plus the insets.
      if (label.ak() == 4) {
         labelWidth = label.B();
         labelHeight = label.E();
      } else {
         Insets insets = label.M() == null ? kd.aF : label.M();
         labelWidth = contentWidth + (insets.left + insets.right);
         labelHeight = contentHeight + (insets.top + insets.bottom);
      }

      label.d(labelWidth, labelHeight);
   }

   @Override
   public boolean a(kd label, double x, double y) {
      return label.C().a(x, y, true);
   }

   /**
    * TextLayout rejects an empty string with IllegalArgumentException, which is why empty lines
    * are replaced by a space before a TextLine is built. Width comes from the font's string
    * bounds, and ascent and descent come from the layout.
    */
   static class TextLine {
      double width;
      float ascent;
      float descent;
      String text;

      TextLine(String text, Font font, FontRenderContext context) {
         this.text = text;
         TextLayout layout = new TextLayout(text, font, context);
         this.width = font.getStringBounds(this.text, context).getWidth();
         this.ascent = layout.getAscent();
         this.descent = layout.getDescent();
      }
   }

   // per-thread buffers reused while painting and measuring
   private static class Scratch {
      /**
       * Each thread gets its own buffers, but all calls on one thread share coords, so every
       * layout call overwrites the previous result.
       */
      private static ThreadLocal<Scratch> instance = ThreadLocal.withInitial(Scratch::new);
      public double[] coords = new double[2];
      public Line2D.Double lineScratch = new Line2D.Double();

      public static Scratch get() {
         return instance.get();
      }
   }
}
