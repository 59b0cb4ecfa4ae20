/*
 * Defines line styles as BasicStroke subclasses tagged with a kind byte: 22 fixed presets in four
 * kinds (solid, dashed, dotted, dash-dot) with widths 1 to 7 or 1 to 5, plus custom strokes shared
 * through intern. A two-level table maps kind and width to a preset, and preset clamps the width
 * into range. equals compares every stroke setting and the kind, and hashCode uses kind and width.
 * write and read store a stroke in a compact binary form: presets as kind and width, custom
 * strokes with all their settings, read back through preset or intern.
 */
package app.layout3;

import app.export.InvalidFormatException;
import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A stroke with a line style: either one of the presets or an interned custom one.
 */
public class AnchorType extends BasicStroke {

  /**
   * Indexed first by kind (0 to 3), then by width minus one; it is filled in the static block,
   * which runs after the preset constants because static initializers run in text order.
   */
  private static AnchorType[][] presets = new AnchorType[4][];
  private byte kind;
  /**
   * Maps each interned custom stroke to itself, so a lookup with an equal new instance returns the
   * stored one; access is synchronized on the map itself.
   */
  private static Map interned = new HashMap(11); // for intern

  public static final byte TYPE_SOLID = 0;

  public static final byte TYPE_DASHED = 1;

  public static final byte TYPE_DOTTED = 2;

  public static final byte TYPE_DASH_DOT = 3;

  /**
   * Kept outside 0 to 3, so a custom kind is never used as an index into presets; write and read
   * handle it separately.
   */
  public static final byte TYPE_CUSTOM = (byte) 127;

  private static final float MITER_LIMIT = 1.45f;

  public static final AnchorType SOLID_1 = new AnchorType( 1.0f);
  public static final AnchorType SOLID_2 = new AnchorType( 2.0f);
  public static final AnchorType SOLID_3 = new AnchorType( 3.0f);
  public static final AnchorType SOLID_4 = new AnchorType( 4.0f);
  public static final AnchorType SOLID_5 = new AnchorType( 5.0f);
  public static final AnchorType SOLID_6 = new AnchorType( 6.0f);
  public static final AnchorType SOLID_7 = new AnchorType( 7.0f);

  /**
   * Dash and gap grow with the width at 6 on and 2 off per unit; width 3 gives 18 on and 6 off.
   */
  public static final AnchorType DASHED_1 = new AnchorType( 1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 6.0f,  2.0f }, 0.0f, TYPE_DASHED);
  public static final AnchorType DASHED_2 = new AnchorType( 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 12.0f, 4.0f }, 0.0f, TYPE_DASHED);
  public static final AnchorType DASHED_3 = new AnchorType( 3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 18.0f, 6.0f }, 0.0f, TYPE_DASHED);
  public static final AnchorType DASHED_4 = new AnchorType( 4.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 24.0f, 8.0f }, 0.0f, TYPE_DASHED);
  public static final AnchorType DASHED_5 = new AnchorType( 5.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 30.0f, 10.0f }, 0.0f, TYPE_DASHED);

  /**
   * Zero-length dashes with round caps draw dots whose diameter equals the line width, spaced 4
   * units per unit of width; the phase of 2.0 shifts where the pattern starts.
   */
  public static final AnchorType DOTTED_1 = new AnchorType( 1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  0.0f,  4.0f }, 2.0f, TYPE_DOTTED);
  public static final AnchorType DOTTED_2 = new AnchorType( 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  0.0f,  8.0f }, 2.0f, TYPE_DOTTED);
  public static final AnchorType DOTTED_3 = new AnchorType( 3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  0.0f, 12.0f }, 2.0f, TYPE_DOTTED);
  public static final AnchorType DOTTED_4 = new AnchorType( 4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  0.0f, 16.0f }, 2.0f, TYPE_DOTTED);
  public static final AnchorType DOTTED_5 = new AnchorType( 5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  0.0f, 20.0f }, 2.0f, TYPE_DOTTED);

  /**
   * Per unit of width: a dash of 4, a gap of 3, a zero-length dash drawn as a round dot, then
   * another gap of 3.
   */
  public static final AnchorType DASH_DOT_1 = new AnchorType( 1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  4.0f, 3.0f,  0.0f, 3.0f }, 0.0f, TYPE_DASH_DOT);
  public static final AnchorType DASH_DOT_2 = new AnchorType( 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{  8.0f, 6.0f,  0.0f, 6.0f }, 0.0f, TYPE_DASH_DOT);
  public static final AnchorType DASH_DOT_3 = new AnchorType( 3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 12.0f, 9.0f,  0.0f, 9.0f }, 0.0f, TYPE_DASH_DOT);
  public static final AnchorType DASH_DOT_4 = new AnchorType( 4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 16.0f, 12.0f,  0.0f, 12.0f }, 0.0f, TYPE_DASH_DOT);
  public static final AnchorType DASH_DOT_5 = new AnchorType( 5.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, MITER_LIMIT, new float[]{ 20.0f, 15.0f,  0.0f, 15.0f }, 0.0f, TYPE_DASH_DOT);

  static {
    // Row lengths must equal the number of presets of each kind, because preset clamps the width
    // against these lengths.
    presets[TYPE_SOLID] = new AnchorType[ 7];
    presets[TYPE_DASHED] = new AnchorType[ 5];
    presets[TYPE_DOTTED] = new AnchorType[ 5];
    presets[TYPE_DASH_DOT] = new AnchorType[ 5];

    presets[TYPE_SOLID][ 0] = SOLID_1;
    presets[TYPE_SOLID][ 1] = SOLID_2;
    presets[TYPE_SOLID][ 2] = SOLID_3;
    presets[TYPE_SOLID][ 3] = SOLID_4;
    presets[TYPE_SOLID][ 4] = SOLID_5;
    presets[TYPE_SOLID][ 5] = SOLID_6;
    presets[TYPE_SOLID][ 6] = SOLID_7;

    presets[TYPE_DASHED][ 0] = DASHED_1;
    presets[TYPE_DASHED][ 1] = DASHED_2;
    presets[TYPE_DASHED][ 2] = DASHED_3;
    presets[TYPE_DASHED][ 3] = DASHED_4;
    presets[TYPE_DASHED][ 4] = DASHED_5;

    presets[TYPE_DOTTED][ 0] = DOTTED_1;
    presets[TYPE_DOTTED][ 1] = DOTTED_2;
    presets[TYPE_DOTTED][ 2] = DOTTED_3;
    presets[TYPE_DOTTED][ 3] = DOTTED_4;
    presets[TYPE_DOTTED][ 4] = DOTTED_5;

    presets[TYPE_DASH_DOT][ 0] = DASH_DOT_1;
    presets[TYPE_DASH_DOT][ 1] = DASH_DOT_2;
    presets[TYPE_DASH_DOT][ 2] = DASH_DOT_3;
    presets[TYPE_DASH_DOT][ 3] = DASH_DOT_4;
    presets[TYPE_DASH_DOT][ 4] = DASH_DOT_5;
  }

  /**
   * No dash array is given, so getDashArray returns null for solid presets, which equals and write
   * rely on.
   */
  private AnchorType( float width) {
    super( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, MITER_LIMIT);
    this.kind = TYPE_SOLID;
  }

  private AnchorType( float width, int cap, int join, float miterLimit, float[] dash, float phase, byte kind) {
    super( width, cap, join, miterLimit, dash, phase);
    this.kind = kind;
  }

  /**
   * Returns the shared custom line type with the given settings.
   * A new instance is registered only if no equal one has been registered yet.
   */
  public static AnchorType intern( float width, int cap, int join, float miterLimit, float[] dash, float phase) {
    // A candidate is always built first; if an equal stroke is already stored, the candidate is
    // dropped and the stored one returned. Its kind is TYPE_CUSTOM, so it never equals a preset
    // with the same settings, because equals compares kind.
    AnchorType at = new AnchorType( width, cap, join, miterLimit, dash, phase, TYPE_CUSTOM);
    synchronized (interned) {
      AnchorType cat = (AnchorType) interned.get( at);

      if (cat != null) {
        return cat;
      }

      interned.put( at, at);
      return at;
    }
  }

  /**
   * Uses only kind and width, truncated to int; a custom stroke of width 2 hashes to (5 + 127) * 2
   * = 264. This agrees with equals, since equal strokes have equal kind and width, and strokes
   * that differ only in their dash pattern share a hash.
   */
  public int hashCode() {
    return (int) ((5 + kind) * getLineWidth());
  }

  public boolean equals( Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof AnchorType)) {
      return false;
    }

    AnchorType at = (AnchorType) obj;
    float[] da1 = at.getDashArray();
    float[] da2 = this.getDashArray();

    // Exactly one null dash array makes the strokes unequal; two null arrays go straight on to the
    // phase check.
    if ((da1 == null) ^ (da2 == null)) {
      return false;
    }

    if (da2 != null) {
      if (da1.length != da2.length) {
        return false;
      }

      for (int i = 0; i < da2.length; i++) {
        if (da1[ i] != da2[ i]) {
          return false;
        }
      }
    }

    if (at.getDashPhase() != getDashPhase()) {
      return false;
    }

    return (((at.getEndCap() == getEndCap()) && (at.getLineJoin() == getLineJoin()) && (at.getLineWidth() == getLineWidth()) && (at.getMiterLimit() == getMiterLimit()) && (at.getKind() == getKind())));
  }

  /**
   * n is a width starting at 1 and is clamped: zero or less becomes 1 and too large becomes the
   * largest, so preset(9, TYPE_DASHED) returns DASHED_5. kind must be 0 to 3, which read checks
   * before calling.
   */
  public static AnchorType preset( int n, byte kind) {
    if (n <= 0) {
      n = 1;
    }

    if (n > presets[ kind].length) {
      n = presets[ kind].length;
    }

    return presets[ kind][ n - 1];
  }

  public byte getKind() {
    return kind;
  }

  /**
   * Builds a new Vector on each call, holding the 22 presets grouped by kind and ordered by width.
   */
  public static Vector allPresets() {
    Vector v = new Vector();
    v.add( SOLID_1);
    v.add( SOLID_2);
    v.add( SOLID_3);
    v.add( SOLID_4);
    v.add( SOLID_5);
    v.add( SOLID_6);
    v.add( SOLID_7);
    v.add( DASHED_1);
    v.add( DASHED_2);
    v.add( DASHED_3);
    v.add( DASHED_4);
    v.add( DASHED_5);
    v.add( DOTTED_1);
    v.add( DOTTED_2);
    v.add( DOTTED_3);
    v.add( DOTTED_4);
    v.add( DOTTED_5);
    v.add( DASH_DOT_1);
    v.add( DASH_DOT_2);
    v.add( DASH_DOT_3);
    v.add( DASH_DOT_4);
    v.add( DASH_DOT_5);
    return v;
  }

  /**
   * The stream starts with a flag byte: 1 means null and nothing follows; 0 means a stroke
   * follows, starting with its kind byte.
   */
  public static void write( ObjectOutput out, AnchorType outlineType) throws IOException {
    if (outlineType == null) {
      out.writeByte( 1);
      return;
    }

    out.writeByte( 0);
    byte kind = outlineType.getKind();
    out.writeByte( kind);

    // presets are stored by their width only
    if (kind != TYPE_CUSTOM) {
      // The constructors are private and intern always sets TYPE_CUSTOM, so any other kind is a
      // preset; its width is a whole number from 1 to 7 and fits a byte.
      out.writeByte( (byte) outlineType.getLineWidth());
      return;
    }

    // Custom layout: dash count as an int (0 for no array), the dash floats, then width, cap,
    // join, miter limit and phase; read must consume them in this order.
    float[] dash = outlineType.getDashArray();

    if (dash == null) {
      out.writeInt( 0);
    } else {
      out.writeInt( dash.length);

      for (int i = 0; i < dash.length; i++) {
        out.writeFloat( dash[ i]);
      }
    }

    out.writeFloat( outlineType.getLineWidth());
    out.writeInt( outlineType.getEndCap());
    out.writeInt( outlineType.getLineJoin());
    out.writeFloat( outlineType.getMiterLimit());
    out.writeFloat( outlineType.getDashPhase());
  }

  public static AnchorType read( ObjectInput in) throws IOException {
    // Any flag byte other than 0 or 1 is rejected as an invalid format.
    switch (in.readByte()) {
      case 0:
        break;

      case 1:
        return null;

      default:
        throw new InvalidFormatException();
    }

    byte kind = in.readByte();

    if (kind != TYPE_CUSTOM) {
      // Kinds 0 to 3 are valid preset rows; a width byte out of range is clamped by preset instead
      // of rejected.
      if (kind < 0 || kind >= presets.length) {
        throw new InvalidFormatException();
      }

      return AnchorType.preset( in.readByte(), kind);
    }

    int n = in.readInt();
    float[] dash = null;

    // A count of zero or less gives a null dash array, matching write, which stores 0 for a null
    // array.
    if (n > 0) {
      // the array grows with the values actually read from the stream
      dash = new float[ Math.min( n, 16)];

      for (int i = 0; i < n; i++) {
        if (i == dash.length) {
          dash = Arrays.copyOf( dash, (int) Math.min( (long) n, 2L * dash.length));
        }

        dash[ i] = in.readFloat();
      }
    }

    // Java evaluates arguments left to right, so the reads follow write's order: width, cap, join,
    // miter limit, then phase. The result is the shared interned instance.
    return AnchorType.intern( in.readFloat(), in.readInt(), in.readInt(), in.readFloat(), dash, in.readFloat());
  }
}
