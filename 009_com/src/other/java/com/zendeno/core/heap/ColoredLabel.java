/*
 * A chart marker that carries a `BookmarkType` kind, an index and optional overrides for text,
 * colour and dashing. Each getter falls back to the kind's own label, colour or stroke when no
 * override is set. `readFields` reads snapshot input: it fixes the kind to API, turns a long into
 * the index by dividing by 10000, and then strips a style prefix from the text. `readFrom` and
 * `writeTo` form a symmetric binary format, with presence flags for colour and dashing. Ordering
 * uses only the index, while equality also compares kind and text.
 */
package com.zendeno.core.heap;

import com.install4j.runtime.beans.LightOrDarkColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColoredLabel implements com.zendeno.agent.io.SnapshotSerializable, Comparable {
    static final Color PURPLE = new Color(128, 0, 128);
    static final Color TEAL = new Color(0, 128, 128);
    static final Color ERROR_RED = new LightOrDarkColor(new Color(255, 0, 0), new Color(160, 0, 0));
    static final Color ERROR;
    static final Color BLUE;
    static final Color BRIGHT_BLUE;
    static final Color ORANGE;
    static final Color MAROON;
    static final Color INDIGO;
    static final Color DARK_INDIGO;
    static final Color DARK_GRAY;
    static final Color LIME;
    static final Color GREEN;
    static final Color MAGENTA;
    static final Color ROSE;
    static final Color SLATE;
    public static final BasicStroke DASHED_STROKE;
    public static final BasicStroke SOLID_STROKE;
    private static final Pattern PATTERN;
    private BookmarkType kind;
    private int index;
    /**
     * Null means `getText` shows the kind's label. `readFrom` also turns an empty stored string
     * into null.
     */
    private String text;
    /**
     * Null means `getColor` uses the kind's colour.
     */
    private Color color;
    /**
     * Has three states. Null and false both leave `getStroke` on the kind's stroke, and only true
     * forces `DASHED_STROKE`. `writeTo` still stores false as an explicit value, distinct from
     * null.
     */
    private Boolean dashed;

    public ColoredLabel(BookmarkType kind, int index, String text) {
        this.kind = kind;
        this.index = index;
        this.text = text;
    }

    public ColoredLabel(BookmarkType kind, int index) {
        this(kind, index, (String)null);
    }

    public ColoredLabel() {
    }

    public BookmarkType getKind() {
        return this.kind;
    }

    public int getIndex() {
        return this.index;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        // When text is null, `kind` must be set, or this throws `NullPointerException`. This
        // matters for instances built with the no-argument constructor.
        return this.text != null ? this.text : this.kind.getLabel();
    }

    public Color getColor() {
        return this.color != null ? this.color : this.kind.getColor();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean hasColor() {
        return this.color != null;
    }

    public BasicStroke getStroke() {
        return this.dashed != null && this.dashed ? DASHED_STROKE : this.kind.getStroke();
    }

    public void setDashed(Boolean dashed) {
        this.dashed = dashed;
    }

    public boolean isDashed() {
        // Compares by identity. The result is true when the override is true, or when the kind
        // itself returns this same `DASHED_STROKE` instance.
        return this.getStroke() == DASHED_STROKE;
    }

    public String toString() {
        return this.getText();
    }

    public int compareIndex(ColoredLabel that) {
        // Plain subtraction: an index of 3 against 7 gives -4, so lower indexes sort first.
        return this.index - that.index;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ColoredLabel)) {
            return false;
        } else {
            ColoredLabel that = (ColoredLabel)o;
            return this.kind == that.kind && this.index == that.index && Objects.equals(this.text, that.text);
        }
    }

    public int hashCode() {
        // Uses only kind and index. Labels that differ only in text therefore share a hash, which
        // is consistent with `equals`.
        return this.kind.hashCode() ^ this.index;
    }

    @Override
    public void readFields(com.zendeno.agent.io.SnapshotInput in, int version) throws IOException {
        this.kind = BookmarkType.API;
        // Integer division truncates, so 1234567 becomes index 123.
        this.index = (int)(in.readLong() / 10000L);
        this.text = in.readUTF();
        // Must run after `text` is assigned, because the prefix is parsed out of it.
        this.parseText();
    }

    // Extracts an optional "{#color,style,}" prefix from the text
    private void parseText() {
        Matcher matcher = PATTERN.matcher(this.text);
        // `matches()` needs the whole text to fit the pattern. Text without the prefix is left as
        // is, and `color` and `dashed` keep their previous values.
        if (matcher.matches()) {
            String color = matcher.group(1);
            String dashed = matcher.group(2);
            // Any style other than exactly "dashed" stores false, which `getStroke` treats like
            // null.
            this.dashed = dashed.equals("dashed");
            this.text = matcher.group(3);
            if (!color.equals("none")) {
                try {
                    // The colour is parsed as hexadecimal, so "ff0000" gives 0xFF0000. `new
                    // Color(int)` uses only the low 24 bits and is opaque, so this is pure red.
                    int rgba = Integer.parseInt(color, 16);
                    this.color = new Color(rgba);
                } catch (NumberFormatException e) {
                    // A malformed hex string leaves `color` null. The prefix has already been
                    // stripped from the text by this point.
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void writeFields(com.zendeno.agent.io.SnapshotOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataInput in) throws IOException {
        // Reads in the same order `writeTo` writes: kind id, index, text, colour flag and value,
        // then dashed flag and value.
        this.kind = BookmarkType.fromId(in.readInt());
        this.index = in.readInt();
        this.text = in.readUTF();
        // An empty string is how `writeTo` encodes null text. A label explicitly given empty text
        // therefore reads back as null and shows the kind's label.
        if (this.text.isEmpty()) {
            this.text = null;
        }

        if (in.readBoolean()) {
            // The mask 16777215 (0xFFFFFF) keeps only the red, green and blue bits, so the rebuilt
            // colour is opaque.
            this.color = new Color(in.readInt() & 16777215);
        }

        if (in.readBoolean()) {
            this.dashed = in.readBoolean();
        }

    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(this.kind.getId());
        out.writeInt(this.index);
        out.writeUTF(this.text == null ? "" : this.text);
        out.writeBoolean(this.color != null);
        if (this.color != null) {
            // Alpha is not stored, so a translucent override reads back opaque.
            out.writeInt(this.color.getRGB() & 16777215);
        }

        out.writeBoolean(this.dashed != null);
        if (this.dashed != null) {
            out.writeBoolean(this.dashed);
        }

    }

    public int compareTo(Object o) {
        // The cast throws `ClassCastException` for any argument that is not a `ColoredLabel`.
        return this.compareIndex((ColoredLabel)o);
    }

    static {
        ERROR = ERROR_RED;
        BLUE = new Color(64, 64, 255);
        BRIGHT_BLUE = new Color(51, 102, 255);
        ORANGE = new Color(255, 102, 0);
        MAROON = new Color(128, 0, 0);
        INDIGO = new Color(64, 0, 128);
        DARK_INDIGO = new Color(64, 0, 128);
        DARK_GRAY = new Color(90, 90, 90);
        LIME = new Color(153, 204, 0);
        GREEN = new Color(0, 128, 0);
        MAGENTA = new Color(211, 31, 181);
        ROSE = new Color(160, 70, 100);
        SLATE = new Color(70, 123, 160, 171);
        // Width 2, cap 0 and join 0 (`BasicStroke.CAP_BUTT` and `JOIN_MITER`), miter limit 10, and
        // a dash pattern of 2 on and 2 off.
        DASHED_STROKE = new BasicStroke(2.0F, 0, 0, 10.0F, new float[]{2.0F, 2.0F}, 0.0F);
        SOLID_STROKE = new BasicStroke(2.0F);
        // Groups 1 and 2 are lazy, so each stops at the first comma, and group 3 takes the rest.
        // For example, "{#ff0000,dashed,}Load" yields colour "ff0000", style "dashed" and text
        // "Load".
        PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");
    }
}
