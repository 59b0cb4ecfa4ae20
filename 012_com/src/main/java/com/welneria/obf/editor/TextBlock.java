/*
 * Holds a block of text, optionally with an icon, that measures itself, lays itself out and paints
 * itself onto a Graphics2D. Changing text, font, icon or rotation sets a dirty flag. The next
 * getWidth, getHeight or setSize then calls layout, which splits plain text into measured lines
 * (or asks a shared JLabel for HTML size), adds icon space and padding, and, for a rotation, grows
 * width and height to the rotated bounding box. paint centres an unrotated frame of paintWidth by
 * paintHeight on the subclass's bounds and draws the background, outline, icon and text inside it.
 * writeState and readState store and restore the settings as a versioned stream.
 */
package com.welneria.obf.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

import com.welneria.obf.diagram.error.StyleException;
import com.welneria.obf.diagram.geom.Bounds;
import com.welneria.obf.diagram.geom.Point2;

public abstract class TextBlock {
    /**
     * When true, each TextLine keeps its TextLayout and paintContent draws through it; when false,
     * lines are drawn with drawString. The value is read when a line is built.
     */
    private static boolean retainLayouts;

    /**
     * Measuring context with an identity transform and neither antialiasing nor fractional
     * metrics; relayout passes it to layout.
     */
    private static final FontRenderContext fontContext;

    /**
     * When false, HTML text is laid out as plain lines instead of through a JLabel.
     */
    private static boolean htmlEnabled;

    /**
     * Alignment codes for the byte properties. TOP and LEFT share 1 and CENTER and MIDDLE share 2,
     * so one byte value can mean either axis.
     */
    public static final byte NONE;

    public static final byte TOP;

    public static final byte CENTER;

    public static final byte LEFT;

    public static final byte MIDDLE;

    public static final byte BOTTOM;

    public static final byte RIGHT;

    public static final byte LEADING;

    public static final byte ABOVE;

    public static final byte BELOW;

    /**
     * Icon placement codes as the layout and offset code reads them: 2 stacks icon and text
     * centred, 32 and 64 also stack them, 16 puts the icon before the text and 8 after it.
     */
    private byte iconAlign;

    private byte iconVAlign;

    /**
     * Pixels between icon and text, in the direction they are stacked or placed side by side.
     */
    private byte iconGap;

    private boolean underline;

    protected double originX;

    protected double originY;

    protected double width;

    protected double height;

    /**
     * Unrotated frame size from the last layout. width and height can differ from it when the
     * block is rotated or resized by setSize.
     */
    protected double paintWidth;

    protected double paintHeight;

    private String text;

    private boolean visible;

    private Color background;

    private Color outline;

    /**
     * Measured TextLine objects for plain text, in top-to-bottom order; rebuilt by each plain-text
     * layout and read by paintContent and measureContent.
     */
    private ArrayList lines;

    private Font font;

    private byte textAlign;

    protected byte anchorH;

    protected byte anchorV;

    /**
     * Set when the size must be recomputed; getWidth, getHeight and setSize then run layout first.
     */
    protected boolean sizeDirty;

    protected boolean positionDirty;

    private Icon icon;

    private Color foreground;

    private static final Font DEFAULT_FONT;

    /**
     * Null means DEFAULT_PADDING is used wherever insets are needed.
     */
    private Insets padding;

    public static final Insets DEFAULT_PADDING;

    /**
     * Degrees in the range [0, 360) after setRotation; 0 means no rotation.
     */
    float rotation;

    /**
     * Set once in the static block; readFont uses it to round font sizes.
     */
    private static boolean onMac;

    static {
        retainLayouts = false;
        fontContext = new FontRenderContext(new AffineTransform(), false, false);
        TextBlock.htmlEnabled = true;
        NONE = 0;
        TOP = 1;
        CENTER = 2;
        LEFT = 1;
        MIDDLE = 2;
        BOTTOM = 4;
        RIGHT = 8;
        LEADING = 16;
        ABOVE = 32;
        BELOW = 64;
        DEFAULT_FONT = new Font("Dialog", 0, 12);
        DEFAULT_PADDING = new Insets(2, 2, 2, 2);
        onMac = false;
        try {
            // A SecurityException while reading the OS name leaves the flag false rather than
            // failing class loading.
            onMac = System.getProperty("os.name").toLowerCase().startsWith("mac");
        }
        catch (SecurityException e) {
            TextBlock.onMac = false;
        }
    }

    public TextBlock() {
        this.visible = true;
        this.font = TextBlock.DEFAULT_FONT;
        // Default text alignment 1, which paintContent treats as horizontally centred; icon
        // defaults are centred above (2) with the icon at the top (4).
        this.textAlign = 1;
        this.iconAlign = 2;
        this.iconVAlign = 4;
        this.iconGap = 4;
        this.lines = new ArrayList(1);
        this.foreground = Color.black;
        this.sizeDirty = true;
        this.positionDirty = true;
    }

    /**
     * Paints nothing when hidden. The frame is the unrotated paint size centred on the centre of
     * getBounds(). For a rotation, the graphics are copied and rotated about that centre. The copy
     * is disposed in finally, so the caller's transform is never changed.
     */
    public void paint(Graphics2D g) {
        if (!this.visible) {
            return;
        }
        final Graphics2D original = g;
        try {
            final Bounds bounds = this.getBounds();
            final double bx = bounds.getX();
            final double by = bounds.getY();
            final double bw = bounds.getWidth();
            final double bh = bounds.getHeight();
            double rx = 0.0;
            double ry = 0.0;
            // Example: bounds (10, 10, 40, 100) for a block 100 by 40 rotated 90 degrees give the
            // centre (30, 60) and a frame at (-20, 40) sized 100 by 40. The rotation turns that
            // frame into the bounds.
            final double centerX = bx + 0.5 * bw;
            final double centerY = by + 0.5 * bh;
            final double drawW = this.paintWidth;
            final double drawH = this.paintHeight;
            double frameX = centerX - 0.5 * drawW;
            double frameY = centerY - 0.5 * drawH;
            if (this.rotation != 0.0f) {
                Graphics2D copy = (Graphics2D)g.create();
                g = copy;
                copy.rotate(Math.toRadians(this.rotation), centerX, centerY);
            }
            this.paintShape(g, frameX, frameY, drawW, drawH);
        }
        finally {
            if (g != original) {
                g.dispose();
            }
        }
    }

    /**
     * Fills the background, then strokes the outline over the same rectangle. Both reuse the
     * rectangle held by ScratchPool, so no shape is allocated per paint. A null colour skips that
     * step.
     */
    protected void paintFrame(final Graphics2D g, final double x, final double y, final double w, final double h) {
        Rectangle2D.Double rect = null;
        if (this.background != null) {
            g.setColor(this.background);
            rect = ScratchPool.get().rect;
            rect.setFrame(x, y, w, h);
            g.fill(rect);
        }
        if (this.outline != null) {
            g.setColor(this.outline);
            // When there is no background, the rectangle has not been set up yet, so the outline
            // sets its frame here.
            if (rect == null) {
                rect = ScratchPool.get().rect;
                rect.setFrame(x, y, w, h);
            }
            g.draw(rect);
        }
    }

    /**
     * Edges count as inside, so a point exactly on the right or bottom edge matches.
     */
    public boolean containsPoint(final double px, final double py) {
        final Bounds bounds = this.getBounds();
        return px >= bounds.getX() && py >= bounds.getY() && px <= bounds.getX() + bounds.getWidth() && py <= bounds.getY() + bounds.getHeight();
    }

    /**
     * With an icon, the icon is drawn at its offset inside the frame and the text area is the
     * measured text size. Without one, the text area is the frame minus padding. Text is then
     * drawn from computeTextOffset, through the shared JLabel for HTML or line by line for plain
     * text, which relies on the lines from the last layout.
     */
    protected void paintContent(final Graphics2D g, final double x, final double y, final double w, final double h) {
        double contentW;
        double contentH;
        if (this.icon != null) {
            final double[] offset = this.computeIconOffset(ScratchPool.get().pointScratch);
            this.icon.paintIcon(null, g, (int)(x + offset[0]), (int)(y + offset[1]));
            // offset is the same scratch array that computeTextOffset fills below. The text size
            // must be copied into contentW and contentH here, before that call overwrites it.
            this.measureContent(offset);
            contentW = offset[0];
            contentH = offset[1];
        }
        else {
            final Insets insets = (this.padding == null) ? TextBlock.DEFAULT_PADDING : this.padding;
            contentW = w - (insets.left + insets.right);
            contentH = h - (insets.top + insets.bottom);
        }
        if (this.text.length() > 0) {
            final Color savedColor = g.getColor();
            g.setColor(this.foreground);
            g.setFont(this.font);
            if (BasicHTML.isHTMLString(this.text) && TextBlock.htmlEnabled) {
                final ScratchPool pool = ScratchPool.get();
                this.applyToLabel(pool.label);
                final double[] offset = this.computeTextOffset(ScratchPool.get().pointScratch);
                final double tx = x + offset[0];
                final double ty = y + offset[1];
                // Stamps the configured label into this graphics at the text offset, clipped to
                // the content size, through the ScratchPool container.
                SwingUtilities.paintComponent(g, pool.label, pool.container, (int)tx, (int)ty, (int)contentW, (int)contentH);
            }
            else {
                final double[] offset = this.computeTextOffset(ScratchPool.get().pointScratch);
                double unusedX = 0.0;
                double lineX = x + offset[0];
                double lineY = y + offset[1];
                for (int i = 0; i < this.lines.size(); ++i) {
                    final TextLine line = (TextLine)this.lines.get(i);
                    // Each line's baseline sits its ascent below the line top. The next line top
                    // is that baseline plus the descent, so lines stack without extra leading.
                    final double baseY = lineY + line.ascent;
                    double alignX = 0.0;
                    switch (this.textAlign) {
                        case 0: {
                            alignX = 0.0;
                            break;
                        }
                        case 1: {
                            alignX = (contentW - line.width) / 2.0;
                            break;
                        }
                        case 2: {
                            alignX = contentW - line.width;
                            break;
                        }
                    }
                    if (TextBlock.retainLayouts) {
                        line.layout.draw(g, (float)(lineX + alignX), (float)baseY);
                    }
                    else {
                        g.drawString(line.text, (float)(lineX + alignX), (float)baseY);
                    }
                    lineY = baseY + line.descent;
                    // The underline runs across the whole content width at the bottom of each
                    // line, not just under the glyphs.
                    if (this.underline) {
                        final Line2D.Double under = ScratchPool.get().line;
                        under.x1 = lineX;
                        under.y2 = lineY;
                        under.y1 = lineY;
                        under.x2 = lineX + contentW;
                        g.draw(under);
                    }
                }
            }
            g.setColor(savedColor);
        }
    }

    protected void paintShape(final Graphics2D g, final double x, final double y, final double w, final double h) {
        this.paintFrame(g, x, y, w, h);
        this.paintContent(g, x, y, w, h);
    }

    /**
     * Puts the text, font and colours on the label and sizes it to its preferred size. Callers
     * then read getWidth and getHeight as the HTML text's measured size.
     */
    void applyToLabel(final JLabel label) {
        label.setText(this.text);
        label.setFont(this.font);
        label.setBackground(this.background);
        label.setForeground(this.foreground);
        final Dimension preferredSize = label.getPreferredSize();
        label.setSize(preferredSize.width, preferredSize.height);
    }

    public static void setRetainLayouts(final boolean value) {
        TextBlock.retainLayouts = value;
    }

    public static void setHtmlEnabled(final boolean value) {
        TextBlock.htmlEnabled = value;
    }

    public boolean isSizeDirty() {
        return this.sizeDirty;
    }

    public boolean isPositionDirty() {
        return this.positionDirty;
    }

    public void invalidate() {
        this.sizeDirty = true;
        this.positionDirty = true;
    }

    public void invalidatePosition() {
        this.positionDirty = true;
    }

    public abstract void updateLocation();

    /**
     * Lays out with the shared identity-transform context, so sizes do not depend on any screen
     * transform.
     */
    public void relayout() {
        this.layout(TextBlock.fontContext);
    }

    /**
     * Replaces backslash-u escapes with the character they encode. The builder is made lazily at
     * the first escape with the preceding text copied in. When no escape is found, the same String
     * object is returned.
     */
    private String unescapeUnicode(final String s) {
        StringBuffer buffer = null;
        int i = 0;
        while (i < s.length() - 1) {
            if (s.charAt(i) == '\\') {
                // A doubled backslash is stepped over as a pair, so its second backslash is never
                // read as the start of an escape.
                if (s.charAt(i + 1) == '\\') {
                    ++i;
                }
                else if (s.charAt(i + 1) == 'u' && i + 5 < s.length()) {
                    if (buffer == null) {
                        buffer = new StringBuffer(s.length());
                        buffer.append(s.substring(0, i));
                    }
                    // Example: the digits 0041 become "0x0041", which Integer.decode reads as 65,
                    // appended as 'A'. Skipping five characters here plus the loop increment moves
                    // past all six characters of the escape.
                    buffer.append((char)Integer.decode(new StringBuffer().append("0x").append(s.substring(i + 2, i + 6)).toString()).intValue());
                    i += 5;
                }
                else if (buffer != null) {
                    buffer.append(s.charAt(i));
                }
            }
            else if (buffer != null) {
                buffer.append(s.charAt(i));
            }
            ++i;
        }
        if (buffer != null) {
            return buffer.toString();
        }
        return s;
    }

    public void layout(final FontRenderContext context) {
        double contentWidth;
        double contentHeight;
        if (!BasicHTML.isHTMLString(this.text) || !TextBlock.htmlEnabled) {
            this.lines.clear();
            String remaining = this.text;
            int index;
            // Splits on newline characters. Example: "a\n\nb" gives the lines "a", " " and "b". A
            // trailing newline adds no empty last line, and an empty text gives no lines and a
            // size equal to the padding alone.
            while ((index = remaining.indexOf("\n")) >= 0) {
                String line = remaining.substring(0, index);
                if (line.length() == 0) {
                    // TextLayout rejects an empty string, so a blank line is measured as a single
                    // space; this keeps its height in the stack.
                    line = " ";
                }
                this.lines.add(new TextLine(line, this.font, context));
                remaining = remaining.substring(index + 1);
            }
            if (remaining.length() > 0) {
                this.lines.add(new TextLine(remaining, this.font, context));
            }
            contentHeight = 0.0;
            contentWidth = 0.0;
            // The width is the widest line and the height is the sum of each line's ascent plus
            // descent; measureContent repeats the same sum.
            for (int i = this.lines.size() - 1; i >= 0; --i) {
                final TextLine line2 = (TextLine)this.lines.get(i);
                if (line2.width > contentWidth) {
                    contentWidth = line2.width;
                }
                contentHeight += line2.ascent + line2.descent;
            }
        }
        else {
            final JLabel label = ScratchPool.get().label;
            this.applyToLabel(label);
            contentWidth = label.getWidth();
            contentHeight = label.getHeight();
        }
        if (this.icon != null) {
            switch (this.iconAlign) {
                // These codes stack icon and text vertically: the width is the larger of the two
                // and the icon height plus gap is added. An iconVAlign of 2 overlays them, so only
                // the taller height counts.
                case 2:
                case 32:
                case 64: {
                    contentWidth = Math.max(contentWidth, this.icon.getIconWidth());
                    if (this.iconVAlign == 2) {
                        contentHeight = Math.max(contentHeight, this.icon.getIconHeight());
                        break;
                    }
                    contentHeight += this.icon.getIconHeight() + this.iconGap;
                    break;
                }
                default: {
                    if (this.iconAlign == 32) {
                        contentWidth = Math.max(contentWidth, this.icon.getIconWidth());
                        if (this.iconVAlign == 2) {
                            contentHeight = Math.max(contentHeight, this.icon.getIconHeight());
                            break;
                        }
                        contentHeight += this.icon.getIconHeight() + this.iconGap;
                        break;
                    }
                    else {
                        // Icon beside the text: the heights overlap, and the icon width plus gap
                        // adds to the width.
                        contentHeight = Math.max(contentHeight, this.icon.getIconHeight());
                        contentWidth += this.icon.getIconWidth() + this.iconGap;
                        break;
                    }
                }
            }
        }
        final Insets insets = (this.padding == null) ? TextBlock.DEFAULT_PADDING : this.padding;
        this.width = contentWidth + insets.left + insets.right;
        this.height = contentHeight + insets.top + insets.bottom;
        this.sizeDirty = false;
        // The paint size keeps the unrotated size, because paint rotates the graphics instead of
        // the frame.
        this.paintWidth = this.width;
        this.paintHeight = this.height;
        if (this.rotation != 0.0f) {
            // bounding box of the four rotated corners
            double maxX = 0.0;
            double maxY = 0.0;
            double minX = 0.0;
            double minY = 0.0;
            final Point2D.Double corner = new Point2D.Double();
            final AffineTransform rotateInstance = AffineTransform.getRotateInstance(Math.toRadians(this.rotation));
            // Each corner is taken relative to the centre, so the extremes start from 0 safely.
            // Example: 100 by 40 at 90 degrees maps (-50, -20) to (20, -50). The corners span plus
            // or minus 20 in x and plus or minus 50 in y, giving 40 by 100.
            corner.x = -0.5 * this.width;
            corner.y = -0.5 * this.height;
            rotateInstance.transform(corner, corner);
            final double max = Math.max(maxX, corner.x);
            final double max1 = Math.max(maxY, corner.y);
            final double min = Math.min(minX, corner.x);
            final double min1 = Math.min(minY, corner.y);
            corner.x = 0.5 * this.width;
            corner.y = 0.5 * this.height;
            rotateInstance.transform(corner, corner);
            final double max2 = Math.max(max, corner.x);
            final double max3 = Math.max(max1, corner.y);
            final double min2 = Math.min(min, corner.x);
            final double min3 = Math.min(min1, corner.y);
            corner.x = -0.5 * this.width;
            corner.y = 0.5 * this.height;
            rotateInstance.transform(corner, corner);
            final double max4 = Math.max(max2, corner.x);
            final double max5 = Math.max(max3, corner.y);
            final double min4 = Math.min(min2, corner.x);
            final double min5 = Math.min(min3, corner.y);
            corner.x = 0.5 * this.width;
            corner.y = -0.5 * this.height;
            rotateInstance.transform(corner, corner);
            final double max6 = Math.max(max4, corner.x);
            final double max7 = Math.max(max5, corner.y);
            final double min6 = Math.min(min4, corner.x);
            final double min7 = Math.min(min5, corner.y);
            this.width = max6 - min6;
            this.height = max7 - min7;
        }
    }

    public abstract Bounds getBounds();

    public abstract void refresh();

    /**
     * Icon property setters mark both size and position dirty, since the icon's place changes the
     * content size and the text offset.
     */
    public void setIconVAlign(final byte value) {
        this.iconVAlign = value;
        this.invalidate();
    }

    public byte getIconVAlign() {
        return this.iconVAlign;
    }

    public void setIconAlign(final byte value) {
        this.iconAlign = value;
        this.invalidate();
    }

    public byte getIconAlign() {
        return this.iconAlign;
    }

    public void setIconGap(final byte value) {
        this.iconGap = value;
        this.invalidate();
    }

    public byte getIconGap() {
        return this.iconGap;
    }

    /**
     * Only read at paint time, so no relayout is requested.
     */
    public void setUnderline(final boolean value) {
        this.underline = value;
    }

    public boolean getUnderline() {
        return this.underline;
    }

    /**
     * Reduces the angle into [0, 360): -90 gives -90 % 360 = -90, then 270; 450 gives 90. The
     * block is invalidated only when the stored value changes.
     */
    public void setRotation(final double angle) {
        double normalized;
        for (normalized = angle % 360.0; normalized < 0.0; normalized += 360.0) {}
        if (normalized != this.rotation) {
            this.rotation = (float)normalized;
            this.invalidate();
        }
    }

    public double getRotation() {
        return this.rotation;
    }

    public void setPadding(final Insets value) {
        this.padding = value;
    }

    public Insets getPadding() {
        return this.padding;
    }

    public void setIcon(final Icon value) {
        this.icon = value;
        this.invalidate();
    }

    public Icon getIcon() {
        return this.icon;
    }

    public void setForeground(final Color value) {
        this.foreground = value;
    }

    public Color getForeground() {
        return this.foreground;
    }

    public boolean getVisible() {
        return this.visible;
    }

    public void setVisible(final boolean value) {
        this.visible = value;
    }

    public byte getAnchorV() {
        return this.anchorV;
    }

    /**
     * Anchors affect only placement, so only the position is invalidated.
     */
    public void setAnchorV(final byte value) {
        this.anchorV = value;
        this.invalidatePosition();
    }

    public byte getAnchorH() {
        return this.anchorH;
    }

    public void setAnchorH(final byte value) {
        this.anchorH = value;
        this.invalidatePosition();
    }

    /**
     * Turning the background on keeps an existing colour and only defaults to white when none is
     * set; turning it off clears the colour. setBackgroundVisible below does the same.
     */
    public void setBackgroundEnabled(final boolean value) {
        if (this.background == null && value) {
            this.background = Color.white;
        }
        else if (!value) {
            this.background = null;
        }
    }

    public void setBackgroundVisible(final boolean value) {
        if (this.background == null && value) {
            this.background = Color.white;
        }
        else if (!value) {
            this.background = null;
        }
    }

    public boolean hasBackground() {
        return this.background != null;
    }

    public boolean isBackgroundFilled() {
        return this.background != null;
    }

    public void setBackground(final Color value) {
        this.background = value;
    }

    public Color getBackground() {
        return this.background;
    }

    public void setOutline(final Color value) {
        this.outline = value;
    }

    public Color getOutline() {
        return this.outline;
    }

    /**
     * Null is stored as the empty string and always invalidates. A non-null value equal to the
     * current text returns without marking anything dirty.
     */
    public void setText(final String value) {
        if (value == null) {
            this.text = "";
        }
        else {
            if (value.equals(this.text)) {
                return;
            }
            this.text = value;
        }
        this.invalidate();
    }

    public String getText() {
        return this.text;
    }

    /**
     * Setting an origin directly counts as an up-to-date position and clears positionDirty.
     */
    public void setOrigin(final double x, final double y) {
        this.originX = x;
        this.originY = y;
        this.positionDirty = false;
    }

    public void setOriginX(final double x) {
        this.setOrigin(x, this.originY);
    }

    public void setOriginY(final double y) {
        this.setOrigin(this.originX, y);
    }

    /**
     * Reading the origin while the position is dirty first runs the subclass's updateLocation.
     */
    public double getOriginX() {
        if (this.isPositionDirty()) {
            this.updateLocation();
        }
        return this.originX;
    }

    public double getOriginY() {
        if (this.isPositionDirty()) {
            this.updateLocation();
        }
        return this.originY;
    }

    /**
     * The text alignment shifts lines inside the existing content width, so only the position is
     * invalidated.
     */
    public void setTextAlign(final byte value) {
        this.textAlign = value;
        this.invalidatePosition();
    }

    public byte getTextAlign() {
        return this.textAlign;
    }

    public abstract Point2 getExtent();

    /**
     * Writes the text's width and height into out[0] and out[1]. HTML is measured through the
     * shared JLabel, and plain text from the stored lines with the same max-width and
     * summed-height rule as layout.
     */
    void measureContent(final double[] out) {
        if (BasicHTML.isHTMLString(this.text) && TextBlock.htmlEnabled) {
            final JLabel label = ScratchPool.get().label;
            this.applyToLabel(label);
            out[0] = label.getWidth();
            out[1] = label.getHeight();
        }
        else {
            double maxWidth = 0.0;
            double totalHeight = 0.0;
            for (int i = this.lines.size() - 1; i >= 0; --i) {
                final TextLine line = (TextLine)this.lines.get(i);
                if (line.width > maxWidth) {
                    maxWidth = line.width;
                }
                totalHeight += line.ascent + line.descent;
            }
            out[0] = maxWidth;
            out[1] = totalHeight;
        }
    }

    /**
     * Offset from computeTextOffset added to the top-left of getBounds(); the offset ignores
     * rotation.
     */
    public Point2 getContentOrigin() {
        final double[] offset = this.computeTextOffset(new double[2]);
        final Bounds bounds = this.getBounds();
        return new Point2(bounds.x + offset[0], bounds.y + offset[1]);
    }

    /**
     * Returns in out the text's offset from the frame's top-left, starting at the padding and
     * shifted around the icon. Example: iconAlign 2, an icon 32 wide, text 20 wide and left
     * padding 2 give offX = 2 + 0.5 * 12 = 8. out is also used as scratch for measureContent, so
     * any earlier contents are lost.
     */
    double[] computeTextOffset(final double[] out) {
        final Insets insets = (this.padding == null) ? TextBlock.DEFAULT_PADDING : this.padding;
        double offX = insets.left;
        double offY = insets.top;
        if (this.icon != null) {
            this.measureContent(out);
            final double textW = out[0];
            final double textH = out[1];
            final double iconW = this.icon.getIconWidth();
            final double iconH = this.icon.getIconHeight();
            if (this.iconAlign == 2 && iconW > textW) {
                offX += 0.5 * (iconW - textW);
            }
            else if (this.iconAlign == 16) {
                offX += iconW + this.iconGap;
            }
            else if (this.iconAlign == 64) {
                // Code 64 right-aligns the text in a column as wide as the wider of icon and text.
                offX += Math.max(textW, iconW) - textW;
            }
            if (this.iconVAlign == 2 && iconH > textH) {
                offY += 0.5 * (iconH - textH);
            }
            else if (this.iconVAlign == 4) {
                switch (this.iconAlign) {
                    case 2:
                    case 32:
                    case 64: {
                        offY += iconH + this.iconGap;
                        break;
                    }
                    default: {
                        if (iconH > textH) {
                            offY += iconH - textH;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        out[0] = offX;
        out[1] = offY;
        return out;
    }

    public Point2 getIconOrigin() {
        if (this.icon == null) {
            final Bounds bounds = this.getBounds();
            return new Point2(bounds.x, bounds.y);
        }
        final double[] offset = this.computeIconOffset(new double[2]);
        final Bounds bounds = this.getBounds();
        return new Point2(bounds.x + offset[0], bounds.y + offset[1]);
    }

    /**
     * Mirrors computeTextOffset for the icon's top-left. It returns null when there is no icon, so
     * callers such as getIconOrigin check icon first.
     */
    double[] computeIconOffset(final double[] out) {
        if (this.icon == null) {
            return null;
        }
        final Insets insets = (this.padding == null) ? TextBlock.DEFAULT_PADDING : this.padding;
        double offX = insets.left;
        double offY = insets.top;
        this.measureContent(out);
        final double textW = out[0];
        final double textH = out[1];
        final double iconW = this.icon.getIconWidth();
        final double iconH = this.icon.getIconHeight();
        if (this.iconAlign == 2 && textW > iconW) {
            offX += 0.5 * (textW - iconW);
        }
        else if (this.iconAlign == 8) {
            offX += textW + this.iconGap;
        }
        else if (this.iconAlign == 64) {
            offX += Math.max(textW, iconW) - iconW;
        }
        if (this.iconVAlign == 2 && textH > iconH) {
            offY += 0.5 * (textH - iconH);
        }
        else if (this.iconVAlign == 1) {
            switch (this.iconAlign) {
                case 2:
                case 32:
                case 64: {
                    offY += textH + this.iconGap;
                    break;
                }
                default: {
                    if (textH > iconH) {
                        offY += textH - iconH;
                        break;
                    }
                    break;
                }
            }
        }
        out[0] = offX;
        out[1] = offY;
        return out;
    }

    /**
     * Touching counts as intersecting, because every comparison includes equality.
     */
    public boolean intersects(final double x, final double y, final double w, final double h) {
        final Bounds bounds = this.getBounds();
        return bounds.x + bounds.width >= x && bounds.x <= x + w && bounds.y + bounds.height >= y && bounds.y <= y + h;
    }

    /**
     * A target with negative width or height is taken as empty and replaced by these bounds;
     * otherwise it grows to cover both. Example: target (0, 0, 10, 10) and bounds (5, 5, 10, 10)
     * give (0, 0, 15, 15).
     */
    public void unionBounds(final Rectangle2D target) {
        final Bounds bounds = this.getBounds();
        if (target.getWidth() < 0.0 || target.getHeight() < 0.0) {
            target.setRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        else {
            target.setFrameFromDiagonal(Math.min(bounds.x, target.getX()), Math.min(bounds.y, target.getY()), Math.max(bounds.x + bounds.width, target.getX() + target.getWidth()), Math.max(bounds.y + bounds.height, target.getY() + target.getHeight()));
        }
    }

    public abstract void accept(final Object p0);

    /**
     * When the size is dirty, layout runs first so the lines and paint size are current. The given
     * width and height then replace the computed ones, and the size counts as clean either way.
     */
    public void setSize(final double w, final double h) {
        if (this.sizeDirty) {
            this.sizeDirty = false;
            this.relayout();
        }
        else {
            this.sizeDirty = false;
        }
        this.width = w;
        this.height = h;
    }

    /**
     * Lazily relays out when dirty, so the first size query after a text or font change pays for
     * measuring.
     */
    public double getWidth() {
        if (this.isSizeDirty()) {
            this.relayout();
        }
        return this.width;
    }

    public double getHeight() {
        if (this.isSizeDirty()) {
            this.relayout();
        }
        return this.height;
    }

    public String toString() {
        return this.text;
    }

    public Font getFont() {
        return this.font;
    }

    public void setFont(final Font value) {
        // Only a different font invalidates; an equal one leaves the cached layout in place.
        if (!value.equals(this.font)) {
            this.font = value;
            this.invalidate();
        }
    }

    public void setFontName(final String name) {
        this.setFont(new Font(name, this.font.getStyle(), this.font.getSize()));
    }

    public String getFontName() {
        return this.font.getName();
    }

    public int getFontSize() {
        return this.font.getSize();
    }

    public void setFontSize(final int size) {
        // The float overload of deriveFont changes the point size, while the int overload used by
        // setFontStyle changes the style.
        this.setFont(this.font.deriveFont((float)size));
    }

    public int getFontStyle() {
        return this.font.getStyle();
    }

    public void setFontStyle(final int style) {
        this.setFont(this.font.deriveFont(style));
    }

    /**
     * Copies through the setters, so this block is invalidated as it goes. The origin fields are
     * assigned directly, which leaves positionDirty as the anchor setters set it. setSize comes
     * last: reading the other block's size may relay it out, and this block is then relaid out and
     * given that explicit size.
     */
    public void copyFrom(final TextBlock other) {
        this.setText(other.getText());
        this.setAnchorH(other.getAnchorH());
        this.setVisible(other.getVisible());
        this.setAnchorV(other.getAnchorV());
        this.setBackgroundEnabled(other.hasBackground());
        this.setBackground(other.getBackground());
        this.setForeground(other.getForeground());
        this.setTextAlign(other.getTextAlign());
        this.setFont(other.getFont());
        this.originX = other.originX;
        this.originY = other.originY;
        this.setOutline(other.getOutline());
        this.setIcon(other.getIcon());
        this.setIconAlign(other.getIconAlign());
        this.setIconVAlign(other.getIconVAlign());
        this.setIconGap(other.getIconGap());
        this.setPadding(other.getPadding());
        this.setRotation(other.getRotation());
        this.setUnderline(other.getUnderline());
        this.setSize(other.getWidth(), other.getHeight());
    }

    /**
     * Writes format 8: a version byte, geometry as floats, then text, anchors, visibility,
     * alignment and styling, then the three icon bytes. readState's case 8 reads back in exactly
     * this order, so both must change together.
     */
    public void writeState(final ObjectOutputStream stream) throws IOException {
        stream.writeByte(8);
        stream.writeFloat((float)this.originX);
        stream.writeFloat((float)this.originY);
        stream.writeFloat((float)this.width);
        stream.writeFloat((float)this.height);
        stream.writeFloat(this.rotation);
        stream.writeObject(this.getText());
        stream.writeByte(this.getAnchorH());
        stream.writeByte(this.getAnchorV());
        stream.writeBoolean(this.visible);
        stream.writeByte(this.textAlign);
        stream.writeObject(this.font);
        // A background flag precedes the full colour object, keeping the field order shared with
        // older formats that stored only the flag.
        stream.writeBoolean(this.background != null);
        stream.writeObject(this.foreground);
        stream.writeObject(this.getIcon());
        stream.writeObject(this.background);
        stream.writeObject(this.outline);
        stream.writeObject(this.padding);
        stream.writeByte(this.iconVAlign);
        stream.writeByte(this.iconAlign);
        stream.writeByte(this.iconGap);
    }

    /**
     * Reads a version byte and then that version's fields; an unknown version throws
     * StyleException. Newer versions append fields to the same base order. Version 0 first reads
     * and discards a byte and an object, and stores the font before the geometry.
     */
    public void readState(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // older format versions carry fewer fields
        final byte version = stream.readByte();
        switch (version) {
            case 0: {
                stream.readByte();
                stream.readObject();
                this.font = this.readFont(stream);
                this.textAlign = stream.readByte();
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                break;
            }
            case 1: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                    break;
                }
                break;
            }
            case 2: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                break;
            }
            case 3: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.setIcon((Icon)stream.readObject());
                break;
            }
            case 4: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.icon = (Icon)stream.readObject();
                this.background = (Color)stream.readObject();
                this.outline = (Color)stream.readObject();
                break;
            }
            case 5: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.icon = (Icon)stream.readObject();
                this.background = (Color)stream.readObject();
                this.outline = (Color)stream.readObject();
                this.padding = (Insets)stream.readObject();
                break;
            }
            case 6: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                // Versions 6 and 7 stored the rotation as a short, read here in whole degrees;
                // version 8 stores a float.
                this.rotation = stream.readShort();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.icon = (Icon)stream.readObject();
                this.background = (Color)stream.readObject();
                this.outline = (Color)stream.readObject();
                this.padding = (Insets)stream.readObject();
                break;
            }
            case 7: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.rotation = stream.readShort();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.icon = (Icon)stream.readObject();
                this.background = (Color)stream.readObject();
                this.outline = (Color)stream.readObject();
                this.padding = (Insets)stream.readObject();
                this.iconVAlign = stream.readByte();
                this.iconAlign = stream.readByte();
                this.iconGap = stream.readByte();
                break;
            }
            case 8: {
                this.setOrigin(stream.readFloat(), stream.readFloat());
                this.width = stream.readFloat();
                this.height = stream.readFloat();
                this.rotation = stream.readFloat();
                this.setText((String)stream.readObject());
                this.setAnchorH(stream.readByte());
                this.setAnchorV(stream.readByte());
                this.visible = stream.readBoolean();
                this.textAlign = stream.readByte();
                this.font = this.readFont(stream);
                // The flag sets white first; the background object read two steps later then
                // replaces it with the stored colour, which may be null.
                if (stream.readBoolean()) {
                    this.setBackground(Color.white);
                }
                this.foreground = (Color)stream.readObject();
                this.icon = (Icon)stream.readObject();
                this.background = (Color)stream.readObject();
                this.outline = (Color)stream.readObject();
                this.padding = (Insets)stream.readObject();
                this.iconVAlign = stream.readByte();
                this.iconAlign = stream.readByte();
                this.iconGap = stream.readByte();
                break;
            }
            default: {
                throw new StyleException();
            }
        }
    }

    /**
     * Reads a serialized Font; on Mac it is rebuilt from its font name and style with the size
     * rounded, e.g. 12.5 becomes 13.
     */
    private Font readFont(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        Font value = (Font)stream.readObject();
        // on Mac the font is recreated with its size rounded to a whole number
        if (TextBlock.onMac) {
            value = new Font(value.getFontName(), value.getStyle(), Math.round(value.getSize2D()));
        }
        return value;
    }

    /**
     * Holds one measured line of plain text. The width comes from the font's string bounds, while
     * ascent and descent come from a TextLayout of the same string and context.
     */
    static class TextLine
    {
        double width;
        float ascent;
        float descent;
        String text;
        TextLayout layout;

        TextLine(final String value, final Font font, final FontRenderContext context) {
            this.text = value;
            final TextLayout created = new TextLayout(value, font, context);
            this.width = font.getStringBounds(this.text, context).getWidth();
            this.ascent = created.getAscent();
            this.descent = created.getDescent();
            // The TextLayout is kept only while retainLayouts is on, so a line built with it off
            // has no layout to draw with.
            if (TextBlock.retainLayouts) {
                this.layout = created;
            }
        }
    }
}
