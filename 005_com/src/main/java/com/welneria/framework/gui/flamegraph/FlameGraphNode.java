package com.welneria.framework.gui.flamegraph;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Base class for a node in a flame graph.
 */
public abstract class FlameGraphNode
{
    /** Tolerance for comparing node bounds. */
    private static final float EPSILON = 1.0e-7f;

    /** The start. */
    private float start, length;
    private Color color;

    public FlameGraphNode(float start, float length, Color color)
    {
        super();
        this.start = start;
        this.length = length;
        this.color = color;
    }

    public String getText()
    {
        return getName();
    }

    public abstract String getName();

    public NodeText toStyledText()
    {
        return new NodeText(getName());
    }

    /**
     * Gets the start.
     *
     * @return the start
     */
    public float getStart()
    {
        return start;
    }

    /**
     * Sets the start.
     *
     * @param start the new start
     */
    public void setStart(float start)
    {
        this.start = start;
    }

    /**
     * Gets the length.
     *
     * @return the length
     */
    public float getLength()
    {
        return length;
    }

    /**
     * Gets the color.
     *
     * @param patterns the patterns
     * @return the color of the first matching rule, or the node's own color
     */
    public Color getColor(List<ColorizationRule> patterns)
    {
        ColorizationRule colorization = findColorization(patterns);
        return colorization != null ? colorization.getColor() : color;
    }

    /**
     * Find colorization.
     *
     * @param patterns the patterns
     * @return the colorization rule
     */
    public ColorizationRule findColorization(List<ColorizationRule> patterns)
    {
        // The first matching rule wins, so list order is priority. An empty list gives null.
        for (ColorizationRule pattern : patterns)
        {
            if (pattern.normalizePath(getName()))
                return pattern;
        }
        return null;
    }

    /**
     * Returns true if this node lies within the passed in node.
     *
     * @param item the item
     * @return true, if successful
     */
    public boolean contains(FlameGraphNode item)
    {
        // Containment tolerates float rounding at the edges. Example: start 0.3, length 0.2 lies
        // within start 0.3, length 0.5, since 0.3 + EPSILON >= 0.3 and 0.5 - 2 * EPSILON <= 0.8.
        return ((start + EPSILON) >= item.start) && ((start + length - (EPSILON * 2)) <= (item.start + item.length));
    }

    /**
     * Relative start.
     *
     * @param parent the parent
     * @return the float
     */
    public float relativeStart(FlameGraphNode parent)
    {
        // Position as a fraction of the parent's extent; a null parent gives the absolute value.
        // Example: parent start 0.2, length 0.4 and child start 0.3, length 0.1 give 0.25 here and
        // 0.25 from relativeLength.
        return parent == null ? start : (start - parent.start) / parent.length;
    }

    /**
     * Relative length.
     *
     * @param parent the parent
     * @return the float
     */
    public float relativeLength(FlameGraphNode parent)
    {
        return parent == null ? length : length / parent.length;
    }

    /**
     * On loaded.
     *
     */
    public void onLoaded()
    {
        // sub classes can optimize ...
    }

    /**
     * Writes start, length, RGB color and name. A flag follows telling whether getText differs
     * from the name, and that text is written only if it does. writeUTF fails for strings over
     * 65535 encoded bytes.
     */
    public void write(ObjectOutputStream out) throws IOException
    {
        out.writeFloat(start);
        out.writeFloat(length);
        out.writeInt(color.getRGB());
        String name = getName();
        out.writeUTF(name);
        String text = getText();
        boolean styled = !Objects.equals(name, text);
        out.writeBoolean(styled);
        if (styled)
            out.writeUTF(text);
    }

    public static class NodeText
    {
        private static final SimpleAttributeSet BOLD = new SimpleAttributeSet();
        static
        {
            StyleConstants.setBold(BOLD, true);
        }
        private final String text;
        private final List<StyleRange2> styles;

        public static void appendStyled(String text, List<StyleRange2> styles, StringBuilder out)
        {
            // The range starts at the builder's length before appending. With "ab" already in out,
            // appending "cd" records start 2, length 2.
            styles.add(new StyleRange2(out.length(), text.length(), BOLD));
            out.append(text);
        }

        public NodeText(String text)
        {
            this(text, Collections.emptyList());
        }

        public NodeText(String text, List<StyleRange2> styles)
        {
            this.text = text;
            this.styles = styles;
        }

        public String getText()
        {
            return text;
        }

        public List<StyleRange2> getStyles()
        {
            return styles;
        }
    }

    public static class StyleRange2
    {
        private final int start, length;
        private final AttributeSet attributes;

        public StyleRange2(int start, int length, AttributeSet attributes)
        {
            this.start = start;
            this.length = length;
            this.attributes = attributes;
        }

        public int getStart()
        {
            return start;
        }

        public int getLength()
        {
            return length;
        }

        public AttributeSet getAttributes()
        {
            return attributes;
        }
    }

}
