package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chart series of a {@link BookmarkType}.
 * A type may have several series, distinguished by their order.
 *
 */
public class Series implements Comparable, CommandArgs {

	static final Color PURPLE = new Color(128, 0, 128);
	static final Color TEAL = new Color(0, 128, 128);
	static final Color RED = new Color(0xff, 0, 0);
	static final Color BRIGHT_RED = new Color(0xff, 0, 0);
	static final Color BLUE = new Color(64, 64, 0xff);
	static final Color COBALT = new Color(51, 102, 0xff);
	static final Color ORANGE = new Color(255, 102, 0);
	static final Color MAROON = new Color(128, 0, 0);
	static final Color INDIGO = new Color(64, 0, 128);
	static final Color GREY = new Color(90, 90, 90);
	static final Color LIME = new Color(153, 204, 0);
	static final Color GREEN = new Color(0, 128, 0);
	static final Color ROSE = new Color(160, 70, 100);

	public static final BasicStroke DASHED_STROKE = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2, 2}, 0);
	public static final BasicStroke SOLID_STROKE = new BasicStroke(2f);

	/**
	 * Matches labels of the form "{#color,style,}text"; group 1 is a hex color or "none", group 2
	 * is "dashed" or anything else, group 3 is the displayed label.
	 */
	private static final Pattern STYLE_PATTERN = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

	/**
	 * The series type.
	 */
	private BookmarkType kind;
	/**
	 * The order within the series type.
	 */
	private int order;
	/**
	 * The label of the series if explicitly defined.
	 */
	private String label;
	/**
	 * The color of the series if explicitly defined.
	 */
	private Color color;
	/**
	 * Whether this series has explicitly been configured as dashed.
	 */
	private Boolean dashed;

	public Series(BookmarkType kind, int order, String label) {
		this.kind = kind;
		this.order = order;
		this.label = label;
	}

	public Series(BookmarkType kind, int order) {
		this(kind, order, null);
	}

	public Series() {
	}

	public BookmarkType getKind() {
		return kind;
	}

	public int getOrder() {
		return order;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the label of the series.
	 *
	 * @return a {@link String}
	 */
	public String getLabel() {
		if (label != null) {
			return label;
		}
		return kind.getLabel();
	}

	/**
	 * Returns the color of the series.
	 *
	 * @return a {@link Color}
	 */
	public Color getColor() {
		return color != null ? color : kind.getColor();
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Determines whether the series has an explicity color setting.
	 *
	 * @return {@code true} if it has a color setting; {@code false}
	 *         otherwise.
	 */
	public boolean hasColor() {
		return color != null;
	}

	/**
	 * Returns the stroke of the series.
	 *
	 * @return a {@link BasicStroke}
	 */
	public BasicStroke getStroke() {
		// Only an explicit TRUE forces dashed; null or FALSE defers to the kind's stroke.
		if (dashed != null && dashed.booleanValue()) {
			return DASHED_STROKE;
		}
		return kind.getStroke();
	}

	public void setDashed(Boolean dashed) {
		this.dashed = dashed;
	}

	/**
	 * Compares by identity, so this is true only when DASHED_STROKE itself is returned, either
	 * here or by the kind.
	 */
	public boolean isDashed() {
		return getStroke() == DASHED_STROKE;
	}

	public String toString() {
		return getLabel();
	}

	public int compareOrder(Series series) {
		// Plain subtraction can overflow for orders far apart in sign.
		return order - series.order;
	}

	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Series)) {
			return false;
		}
		Series that = (Series)obj;
		// Kinds are compared by identity; color and dashed do not take part in equality.
		return this.kind == that.kind && this.order == that.order
			&& (this.label == null ? that.label == null : this.label.equals(that.label));
	}

	public int hashCode() {
		return kind.hashCode() ^ order;
	}

	public void read(CommandReader in) throws IOException {
		// Series read from a command stream are always of kind API.
		kind = BookmarkType.API;
		// The stream carries the order scaled by 10000, so 30000 becomes order 3; the cast
		// truncates values beyond int range.
		order = (int)(in.readLong() / 10000);
		label = in.readUTF();
		parseLabel();
	}

	/**
	 * Strips the style prefix from the label and applies it; labels without the prefix stay as
	 * they are, and color and dashed keep their previous values.
	 */
	private void parseLabel() {
		Matcher matcher = STYLE_PATTERN.matcher(label);
		if (matcher.matches()) {
			String colorString = matcher.group(1);
			// Any style other than "dashed" sets dashed to false explicitly, not null.
			dashed = matcher.group(2).equals("dashed");
			label = matcher.group(3);
			if (!colorString.equals("none")) {
				try {
					// A hex string such as "ff0000" gives red; an unparsable string leaves color
					// unset instead of failing the read.
					color = new Color(Integer.parseInt(colorString, 16));
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void write(CommandWriter out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void readData(DataInput in, int version) throws IOException {
		kind = BookmarkType.findById(in.readInt());
		order = in.readInt();
		label = in.readUTF();
		// An empty label marks "no explicit label", so getLabel falls back to the kind's label.
		if (label.length() == 0) {
			label = null;
		}
		// Color and dashed fields exist only from stream version 18 on; older data leaves both
		// null.
		if (version >= 18) {
			if (in.readBoolean()) {
				// Only the low 24 RGB bits are stored, so alpha is always opaque after reading.
				color = new Color(in.readInt() & 0xffffff);
			}
			if (in.readBoolean()) {
				dashed = in.readBoolean();
			}
		}
	}

	public void writeData(DataOutput out) throws IOException {
		out.writeInt(kind.getTypeId());
		out.writeInt(order);
		// Null is written as an empty string, which readData turns back into null.
		out.writeUTF(label == null ? "" : label);
		out.writeBoolean(color != null);
		if (color != null) {
			out.writeInt(color.getRGB() & 0xffffff);
		}
		out.writeBoolean(dashed != null);
		if (dashed != null) {
			out.writeBoolean(dashed);
		}
	}

	public int compareTo(Object other) {
		return compareOrder((Series)other);
	}
}
