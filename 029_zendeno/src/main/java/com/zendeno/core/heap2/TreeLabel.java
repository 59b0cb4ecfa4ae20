/*
 * Holds a label with a source, an ordering number, optional text, an optional color and an
 * optional dashed flag, and falls back to the source's defaults for any unset text, color or
 * stroke. Labels arrive either from the agent stream through read, which fixes the source, derives
 * the order from a long and parses a style prefix out of the text, or through the readFields and
 * writeFields pair, which round-trip every field. Writing to the agent stream is not supported.
 * Equality uses source, order and text, and sorting uses order alone.
 */
package com.zendeno.core.heap2;

import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TreeLabel implements ProfileSerializable, Comparable {

    static final Color colorPurple = new Color(0x800080);
    static final Color colorTeal = new Color(0x008080);
    static final Color colorLightRed = new LightOrDarkColor(new Color(0xff0000), new Color(0xa00000));
    static final Color colorLightRedAlias = colorLightRed;
    static final Color colorIndigo = new Color(0x4040ff);
    static final Color colorBlue = new Color(0x3366ff);
    static final Color colorOrange = new Color(0xff6600);
    static final Color colorMaroon = new Color(0x800000);
    static final Color colorDarkPurple = new Color(0x400080);
    static final Color colorDarkPurpleAlt = new Color(64, 0, 128);
    static final Color colorGrey = new Color(90, 90, 90);
    static final Color colorLime = new Color(0x99cc00);
    static final Color colorGreen = new Color(0x008000);
    static final Color colorMagenta = new Color(211, 31, 181);
    static final Color colorRose = new Color(160, 70, 100);
    static final Color colorTranslucentBlue = new Color(70, 123, 160, 171);

    /**
     * Width 2 with dashes and gaps of 2 units each and a miter limit of 10.
     */
    public static final BasicStroke DASHED_STROKE =
            new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{2.0f, 2.0f}, 0.0f);
    public static final BasicStroke SOLID_STROKE = new BasicStroke(2);

    /**
     * Matches text shaped like "{#color,style,}rest"; the lazy groups stop at the first comma, so
     * "{#ff0000,dashed,}Peak" yields "ff0000", "dashed" and "Peak".
     */
    private static final Pattern LABEL_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

    private LabelSource source;
    private int order;
    private String text;
    private Color color;
    private Boolean dashed;

    public TreeLabel(LabelSource source, int order, String text) {
        this.source = source;
        this.order = order;
        this.text = text;
    }

    public TreeLabel(LabelSource source, int order) {
        this(source, order, null);
    }

    public TreeLabel() {
    }

    public LabelSource getSource() {
        return source;
    }

    public int getOrder() {
        return order;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The no-arg constructor leaves source null, so the fallbacks here need source to be set first
     * by a read.
     */
    public String getDisplayText() {
        if (text != null) {
            return text;
        }
        return source.getDefaultText();
    }

    public Color getDisplayColor() {
        return color != null ? color : source.getDefaultColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasColor() {
        return color != null;
    }

    /**
     * Dashed only when the flag is explicitly true; false and null both fall back to the source's
     * stroke.
     */
    public BasicStroke getStroke() {
        return dashed != null && dashed ? DASHED_STROKE : source.getDefaultStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    /**
     * Compares by identity, so a source whose default stroke is DASHED_STROKE also counts as
     * dashed.
     */
    public boolean isDashed() {
        return getStroke() == DASHED_STROKE;
    }

    @Override
    public String toString() {
        return getDisplayText();
    }

    public int compareByOrder(TreeLabel tl2) {
        return order - tl2.order;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TreeLabel) {
            TreeLabel other = (TreeLabel) obj;
            return source == other.source && order == other.order && Objects.equals(text, other.text);
        }
        return false;
    }

    /**
     * Uses only source and order, which equal labels always share, so it stays consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        return source.hashCode() ^ order;
    }

    /**
     * The order is the long divided by 10000 and truncated, so 25000 becomes 2.
     */
    @Override
    public void read(DataReader dataReader, int version) throws IOException {
        source = LabelSource.API;
        order = (int) (dataReader.readLong() / 10000);
        text = dataReader.readUTF();
        parseStyleFromText();
    }

    /**
     * Acts only when the whole text matches; any style other than "dashed" sets the flag to false
     * rather than leaving it null, "none" leaves the color unset, and a hex value that fails to
     * parse is printed and skipped while the text is still cut to the remainder.
     */
    private void parseStyleFromText() {
        Matcher matcher = LABEL_PATTERN.matcher(text);
        if (matcher.matches()) {
            String colorString = matcher.group(1);
            dashed = matcher.group(2).equals("dashed");
            text = matcher.group(3);
            if (!colorString.equals("none")) {
                try {
                    color = new Color(Integer.parseInt(colorString, 16));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void write(AgentDataOutput agentDataOutput, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * An empty string becomes null, mirroring writeFields, so the source's default text is used;
     * each optional value is preceded by a presence flag.
     */
    public void readFields(DataInput in) throws IOException {
        source = LabelSource.fromCode(in.readInt());
        order = in.readInt();
        text = in.readUTF();
        if (text.isEmpty()) {
            text = null;
        }
        if (in.readBoolean()) {
            color = new Color(in.readInt() & 0xffffff);
        }
        if (in.readBoolean()) {
            dashed = in.readBoolean();
        }
    }

    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(source.getCode());
        out.writeInt(order);
        out.writeUTF(text == null ? "" : text);
        out.writeBoolean(color != null);
        if (color != null) {
            // The alpha bits are masked off, so colors are read back fully opaque.
            out.writeInt(color.getRGB() & 0xffffff);
        }
        out.writeBoolean(dashed != null);
        if (dashed != null) {
            out.writeBoolean(dashed);
        }
    }

    @Override
    public int compareTo(Object obj) {
        return compareByOrder((TreeLabel) obj);
    }
}
