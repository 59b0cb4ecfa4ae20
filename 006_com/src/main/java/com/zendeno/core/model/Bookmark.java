/*
 * Represents one timeline marker made of a BookmarkType, an integer timestamp and optional label,
 * color and dashed overrides; each override falls back to the type's default when unset. Two read
 * paths fill it. read() takes a message from a DataReader, always yields an API bookmark and
 * strips an optional style prefix from the label. readFrom and writeTo use a DataInput/DataOutput
 * layout whose color and dashed fields appear only from version 18. Ordering through compareTo
 * uses the timestamp alone.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bookmark implements Message, Comparable {
  static final Color purpleColor = new Color(0x800080);
  static final Color tealColor = new Color(0x008080);
  static final Color interactiveColor = new Color(0xff0000);
  static final Color apiColor = new Color(0xff0000);
  static final Color callTracingColor = new Color(0x4040ff);
  static final Color snapshotColor = new Color(0x3366ff);
  static final Color heapDumpColor = new Color(0xff6600);
  static final Color triggersColor = new Color(0x800000);
  static final Color methodStatsColor = new Color(0x400080);
  static final Color settingsColor = new Color(0x5a5a5a);
  static final Color monitorsColor = new Color(0x99cc00);
  static final Color threadDumpColor = new Color(0x008000);
  static final Color probeColor = new Color(0xA04664);
  /**
   * Width 2 with dashes 2 on and 2 off. isDashed compares against this exact instance, so a dashed
   * look must reuse it.
   */
  public static final BasicStroke dashedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2, 2}, 0);
  public static final BasicStroke solidStroke = new BasicStroke(2);

  // Optional label prefix: {#<hex color or none>,<dashed or other>,}<label>
  private static final Pattern tagPattern = Pattern.compile("\\{#(.*?),(.*?),\\}(.*)");

  private BookmarkType type;
  private int timestamp;
  private String label;
  private Color color;
  /**
   * Null and false both fall back to the type's stroke, so false does not force a solid line when
   * the type itself is dashed.
   */
  private Boolean dashed;

  public Bookmark(BookmarkType type, int timestamp, String label) {
    this.type = type;
    this.timestamp = timestamp;
    this.label = label;
  }

  public Bookmark(BookmarkType type, int timestamp) {
    this (type, timestamp, null);
  }

  public Bookmark() {
  }

  public BookmarkType getType() {
    return type;
  }

  public int getTimestamp() {
    return timestamp;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    if (label != null)
      return label;
    else
      return type.getDescription();
  }

  public Color getColor() {
    return color != null ? color : type.getColor();
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public boolean hasColor() {
    return color != null;
  }

  public BasicStroke getStroke() {
    if (dashed != null && dashed)
      return dashedStroke;
    return type.getStroke();
  }

  public void setDashed(Boolean dashed) {
    this.dashed = dashed;
  }

  public boolean isDashed() {
    // True whenever the effective stroke is the shared dashed instance, whether it came from the
    // override or from the type.
    return getStroke() == dashedStroke;
  }

  @Override
  public String toString() {
    return getLabel();
  }

  public int compareByTimestamp(Bookmark b2) {
    // Positive when this bookmark is later and negative when earlier; timestamps 500 and 200 give
    // 300.
    return timestamp - b2.timestamp;
  }

  @Override
  public boolean equals(Object o1) {
    if (o1 == null || !(o1 instanceof Bookmark))
      return false;
    Bookmark b2 = (Bookmark)o1;
    // Color and dashed overrides play no part in equality, and a null label equals only another
    // null label.
    return type == b2.type && timestamp == b2.timestamp &&
           (label != null ? label.equals(b2.label) : b2.label == null);
  }

  @Override
  public int hashCode() {
    // Uses only type and timestamp, which equal bookmarks always share, so it agrees with equals.
    return type.hashCode() ^ timestamp;
  }

  @Override
  public void read(DataReader reader, int version) throws IOException {
    type = BookmarkType.API;
    // The message carries a long that is divided by 10000 and truncated; 1234567890 becomes
    // 123456.
    timestamp = (int) (reader.readLong() / 10000);
    label = reader.readUTF();
    parseTagFields();
  }

  private void parseTagFields() {
    // For example, "{#ff0000,dashed,}Deploy" sets color 0xff0000, dashed true and label "Deploy".
    // A label without the prefix is left unchanged.
    Matcher matcher = tagPattern.matcher(label);
    if (matcher.matches()) {
      String rgb = matcher.group(1);
      boolean isDashed = matcher.group(2).equals("dashed");
      label = matcher.group(3);
      dashed = isDashed;
      // "none" keeps the type color. An unparsable value is printed and also leaves color null,
      // while label and dashed have already been set.
      if (!rgb.equals("none")) {
        try {
          color = new Color(Integer.parseInt(rgb, 16));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void write(DataWriter writer, int version) throws IOException {
    throw new UnsupportedOperationException();
  }

  public void readFrom(DataInput input, int version) throws IOException {
    type = BookmarkType.fromId(input.readInt());
    timestamp = input.readInt();
    label = input.readUTF();
    // An empty string means no label, matching writeTo, which writes null as "". getLabel then
    // returns the type description.
    if ("".equals(label))
      label = null;
    // Each optional field is preceded by a presence flag.
    if (version >= 18) {
      if (input.readBoolean())
        color = new Color(input.readInt() & 0xffffff);
      if (input.readBoolean())
        dashed = input.readBoolean();
    }
  }

  public void writeTo(DataOutput output) throws IOException {
    output.writeInt(type.getId());
    output.writeInt(timestamp);
    output.writeUTF(label != null ? label : "");
    // The presence flags are always written, in the layout readFrom expects from version 18.
    output.writeBoolean(color != null);
    if (color != null)
      output.writeInt(color.getRGB() & 0xffffff);
    output.writeBoolean(dashed != null);
    if (dashed != null)
      output.writeBoolean(dashed);
  }

  @Override
  public int compareTo(Object o1) {
    return compareByTimestamp((Bookmark)o1);
  }
}
