/*
 * Represents a labelled marker at a millisecond position on a timeline. Its kind supplies the
 * default text, color and stroke, and each can be overridden. Markers come either from an agent
 * event, where the style is encoded in a text prefix, or from a DataInput written by writeTo,
 * where each optional field follows a presence flag. Markers sort by position, and equality uses
 * kind, position and text.
 */
package com.zendeno.core.model;

import com.install4j.runtime.beans.LightOrDarkColor;
import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimelineMarker
implements ObjectReadable,
Comparable {
    static final Color PURPLE = new Color(128, 0, 128);
    static final Color TEAL = new Color(0, 128, 128);
    /**
     * Unlike the other plain colors, this one has separate light and dark variants.
     */
    static final Color RED = new LightOrDarkColor(new Color(255, 0, 0), new Color(160, 0, 0));
    static final Color RED_ALIAS = RED;
    static final Color BLUE = new Color(64, 64, 255);
    static final Color LIGHT_BLUE = new Color(51, 102, 255);
    static final Color ORANGE = new Color(255, 102, 0);
    static final Color MAROON = new Color(128, 0, 0);
    static final Color DARK_PURPLE = new Color(64, 0, 128);
    static final Color GRAY = new Color(90, 90, 90);
    static final Color YELLOW_GREEN = new Color(153, 204, 0);
    static final Color GREEN = new Color(0, 128, 0);
    static final Color PLUM = new Color(160, 70, 100);
    /**
     * Two units wide, with butt caps, mitred joins and alternating two-unit dashes and gaps.
     */
    public static final BasicStroke DASHED_STROKE = new BasicStroke(2.0f, 0, 0, 10.0f, new float[]{2.0f, 2.0f}, 0.0f);
    public static final BasicStroke SOLID_STROKE = new BasicStroke(2.0f);
    // text prefix of the form "{#color,style,}" followed by the actual text
    private static final Pattern STYLE_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");
    private BookmarkType kind;
    private int position;
    private String text;
    private Color color;
    /**
     * Boxed so that null means no override and the kind's stroke applies.
     */
    private Boolean dashed;

    public TimelineMarker(BookmarkType kind, int position, String text) {
        this.kind = kind;
        this.position = position;
        this.text = text;
    }

    public TimelineMarker(BookmarkType kind, int position) {
        this(kind, position, null);
    }

    public TimelineMarker() {
    }

    public BookmarkType getKind() {
        return this.kind;
    }

    public int getPosition() {
        return this.position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        if (this.text != null) {
            return this.text;
        }
        return this.kind.getLabel();
    }

    public Color getColor() {
        return this.color != null ? this.color : this.kind.getColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasCustomColor() {
        return this.color != null;
    }

    /**
     * Only an explicit true forces the dashed stroke; false and null both fall back to the kind's
     * stroke.
     */
    public BasicStroke getStroke() {
        return this.dashed != null && this.dashed.booleanValue() ? DASHED_STROKE : this.kind.getStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    /**
     * Compares by identity, so it is also true when the kind itself returns DASHED_STROKE.
     */
    public boolean isDashed() {
        return this.getStroke() == DASHED_STROKE;
    }

    @Override
    public String toString() {
        return this.getText();
    }

    /**
     * Orders markers by ascending position.
     */
    public int compareWith(TimelineMarker that) {
        return this.position - that.position;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TimelineMarker)) {
            return false;
        }
        TimelineMarker that = (TimelineMarker)other;
        return this.kind == that.kind && this.position == that.position && Objects.equals(this.text, that.text);
    }

    /**
     * Text is left out of the hash; equal markers still share kind and position, so their hashes
     * match.
     */
    @Override
    public int hashCode() {
        return this.kind.hashCode() ^ this.position;
    }

    /**
     * Agent markers are always of kind API. The long tick time is divided by 10000 to give the int
     * millisecond position.
     */
    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        this.kind = BookmarkType.API;
        this.position = (int)(input.readLong() / 10000L);
        this.text = input.readUTF();
        this.parseStyle();
    }

    /**
     * For example, "{#ff0000,dashed,}Start" sets color 0xFF0000, dashed true and text "Start". A
     * color of "none" keeps the kind's color, and a color that fails to parse prints a stack trace
     * and leaves color null. Text without the prefix is kept as it is.
     */
    private void parseStyle() {
        Matcher matcher = STYLE_PATTERN.matcher(this.text);
        if (matcher.matches()) {
            String styleString = matcher.group(1);
            this.dashed = matcher.group(2).equals("dashed");
            this.text = matcher.group(3);
            if (!styleString.equals("none")) {
                try {
                    this.color = new Color(Integer.parseInt(styleString, 16));
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void writeTo(DataCursor output, int linkCount) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Mirrors writeTo. An empty string is turned back into null so getText falls back to the
     * kind's label. The color keeps only its low 24 bits, so alpha is dropped.
     */
    public void readFrom(DataInput input) throws IOException {
        this.kind = BookmarkType.fromId(input.readInt());
        this.position = input.readInt();
        this.text = input.readUTF();
        if (this.text.isEmpty()) {
            this.text = null;
        }
        if (input.readBoolean()) {
            this.color = new Color(input.readInt() & 0xFFFFFF);
        }
        if (input.readBoolean()) {
            boolean dashedValue = input.readBoolean();
            this.dashed = dashedValue;
        }
    }

    /**
     * The field order and presence flags must match readFrom. Null text is written as an empty
     * string.
     */
    public void writeTo(DataOutput output) throws IOException {
        output.writeInt(this.kind.getId());
        output.writeInt(this.position);
        output.writeUTF(this.text == null ? "" : this.text);
        output.writeBoolean(this.color != null);
        if (this.color != null) {
            output.writeInt(this.color.getRGB() & 0xFFFFFF);
        }
        output.writeBoolean(this.dashed != null);
        if (this.dashed != null) {
            output.writeBoolean(this.dashed);
        }
    }

    @Override
    public int compareTo(Object o) {
        return this.compareWith((TimelineMarker)o);
    }
}
