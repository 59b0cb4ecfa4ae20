/*
 * Measures, lays out, hit-tests and paints a node label made of optional text and an optional
 * icon, through one shared instance. prepare splits plain text into TextLine objects, or sizes
 * HTML text with a scratch JLabel, stores the lines in ctx.lines and sets the label size from
 * text, icon, gap and insets. layoutIcon and layoutText place icon and text relative to each other
 * inside the insets, using the text size from measureContent. getContentBounds, the bounds methods
 * and paint all build on those positions and read ctx.lines, so prepare has to run first. Several
 * steps pass one point buffer from Scratch.get() to successive calls, so each result must be read
 * before the next call overwrites it.
 */
package app.layout3;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

import app.geom.Box2;
import app.geom.Outline;

class LabelRenderer extends NodeRealizerSerializer implements BoundsListener, TextLayer {
    /**
     * Shared instance, created once when the class loads.
     */
    static final LabelRenderer instance = new LabelRenderer();

    /**
     * Grows out so it also encloses the context's bounds box. A negative width or height marks out
     * as empty, and then out is simply replaced by the box. Example: out (0,0,10,10) and a box at
     * (5,5) of size 10x10 give (0,0) to (15,15).
     */
    public void onBoundsChanged(ToolContext ctx, Rectangle2D out) {
        Box2 box;
        box = ctx.getBounds();

        if (out.getWidth() < 0 || out.getHeight() < 0) {
            out.setRect(box.originX, box.originY, box.width, box.height);
            if (!NodeRealizer.debugFlag) {
                return;
            }
        }

        // Takes the union of the two rectangles from the smaller top-left corner and the larger
        // bottom-right corner.
        out.setFrameFromDiagonal(Math.min(box.originX, out.getX()), Math.min(box.originY, out.getY()), Math.max(box.originX + box.width, out.getX() + out.getWidth()), Math.max(box.originY + box.height, out.getY() + out.getHeight()));
    }

    /**
     * Returns the text block's extent as {minX, minY, maxX, maxY} in label coordinates. It returns
     * null when the text is empty or ctx.lines holds neither a list nor a TextLine. With an icon,
     * the width used for alignment is the measured text width; without one, it is the given width
     * and height minus the insets.
     */
    private double[] getContentBounds(ToolContext ctx, double width, double height) {
        boolean logDebug = NodeRealizer.debugFlag;
        Insets insets;
        double[] rect = null;
        double contentWidth;
        double contentHeight;

        if (ctx.icon != null) {
            // layoutIcon leaves the icon position in the buffer, and measureContent then
            // overwrites the same array with the text width and height.
            double[] content = layoutIcon(ctx, Scratch.get().pointBuffer);
            measureContent(ctx, content);
            contentWidth = content[0];
            contentHeight = content[1];
            if (logDebug) {
                if (ctx.insets != null) {
                    insets = ctx.insets;
                } else {
                    insets = ToolContext.DEFAULT_INSETS;
                }

                contentWidth = width - (double)(insets.left + insets.right);
                contentHeight = height - (double)(insets.top + insets.bottom);
            }
        } else {
            if (ctx.insets != null) {
                insets = ctx.insets;
            } else {
                insets = ToolContext.DEFAULT_INSETS;
            }

            contentWidth = width - (double)(insets.left + insets.right);
            contentHeight = height - (double)(insets.top + insets.bottom);
        }

        // An empty text leaves rect null, which computeTextBounds turns into a zero-size outline
        // at the insets.
        if (ctx.text.length() > 0) {
            if (BasicHTML.isHTMLString(ctx.text) && ToolContext.HTML_ENABLED) {
                double[] origin = layoutText(ctx, Scratch.get().pointBuffer);
                double x = origin[0];
                double y = origin[1];
                // HTML text is one block, so its rectangle starts at the text origin and spans the
                // full content width and height.
                rect = new double[]{x, y, x + contentWidth, y + contentHeight};
            } else {
                Object textLines = ctx.lines;
                if (textLines instanceof ArrayList) {
                    ArrayList lines = (ArrayList)textLines;
                    double[] origin = layoutText(ctx, Scratch.get().pointBuffer);
                    double x = origin[0];
                    double y = origin[1];

                    // Each line is shifted horizontally by the alignment and stacked under the
                    // previous one, and rect grows to cover all of them.
                    for(int i = 0; i < lines.size(); ++i) {
                        TextLine textLine = (TextLine)lines.get(i);
                        double deltaRight;
                        switch(ctx.alignment) {
                            case 0: {
                                deltaRight = 0.0;
                                if (!logDebug) {
                                    break;
                                }
                            }
                            case 1: {
                                deltaRight = (contentWidth - textLine.width) / 2.0;
                                if (!logDebug) {
                                    break;
                                }
                            }
                            case 2: {
                                deltaRight = contentWidth - textLine.width;
                                if (!logDebug) {
                                    break;
                                }
                            }
                            default: {
                                deltaRight = 0.0;
                            }
                        }

                        // The first line creates rect, and later lines only widen it.
                        if (rect != null && !logDebug) {
                            rect[0] = Math.min(rect[0], x + deltaRight);
                            rect[1] = Math.min(rect[1], y);
                            rect[2] = Math.max(rect[2], x + deltaRight + textLine.width);
                            rect[3] = Math.max(rect[3], y + (double)textLine.ascent + (double)textLine.descent);
                        } else {
                            rect = new double[]{x + deltaRight, y, x + deltaRight + textLine.width, y + (double)textLine.ascent + (double)textLine.descent};
                        }

                        // A line's height is its ascent plus descent, so the next line starts at
                        // this line's bottom.
                        y += textLine.ascent + textLine.descent;
                    }
                } else if (textLines instanceof TextLine) {
                    double[] origin = layoutText(ctx, Scratch.get().pointBuffer);
                    double x = origin[0];
                    double y = origin[1];
                    TextLine textLine = (TextLine)textLines;
                    double deltaRight;
                    switch(ctx.alignment) {
                        case 0: {
                            deltaRight = 0.0;
                            if (!logDebug) {
                                break;
                            }
                        }
                        case 1: {
                            deltaRight = (contentWidth - textLine.width) / 2.0;
                            if (!logDebug) {
                                break;
                            }
                        }
                        case 2: {
                            deltaRight = contentWidth - textLine.width;
                            if (!logDebug) {
                                break;
                            }
                        }
                        default: {
                            deltaRight = 0.0;
                        }
                    }

                    rect = new double[]{x + deltaRight, y, x + deltaRight + textLine.width, y + (double)textLine.ascent + (double)textLine.descent};
                }
            }
        }

        return rect;
    }

    /**
     * The outline comes from computeTextBounds, and applyOffset is added only when isOffsetEnabled
     * returns true, in the same way as getIconBounds.
     */
    public Outline getTextBounds(ToolContext ctx) {
        return this.isOffsetEnabled() ? applyOffset(ctx, this.computeTextBounds(ctx)) : this.computeTextBounds(ctx);
    }

    /**
     * Converts the content rectangle into an Outline whose second value is the bottom edge of the
     * text minus fixedHeight. Example: text from y 4 to y 20 with fixedHeight 40 gives h 16 and
     * second value 20 - 40 = -20.
     */
    private Outline computeTextBounds(ToolContext ctx) {
        double[] bounds = null;
        double x = ctx.fixedWidth;
        double y = ctx.fixedHeight;
        // Content bounds are computed only for a label with a fixed size; otherwise bounds stays
        // null.
        if (ctx.hasFixedSize) {
            bounds = this.getContentBounds(ctx, x, y);
        } else if (NodeRealizer.debugFlag) {
            bounds = this.getContentBounds(ctx, x, y);
        }

        if (bounds == null) {
            Insets insets = ctx.getInsets();
            if (insets == null) {
                insets = ToolContext.DEFAULT_INSETS;
            }

            // With no text, the result is a zero-size outline at the left and top insets, moved by
            // the same -fixedHeight. Example: insets left 2 and top 3 with fixedHeight 40 give (2,
            // -37, 0, 0).
            return new Outline(insets.left, insets.top - y, 0.0, 0.0);
        } else {
            x = bounds[0];
            y = bounds[1];
            double h = bounds[3] - y;
            return new Outline(x, y + h - ctx.fixedHeight, bounds[2] - x, h);
        }
    }

    public Outline getIconBounds(ToolContext ctx) {
        return this.isOffsetEnabled() ? applyOffset(ctx, this.computeIconBounds(ctx)) : this.computeIconBounds(ctx);
    }

    /**
     * Uses the same bottom-relative convention as computeTextBounds: the second value is the
     * icon's bottom edge minus fixedHeight. With no icon, it is a zero-size outline at
     * -fixedHeight.
     */
    private Outline computeIconBounds(ToolContext ctx) {
        Icon icon = ctx.icon;
        if (icon == null) {
            return new Outline(0.0, -ctx.fixedHeight, 0.0, 0.0);
        } else {
            double ih = (double)icon.getIconHeight();
            // A fresh two-element array is used here rather than the shared point buffer.
            double[] iconPos = this.layoutIcon(ctx, new double[2]);
            return new Outline(iconPos[0], iconPos[1] + ih - ctx.fixedHeight, (double)icon.getIconWidth(), ih);
        }
    }

    // Writes the width and height of the label text into out.
    void measureContent(ToolContext ctx, double[] out) {
        double w = 0.0;
        double h = 0.0;
        boolean logDebug = NodeRealizer.debugFlag;
        TextLine line;
        // HTML text is measured as the preferred size of the scratch JLabel, which configureLabel
        // sets.
        if (BasicHTML.isHTMLString(ctx.text) && ToolContext.HTML_ENABLED) {
            JComponent comp = this.getHtmlComponent(ctx);
            out[0] = (double)comp.getWidth();
            out[1] = (double)comp.getHeight();
            if (!logDebug) {
                return;
            }
        }

        Object textLines = ctx.lines;
        if (textLines instanceof ArrayList) {
            ArrayList lines = (ArrayList)textLines;

            // Walks from the last line to the first; the order does not change the maximum width
            // or the summed height.
            for(int i = lines.size() - 1; i >= 0; --i) {
                line = (TextLine)lines.get(i);
                if (logDebug) {
                    out[1] = h;
                    return;
                }

                if (line.width > w) {
                    w = line.width;
                }

                h += (double)(line.ascent + line.descent);
            }
        }

        // A single-line label stores a bare TextLine. Any other value of ctx.lines, such as null,
        // leaves both outputs at 0.
        if (textLines instanceof TextLine) {
            line = (TextLine)textLines;
            if (line.width > w) {
                w = line.width;
            }

            h += (double)(line.ascent + line.descent);
        }

        out[0] = w;
        out[1] = h;
    }

    /**
     * Returns the icon's top-left corner inside the insets, placed relative to the measured text
     * block, or null when there is no icon. out first receives the text size from measureContent
     * and then the position.
     */
    double[] layoutIcon(ToolContext ctx, double[] out) {
        if (ctx.icon == null) {
            return null;
        } else {
            boolean logDebug = NodeRealizer.debugFlag;
            Insets insets;
            if (ctx.insets != null) {
                insets = ctx.insets;
            } else {
                insets = ToolContext.DEFAULT_INSETS;
            }

            double x = (double)insets.left;
            double y = (double)insets.top;
            this.measureContent(ctx, out);
            double contentWidth = out[0];
            double contentHeight = out[1];
            double iconWidth = (double)ctx.icon.getIconWidth();
            double iconHeight = (double)ctx.icon.getIconHeight();
            // When there is no text the icon gap is dropped, so the icon is not pushed away from
            // empty content.
            boolean zeroContent = contentWidth == 0.0 && contentHeight == 0.0;
            // Position 2 centres a narrower icon over the text, 8 puts it after the text plus the
            // gap, and 64 lines up its right edge with the wider of the two. Example: left inset
            // 2, text 50 wide, icon 16 wide and gap 4 give x 19, 56 and 36.
            if (ctx.horizontalPosition == 2 && contentWidth > iconWidth) {
                x += 0.5 * (contentWidth - iconWidth);
            } else if (ctx.horizontalPosition == 8) {
                x += contentWidth + (zeroContent ? 0.0 : (double)ctx.iconGap);
            } else if (ctx.horizontalPosition == 64) {
                x += (double)Math.max(contentWidth, iconWidth) - iconWidth;
            }

            // verticalPosition 2 centres a shorter icon against the text. verticalPosition 1 puts
            // the icon below the text plus the gap for horizontal positions 2, 32 and 64;
            // otherwise it lines up the icon's bottom with taller text.
            if (ctx.verticalPosition == 2 && contentHeight > iconHeight) {
                y += 0.5 * (contentHeight - iconHeight);
            } else if (ctx.verticalPosition == 1) {
                switch(ctx.horizontalPosition) {
                    case 2:
                    case 32:
                    case 64:
                        y = y + contentHeight + (zeroContent ? 0.0 : (double)ctx.iconGap);
                        if (!logDebug) {
                            break;
                        }
                    default:
                        if (contentHeight > iconHeight) {
                            y += contentHeight - iconHeight;
                        }
                }
            }

            out[0] = x;
            out[1] = y;
            return out;
        }
    }

    /**
     * Counterpart of layoutIcon that returns the text block's top-left corner. Without an icon,
     * this is just the left and top insets.
     */
    double[] layoutText(ToolContext ctx, double[] out) {
        boolean logDebug = NodeRealizer.debugFlag;
        double x = 0.0;
        double y = 0.0;
        Insets insets;
        if (ctx.insets != null) {
            insets = ctx.insets;
        } else {
            insets = ToolContext.DEFAULT_INSETS;
        }

        x = (double)insets.left;
        y = (double)insets.top;
        if (ctx.icon != null) {
            this.measureContent(ctx, out);
            double contentWidth = out[0];
            double contentHeight = out[1];
            double iconWidth = (double)ctx.icon.getIconWidth();
            double iconHeight = (double)ctx.icon.getIconHeight();
            boolean zeroContent = contentWidth == 0.0 && contentHeight == 0.0;
            // Position 16 puts the text after the icon plus the gap, 2 centres narrower text under
            // the icon, and 64 lines up the text's right edge with the wider of the two.
            if (ctx.horizontalPosition == 2 && iconWidth > contentWidth) {
                x += 0.5 * (iconWidth - contentWidth);
            } else if (ctx.horizontalPosition == 16) {
                x += iconWidth + (zeroContent ? 0.0 : (double)ctx.iconGap);
            } else if (ctx.horizontalPosition == 64) {
                x += (double)Math.max(contentWidth, iconWidth) - contentWidth;
            }

            if (ctx.verticalPosition == 2 && iconHeight > contentHeight) {
                y += 0.5 * (iconHeight - contentHeight);
            } else if (ctx.verticalPosition == 4) {
                switch(ctx.horizontalPosition) {
                    case 2:
                    case 32:
                    case 64:
                        y = y + iconHeight + (zeroContent ? 0.0 : (double)ctx.iconGap);
                        if (!logDebug) {
                            break;
                        }
                    default:
                        if (iconHeight > contentHeight) {
                            y += iconHeight - contentHeight;
                        }
                }
            }
        }

        out[0] = x;
        out[1] = y;
        return out;
    }

    void configureLabel(JLabel c, ToolContext ctx) {
        // Clearing the text first makes the next setText a real property change, so listeners
        // still react when ctx.text equals the label's previous text, unless it is empty.
        c.setText("");
        c.setText(ctx.text);
        c.setFont(ctx.font);
        c.setBackground(ctx.background);
        c.setForeground(ctx.textColor);
        // Sizing to the preferred size is what measureContent and prepare read back as the size of
        // the HTML text.
        Dimension d = c.getPreferredSize();
        c.setSize(d.width, d.height);
    }

    /**
     * Returns the scratch JLabel from Scratch, reconfigured on each call, so its state reflects
     * only the most recent context.
     */
    JComponent getHtmlComponent(ToolContext ctx) {
        JLabel label = Scratch.get().label;
        this.configureLabel(label, ctx);
        return label;
    }

    /**
     * Measures the label and stores the result. Plain text is split on newlines into TextLine
     * objects in ctx.lines, space for the icon is added according to the position values, insets
     * are added, and ctx.setSize receives the outer size. Size mode 4 uses fixedWidth and
     * fixedHeight instead and adds no icon space or insets.
     */
    public void prepare(ToolContext ctx, FontRenderContext frc) {
        TextLine line;
        boolean logDebug = NodeRealizer.debugFlag;
        double w = 0.0;
        double h = 0.0;

        splitLines:
        {
            // HTML text keeps no line list. Its size comes from the scratch JLabel, and in size
            // mode 4 even that is skipped.
            if (BasicHTML.isHTMLString(ctx.text) && ToolContext.HTML_ENABLED) {
                ctx.lines = null;
                if (ctx.getSizeMode() == 4) {
                    break splitLines;
                }

                JComponent comp = this.getHtmlComponent(ctx);
                w = (double)comp.getWidth();
                h = (double)comp.getHeight();
                if (!logDebug) {
                    break splitLines;
                }
            }

            ArrayList<TextLine> lines = new ArrayList<>(5);
            String text;
            boolean done = false;
            int newlineIndex;

            // Each pass cuts one line off before a newline; the part after the last newline is
            // added after the loop only if it is non-empty. Example: "a\n\nb" gives "a", " " and
            // "b", while "a\n" gives only "a".
            for(text = ctx.text; !done; done = newlineIndex < 0) {
                newlineIndex = text.indexOf("\n");
                String s = null;
                if (newlineIndex < 0) {
                    done = true;
                } else {
                    s = text.substring(0, newlineIndex);
                }

                if (!done || logDebug) {
                    if (done) {
                        s = text;
                    }

                    // TextLayout rejects an empty string, so a blank line is measured as one space
                    // and keeps its line height.
                    if (s.length() == 0) {
                        s = " ";
                    }

                    line = new TextLine(s, ctx.font, frc);
                    lines.add(line);
                    text = text.substring(newlineIndex + 1);
                }
            }

            if (!logDebug) {
                if (text.length() > 0) {
                    lines.add(new TextLine(text, ctx.font, frc));
                }

                // Same measure as measureContent: the widest line and the sum of the line heights.
                w = 0.0;
                h = 0.0;
                int i = lines.size() - 1;

                do {
                    if (i < 0) {
                        break;
                    }

                    line = (TextLine)lines.get(i);
                    if (line.width > w) {
                        w = line.width;
                    }

                    h += (double)(line.ascent + line.descent);
                    --i;
                } while(!logDebug);

                // a single line is stored as a TextLine, several as a list
                if (lines.size() == 1) {
                    ctx.lines = lines.get(0);
                } else {
                    // The list stays in the context, so its unused capacity from the initial size
                    // of 5 is released.
                    lines.trimToSize();
                    ctx.lines = lines;
                }
            }
        }

        // Checked before the icon is added, so the gap is left out when the label has no text.
        boolean zeroContent = w == 0.0 && h == 0.0;
        if (ctx.getSizeMode() != 4 && ctx.icon != null) {
            // Positions 2, 32 and 64 stack icon and text: width is the larger of the two, and
            // height adds the icon plus the gap, or takes the larger one when verticalPosition is
            // 2. Other positions place them side by side: height is the larger one and width adds
            // the icon plus the gap. Example: text 50x12, icon 16x16, gap 4 give 50x32 stacked and
            // 70x16 side by side.
            switch(ctx.horizontalPosition) {
                case 2:
                case 32:
                case 64:
                    w = Math.max(w, (double)ctx.icon.getIconWidth());
                    if (ctx.verticalPosition != 2) {
                        h += (double)(ctx.icon.getIconHeight() + (zeroContent ? 0 : ctx.iconGap));
                        if (!logDebug) {
                            break;
                        }
                    }

                    h = Math.max(h, (double)ctx.icon.getIconHeight());
                    if (!logDebug) {
                        break;
                    }
                default:
                    if (ctx.horizontalPosition == 32) {
                        w = Math.max(w, (double)ctx.icon.getIconWidth());
                        if (ctx.verticalPosition != 2) {
                            h += (double)(ctx.icon.getIconHeight() + (zeroContent ? 0 : ctx.iconGap));
                            if (!logDebug) {
                                break;
                            }
                        }

                        h = Math.max(h, (double)ctx.icon.getIconHeight());
                        if (logDebug) {
                            h = Math.max(h, (double)ctx.icon.getIconHeight());
                            w += (double)(ctx.icon.getIconWidth() + (zeroContent ? 0 : ctx.iconGap));
                        }
                    } else {
                        h = Math.max(h, (double)ctx.icon.getIconHeight());
                        w += (double)(ctx.icon.getIconWidth() + (zeroContent ? 0 : ctx.iconGap));
                    }
            }
        }

        // In size mode 4 the fixed size replaces the measured one; insets are added only in the
        // other modes.
        if (ctx.getSizeMode() == 4) {
            w = ctx.fixedWidth;
            h = ctx.fixedHeight;
            if (logDebug) {
                Insets insets;
                if (ctx.insets != null) {
                    insets = ctx.insets;
                } else {
                    insets = ToolContext.DEFAULT_INSETS;
                }

                w += (double)(insets.left + insets.right);
                h += (double)(insets.top + insets.bottom);
            }
        } else {
            Insets insets;
            if (ctx.insets != null) {
                insets = ctx.insets;
            } else {
                insets = ToolContext.DEFAULT_INSETS;
            }

            w += (double)(insets.left + insets.right);
            h += (double)(insets.top + insets.bottom);
        }

        ctx.setSize(w, h);
    }

    /**
     * Tests the point against the context's shape rather than against the text or icon bounds.
     */
    public boolean hitTest(ToolContext ctx, double x, double y) {
        return ctx.getShape().containsPoint(x, y, true);
    }

    /**
     * Icon.paintIcon takes int coordinates, so the fractional part is applied as a translation
     * first and the icon lands exactly at (x, y). Example: x 10.6 is translated by 0.6 and painted
     * at 10. The previous transform is restored afterwards.
     */
    protected void paintIcon(Graphics2D context, Icon icon, double x, double y) {
        AffineTransform oldTransform = context.getTransform();
        context.translate(x - (double)((int)x), y - (double)((int)y));
        icon.paintIcon(null, context, (int)x, (int)y);
        context.setTransform(oldTransform);
    }

    /**
     * Paints the icon at its layout position and then the text in ctx.font and ctx.textColor, with
     * (x, y) as the label's top-left corner. Alignment uses the measured text width when there is
     * an icon, and otherwise the width inside the insets.
     */
    public void paint(ToolContext ctx, Graphics2D context, double x, double y, double width, double height) {
        Insets insets;
        double pw;
        double ph;
        boolean logDebug = NodeRealizer.debugFlag;
        Icon icon = ctx.icon;
        if (icon != null) {
            // in first holds the icon position used for painting, and measureContent then
            // overwrites it with the text size.
            double[] in = layoutIcon(ctx, Scratch.get().pointBuffer);
            this.paintIcon(context, icon, x + in[0], y + in[1]);
            measureContent(ctx, in);
            pw = in[0];
            ph = in[1];
            if (logDebug) {
                if (ctx.insets != null) {
                    insets = ctx.insets;
                } else {
                    insets = ToolContext.DEFAULT_INSETS;
                }

                pw = width - (double)(insets.left + insets.right);
                ph = height - (double)(insets.top + insets.bottom);
            }
        } else {
            if (ctx.insets != null) {
                insets = ctx.insets;
            } else {
                insets = ToolContext.DEFAULT_INSETS;
            }

            pw = width - (double)(insets.left + insets.right);
            ph = height - (double)(insets.top + insets.bottom);
        }

        if (ctx.text.length() > 0) {
            // Colour, font and stroke are saved and restored afterwards; the colour is restored
            // only when it was changed.
            Color oldColor = context.getColor();
            Font oldFont = context.getFont();
            Stroke oldStroke = context.getStroke();
            Color textColor = ctx.textColor;
            if (textColor != null) {
                context.setColor(textColor);
            }

            context.setFont(ctx.font);
            context.setStroke(AnchorType.SOLID_1);
            restoreColorOnly:
            {
                restoreAll:
                {
                    // HTML text is painted by the scratch JLabel into a pw by ph box at the text
                    // origin, with coordinates cut to int.
                    if (BasicHTML.isHTMLString(ctx.text) && ToolContext.HTML_ENABLED) {
                        Scratch s = Scratch.get();
                        JComponent comp = getHtmlComponent(ctx);
                        double[] textPos = layoutText(ctx, s.pointBuffer);
                        x += textPos[0];
                        y += textPos[1];
                        SwingUtilities.paintComponent(context, comp, s.paintTarget, (int)x, (int)y, (int)pw, (int)ph);
                        if (!logDebug) {
                            break restoreAll;
                        }
                    }

                    // Plain text is drawn only when a text colour is set.
                    if (textColor != null) {
                        Object textLines = ctx.lines;
                        if (textLines instanceof ArrayList) {
                            ArrayList lines = (ArrayList)textLines;
                            double[] textPos = layoutText(ctx, Scratch.get().pointBuffer);
                            x += textPos[0];
                            y += textPos[1];

                            // Each line is drawn at its baseline, which is its top plus its
                            // ascent, with the alignment offset. y then moves to the line's
                            // bottom, where an underline across the full width pw is drawn when
                            // underlining is on. Example: top 10, ascent 9 and descent 3 give
                            // baseline 19 and next top 22.
                            for(int i = 0; i < lines.size(); ++i) {
                                TextLine textLine = (TextLine)lines.get(i);
                                double baseline = y + textLine.ascent;
                                if (logDebug) {
                                    break restoreColorOnly;
                                }

                                double border;
                                switch(ctx.alignment) {
                                    case 0: {
                                        border = 0.0;
                                        if (!logDebug) {
                                            break;
                                        }
                                    }
                                    case 1: {
                                        border = (pw - textLine.width) / 2.0;
                                        if (!logDebug) {
                                            break;
                                        }
                                    }
                                    case 2: {
                                        border = pw - textLine.width;
                                        if (!logDebug) {
                                            break;
                                        }
                                    }
                                    default: {
                                        border = 0.0;
                                    }
                                }

                                context.drawString(textLine.text, (float)(x + border), (float)baseline);
                                y = baseline + textLine.descent;
                                if (ctx.underlinedText) {
                                    Line2D.Double l = Scratch.get().line;
                                    l.x1 = x;
                                    l.y2 = y;
                                    l.y1 = l.y2;
                                    l.x2 = x + pw;
                                    context.draw(l);
                                }
                            }
                        }

                        // A single line is drawn the same way, but it uses local copies so x and y
                        // stay unchanged.
                        if (textLines instanceof TextLine) {
                            double[] textPos = layoutText(ctx, Scratch.get().pointBuffer);
                            double textX = x + textPos[0];
                            double textY = y + textPos[1];
                            TextLine textLine = (TextLine)textLines;
                            double baseline = textY + textLine.ascent;
                            double border;
                            switch(ctx.alignment) {
                                case 0: {
                                    border = 0.0;
                                    if (!logDebug) {
                                        break;
                                    }
                                }
                                case 1: {
                                    border = (pw - textLine.width) / 2.0;
                                    if (!logDebug) {
                                        break;
                                    }
                                }
                                case 2: {
                                    border = pw - textLine.width;
                                    if (!logDebug) {
                                        break;
                                    }
                                }
                                default: {
                                    border = 0.0;
                                }
                            }

                            context.drawString(textLine.text, (float)(textX + border), (float)baseline);
                            textY = baseline + textLine.descent;
                            if (ctx.underlinedText) {
                                Line2D.Double l = Scratch.get().line;
                                l.x1 = textX;
                                l.y2 = textY;
                                l.y1 = l.y2;
                                l.x2 = textX + pw;
                                context.draw(l);
                            }
                        }
                    }
                }

                context.setStroke(oldStroke);
                context.setFont(oldFont);
            }

            if (textColor != null) {
                context.setColor(oldColor);
            }
        }
    }
}
