/*
 * Represents a label with text, color and stroke style, sorted by an integer index and owned by a
 * LabelOwner that supplies defaults for unset text, color or stroke. There are two encodings. The
 * API form, read by readFrom(ProfilerDataInput), can carry an inline style prefix in the text. The
 * DataInput/DataOutput form has explicit presence flags for color and dashed. The CommMessage
 * write throws.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StyledLabel2 implements Comparable<StyledLabel2>, ResponseVisitor {

    static final Color PURPLE = new Color(0x800080);
    static final Color TEAL = new Color(0x008080);
    static final Color RED = new Color(0xff0000);
    static final Color RED_ALT = new Color(0xff0000);
    static final Color BLUE = new Color(64, 64, 255);
    static final Color BLUE_ALT = new Color(51, 102, 255);
    static final Color ORANGE = new Color(255, 102, 0);
    static final Color MAROON = new Color(128, 0, 0);
    static final Color INDIGO = new Color(64, 0, 128);
    static final Color GRAY_DARK = new Color(90, 90, 90);
    static final Color LIME = new Color(153, 204, 0);
    static final Color GREEN = new Color(0, 128, 0);
    static final Color ROSE = new Color(160, 70, 100);

    public static final BasicStroke DASHED_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2.0f, 2.0f}, 0);
    public static final BasicStroke SOLID_STROKE = new BasicStroke(2);

    /**
     * Matches "{#color,stroke,}rest": group 1 is the color word, group 2 the stroke word and group
     * 3 the remaining text. For example, "{#none,dashed,}Peak" gives no color, a dashed stroke and
     * the text "Peak".
     */
    private static final Pattern STYLE_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

    private LabelOwner owner;
    private int sortIndex;
    private String text;
    private Color color;
    /**
     * Boxed so that null means "use the owner's default stroke", which is distinct from an
     * explicit false.
     */
    private Boolean dashed;

    public StyledLabel2(LabelOwner owner, int sortIndex, String text) {
        this.owner = owner;
        this.sortIndex = sortIndex;
        this.text = text;
    }

    public StyledLabel2(LabelOwner owner, int sortIndex) {
        this(owner, sortIndex, null);
    }
    
    public StyledLabel2() {
    }

    public LabelOwner getOwner() {
        return owner;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        // Null text falls back to the owner's default text. Labels made with the no-arg
        // constructor have no owner until one of the read methods sets it.
        if (text != null)
            return text;
        else
            return owner.getDefaultText();
    }

    public Color getColor() {
        return color != null ? color : owner.getDefaultColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasColor() {
        return color != null;
    }

    public BasicStroke getStroke() {
        // Only an explicit true selects the dashed stroke. Null and false both use the owner's
        // default.
        return dashed != null && dashed ? StyledLabel2.DASHED_STROKE : owner.getDefaultStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    public boolean isDashed() {
        // Compares by reference against the shared dashed constant, so an owner default that is
        // that same instance also counts as dashed.
        return getStroke() == StyledLabel2.DASHED_STROKE;
    }

    @Override
    public String toString() {
        return getText();
    }

    @Override
    public int compareTo(StyledLabel2 other) {
        return sortIndex - other.sortIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof StyledLabel2))
            return false;

        StyledLabel2 other = (StyledLabel2) o;
        // Owners are compared by identity, and color and dashed are ignored, so two labels that
        // differ only in style are equal.
        return owner == other.owner &&
               sortIndex == other.sortIndex &&
               (text == null ? other.text == null : text.equals(other.text));
    }

    @Override
    public int hashCode() {
        // Uses only owner and sortIndex, a subset of the equals fields, which keeps it consistent
        // with equals.
        return owner.hashCode() ^ sortIndex;
    }

    /*
     * reads a label in the API format, the text may start with a style prefix
     */
    @Override
    public void readFrom(ProfilerDataInput in) throws IOException {
        this.owner = LabelOwner.API;
        // The long is divided by 10000 with truncation, so 35000 gives index 3.
        this.sortIndex = (int) (in.readLong() / 10000);
        text = in.readUTF();
        parseStyle();
    }

    /**
     * When the text has no prefix, nothing changes. A stroke word other than "dashed" sets dashed
     * to false rather than null. A color of "none" leaves color unset; any other value is parsed
     * as hex RGB, and a bad value prints a stack trace and leaves color unset while the prefix is
     * still stripped from the text.
     */
    private void parseStyle() {
        Matcher matcher = STYLE_PATTERN.matcher(text);
        if (matcher.matches()) {
            String hexColor = matcher.group(1);
            dashed = matcher.group(2).equals("dashed");
            text = matcher.group(3);
            if (!hexColor.equals("none")) {
                try {
                    color = new Color(Integer.parseInt(hexColor, 16));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void writeTo(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataInput in, int serverVersion) throws IOException {
        owner = LabelOwner.fromId(in.readInt());
        sortIndex = in.readInt();
        text = in.readUTF();
        // An empty string on the wire stands for null text, matching writeTo, which writes "" for
        // null.
        if (text.length() == 0)
            text = null;
        // Color and dashed entries are present only from server version 18 on. For older versions
        // both stay null, so the owner's defaults apply.
        if (serverVersion >= 18) {
            if (in.readBoolean())
                color = new Color(in.readInt() & 0xffffff);
            if (in.readBoolean())
                dashed = in.readBoolean();
        }
    }

    /**
     * Writes owner id, sort index and text (empty for null). Then, for color and for dashed, it
     * writes a presence boolean followed by the value when present, which is the layout
     * readFrom(DataInput, int) expects when serverVersion is at least 18.
     */
    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(owner.getId());
        out.writeInt(sortIndex);
        out.writeUTF(text != null ? text : "");
        out.writeBoolean(color != null);
        if (color != null)
            out.writeInt(color.getRGB() & 0xffffff);
        out.writeBoolean(dashed != null);
        if (dashed != null)
            out.writeBoolean(dashed);
    }
}
