/*
 * Label with a bookmark kind, a rank and optional text, color and dash setting; each unset option
 * falls back to the kind's own label, color or stroke. It is loaded either from a stream via
 * readFrom, where the style is parsed out of a text prefix, or through the versioned
 * readFields/writeFields pair. Labels sort by rank alone.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A styled label for a bookmark.
 */
public class StyledLabel implements Comparable, Streamable {
    static final Color
            PURPLE = new Color(128, 0, 128),
            TEAL = new Color(0, 128, 128),
            RED = new Color(255, 0, 0),
            SCARLET = new Color(255, 0, 0),
            LIGHT_BLUE = new Color(64, 64, 255),
            BLUE = new Color(51, 102, 255),
            ORANGE = new Color(255, 102, 0),
            DARK_RED = new Color(128, 0, 0),
            DARK_PURPLE = new Color(64, 0, 128),
            GRAY = new Color(90, 90, 90),
            LIME = new Color(153, 204, 0),
            GREEN = new Color(0, 128, 0);

    /**
     * Both strokes are 2 wide; the dashed one uses butt caps, miter joins with limit 10, and
     * dashes of 2 on and 2 off.
     */
    public static final BasicStroke DASHED_STROKE = new BasicStroke(2, 0, 0, 10,
            new float[]{2, 2}, 0),
            SOLID_STROKE = new BasicStroke(2);

    private BookmarkType kind;
    private int rank;
    private String text;
    private Color color;
    /**
     * Null means the kind's stroke decides; false also defers to the kind, and only true forces
     * the dashed stroke.
     */
    private Boolean dashed;

    public StyledLabel(BookmarkType kind, int rank, String text) {
        this.kind = kind;
        this.rank = rank;
        this.text = text;
    }


    public StyledLabel(BookmarkType kind, int rank) {
        this(kind, rank, null);
    }

    public StyledLabel() {
        // for streamable
    }

    /**
     * Return the kind of entity this bookmark label refers to
     */
    public BookmarkType getKind() {
        return kind;
    }

    public int getRank() {
        return rank;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        if (text != null)
            return text;
        else return kind.getLabel();
    }

    public Color getColor() {
        return color != null ? color : kind.getColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasColor() {
        return color != null;
    }

    public BasicStroke getStroke() {
        return dashed != null && dashed.booleanValue() ? DASHED_STROKE : kind.getStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    /**
     * Identity check, so this is also true when the kind's own stroke is DASHED_STROKE.
     */
    public boolean isDashed() {
        return getStroke() == DASHED_STROKE;
    }

    public String toString() {
        return getText();
    }

    /**
     * Orders by rank only, so two labels with equal rank compare as 0 even when equals is false.
     */
    public int compareByRank(StyledLabel other) {
        return rank - other.rank;
    }

    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof StyledLabel))
            return false;
        StyledLabel l = (StyledLabel) obj;
        return kind == l.kind && rank == l.rank && (text == null ? l.text == null : text.equals(l.text));
    }

    /**
     * Leaves text out, which stays consistent with equals because equal labels share kind and
     * rank.
     */
    public int hashCode() {
        return kind.hashCode() ^ rank;
    }

    public void readFrom(DataReader in) throws IOException {
        kind = BookmarkType.API;
        // The stream value is divided by 10000 and truncated, e.g. 25000 becomes rank 2.
        rank = (int) (in.readLong() / 10000);
        text = in.readUTF();
        parseStyle();
    }

    /**
     * For text such as "{#ff0000,dashed,}Start", the prefix sets color to 0xff0000, dashed to true
     * and text to "Start". A color of "none" leaves color unset, any style other than "dashed"
     * sets dashed to false, and text that does not match is kept as is. A bad hex value is printed
     * and color stays null.
     */
    private void parseStyle() {
        Matcher matcher = LABEL_PATTERN.matcher(text);
        if (matcher.matches()) {
            String colorString = matcher.group(1);
            dashed = matcher.group(2).equals("dashed");
            text = matcher.group(3);
            if (!colorString.equals("none"))
                try {
                    color = new Color(Integer.parseInt(colorString, 16));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
        }
    }

    private static final Pattern
            LABEL_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFields(DataInput in, int version) throws IOException {
        kind = BookmarkType.fromId(in.readInt());
        rank = in.readInt();
        text = in.readUTF();
        // An empty string is how writeFields stores a null text, so it is turned back into null
        // and getText falls back to the kind label.
        if (text.length() == 0)
            text = null;
        // Streams older than version 18 carry no color or dash data, which leaves both null; each
        // optional value is preceded by a presence flag.
        if (version >= 18) {
            if (in.readBoolean()) {
                color = new Color(in.readInt() & 0xffffff);
            }
            if (in.readBoolean()) {
                dashed = in.readBoolean();
            }
        }
    }

    /**
     * Always writes the newer layout with presence flags; the color keeps only its 24 RGB bits,
     * e.g. ORANGE becomes 0xff6600.
     */
    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(kind.getId());
        out.writeInt(rank);
        out.writeUTF(text != null ? text : "");
        out.writeBoolean(color != null);
        if (color != null)
            out.writeInt(color.getRGB() & 0xffffff);
        out.writeBoolean(dashed != null);
        if (dashed != null)
            out.writeBoolean(dashed.booleanValue());
    }

    public int compareTo(Object o) {
        return compareByRank((StyledLabel) o);
    }
}
