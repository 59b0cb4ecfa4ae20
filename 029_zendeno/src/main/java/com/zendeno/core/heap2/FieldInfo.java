/*
 * Describes one field of a heap class by name and JVM type signature, and uses the signature's
 * first character to size, read, write, type-check and default its values. A field is built from a
 * stream, from a primitive tag mapped to a one-character signature, or with only an id and filled
 * later by readFrom. It also counts samples and hits to give an integer hit percentage, and flags
 * the referent field of java.lang.ref.Reference. Object and array values travel as Long ids.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class FieldInfo {
  /**
   * These tag codes are the ones signatureForTag maps; any other tag leaves the signature null.
   */
  public static final int TAG_OBJECT = 2;
  public static final int TAG_BOOLEAN = 4;
  public static final int TAG_CHAR = 5;
  public static final int TAG_FLOAT = 6;
  public static final int TAG_DOUBLE = 7;
  public static final int TAG_BYTE = 8;
  public static final int TAG_SHORT = 9;
  public static final int TAG_INT = 10;
  public static final int TAG_LONG = 11;

  private String name;
  private String signature;
  private final ClassRecord definingClass;
  private final int id;
  /**
   * Set by updateReferentFlag, which the name-setting constructors and readFrom call; it stays
   * false after the id-only constructor.
   */
  private boolean isReferent;
  /**
   * Fed by recordSample and cleared by resetCounts; every hit also counts as a sample, so hitCount
   * never exceeds sampleCount.
   */
  private int sampleCount;
  private int hitCount;

  public FieldInfo(ClassRecord definingClass, int id) {
    this.definingClass = definingClass;
    this.id = id;
  }

  public FieldInfo(ClassRecord definingClass, int id, DataInput in) throws IOException {
    this.definingClass = definingClass;
    this.id = id;
    name = in.readUTF();
    signature = in.readUTF();
    updateReferentFlag();
  }

  public FieldInfo(ClassRecord definingClass, int id, String name, int tag) {
    this.definingClass = definingClass;
    this.id = id;
    this.name = name;
    signature = signatureForTag(tag);
    updateReferentFlag();
  }

  private void updateReferentFlag() {
    // Matches only the exact class name java.lang.ref.Reference, not subclasses; a null defining
    // class gives false, while the name must be non-null.
    isReferent = definingClass != null && definingClass.getClassName().equals("java.lang.ref.Reference") && name.equals("referent");
  }

  public String getName() {
    return name;
  }

  public String getSignature() {
    return signature;
  }

  public ClassRecord getDefiningClass() {
    return definingClass;
  }

  public int getId() {
    return id;
  }

  /**
   * Resets sample and hit counts to zero.
   */
  public void resetCounts() {
    sampleCount = 0;
    hitCount = 0;
  }

  /**
   * Records a sample for this field, counting it as a hit if {@code containsNull} is true.
   *
   * @param containsNull if this sample counts as a hit
   */
  public void recordSample(boolean containsNull) {
    ++sampleCount;
    if(containsNull) {
      ++hitCount;
    }
  }

  /**
   * Returns the percentage of recorded samples that were hits.
   *
   * @return the hit percentage for this field
   */
  public int getHitPercent() {
    // Integer division truncates: 2 hits in 3 samples gives 200 / 3 = 66, and zero samples returns
    // 0 instead of dividing by zero.
    return sampleCount == 0 ? 0 : hitCount * 100 / sampleCount;
  }

  public void readFrom(DataReader in) throws IOException {
    name = in.readUTF();

    signature = in.readUTF();
    // The tag byte is always read so the stream stays aligned, but it is used only when the
    // signature string is null or empty.
    byte tag = in.readByte();
    if(signature == null || signature.isEmpty()) {
      signature = signatureForTag(tag);
    }

    // the field offset is not used
    in.readInt();
    updateReferentFlag();
  }

  public void writeTo(DataOutput out) throws IOException {
    // Writes only the name and signature, the pair the DataInput constructor reads back; the tag
    // and offset consumed by readFrom are not written.
    out.writeUTF(name);
    out.writeUTF(signature);
  }

  private String signatureForTag(int tag) {
    String signature;
    switch(tag) {
      case TAG_BOOLEAN:
        signature = "Z";
        break;
      case TAG_CHAR:
        signature = "C";
        break;
      case TAG_FLOAT:
        signature = "F";
        break;
      case TAG_DOUBLE:
        signature = "D";
        break;
      case TAG_BYTE:
        signature = "B";
        break;
      case TAG_SHORT:
        signature = "S";
        break;
      case TAG_INT:
        signature = "I";
        break;
      case TAG_LONG:
        signature = "J";
        break;
      case TAG_OBJECT:
        // The object tag gives the placeholder "L;", which the other methods still treat as a
        // reference because they inspect only the first character.
        signature = "L;";
        break;
      default:
        signature = null;
        break;
    }
    return signature;
  }

  public boolean isObjectType() {
    // Class types start with 'L' and arrays with '[', so both count as object types.
    char firstChar = signature.charAt(0);
    return firstChar == 'L' || firstChar == '[';
  }

  public boolean isInstanceOf(Object o) throws IOException {
    boolean isInstance = false;
    switch(signature.charAt(0)) {
      case 'B':
        isInstance = o instanceof Byte;
        break;
      case 'C':
        isInstance = o instanceof Character;
        break;
      case 'D':
        isInstance = o instanceof Double;
        break;
      case 'F':
        isInstance = o instanceof Float;
        break;
      case 'I':
        isInstance = o instanceof Integer;
        break;
      case 'J':
      // Long values and reference ids are both boxed as Long, so 'J', 'L' and '[' all accept a
      // Long.
      case 'L':
      case '[':
        isInstance = o instanceof Long;
        break;
      case 'S':
        isInstance = o instanceof Short;
        break;
      case 'Z':
        isInstance = o instanceof Boolean;
        break;
      default:
        throw new IOException("unknown data type " + signature.charAt(0));
    }
    return isInstance;
  }

  public void writeValue(DataOutput out, Object value) throws IOException {
    // A null value writes the type's default, so references become -1 and primitives become zero.
    if(value == null) {
      writeDefaultValue(out);
      return;
    }

    switch(signature.charAt(0)) {
      case 'B':
        out.writeByte(((Byte)value).intValue());
        break;
      case 'C':
        out.writeChar(((Character)value).charValue());
        break;
      case 'D':
        out.writeDouble(((Double)value).doubleValue());
        break;
      case 'F':
        out.writeFloat(((Float)value).floatValue());
        break;
      case 'I':
        out.writeInt(((Integer)value).intValue());
        break;
      case 'J':
        out.writeLong(((Long)value).longValue());
        break;
      case 'L':
      case '[':
        // Reference ids are written as 4-byte ints from the Long's low 32 bits, the same width as
        // the -1 written by writeDefaultValue.
        out.writeInt(((Long)value).intValue());
        break;
      case 'S':
        out.writeShort(((Short)value).shortValue());
        break;
      case 'Z':
        out.writeBoolean(((Boolean)value).booleanValue());
        break;
      default:
        throw new IOException("unknown data type " + signature.charAt(0));
    }
  }

  /**
   * Reads a field value and returns it in boxed form.
   *
   * @param in the input stream
   * @return a Java primitive wrapper or {@link Long}
   * @throws IOException if reading the value fails
   */
  public Object readValue(AbstractBuffer in) throws IOException {
    Object value;
    switch(signature.charAt(0)) {
      case 'B':
        value = Byte.valueOf(in.readByte());
        break;
      case 'C':
        value = Character.valueOf(in.readChar());
        break;
      case 'D':
        value = Double.valueOf(in.readDouble());
        break;
      case 'F':
        value = Float.valueOf(in.readFloat());
        break;
      case 'I':
        value = Integer.valueOf(in.readInt());
        break;
      case 'J':
        value = Long.valueOf(in.readLong());
        break;
      case 'L':
      case '[':
        // Reference ids are read at the buffer's own id width, while the DataReader overload below
        // takes the width as an argument.
        value = Long.valueOf(in.readId());
        break;
      case 'S':
        value = Short.valueOf(in.readShort());
        break;
      case 'Z':
        value = Boolean.valueOf(in.readBoolean());
        break;
      default:
        throw new IOException("unknown data type");
    }
    return value;
  }

  /**
   * Reads a field value and returns it in boxed form.
   *
   * @param in          the input stream
   * @param idByteCount the size of object references
   * @return a Java primitive wrapper or {@link Long}
   * @throws IOException if reading the value fails
   */
  public Object readValue(DataReader in, int idByteCount) throws IOException {
    Object value;
    switch(signature.charAt(0)) {
      case 'B':
        value = Byte.valueOf(in.readByte());
        break;
      case 'C':
        value = Character.valueOf(in.readChar());
        break;
      case 'D':
        value = Double.valueOf(in.readDouble());
        break;
      case 'F':
        value = Float.valueOf(in.readFloat());
        break;
      case 'I':
        value = Integer.valueOf(in.readInt());
        break;
      case 'J':
        value = Long.valueOf(in.readLong());
        break;
      case 'L':
      case '[':
        // The pointer width comes from idByteCount, and the result is boxed as a Long like the
        // other reference reads.
        value = Long.valueOf(in.readPointer(idByteCount));
        break;
      case 'S':
        value = Short.valueOf(in.readShort());
        break;
      case 'Z':
        value = Boolean.valueOf(in.readBoolean());
        break;
      default:
        throw new IOException("unknown data type");
    }
    return value;
  }

  /**
   * Skips over a field value.
   *
   * @param in the input stream
   * @throws IOException if reading the value fails
   */
  public void skipValue(AbstractBuffer in) throws IOException {
    // Uses the buffer's id size, so a reference field skips exactly as many bytes as
    // readValue(AbstractBuffer) would consume.
    in.skipBytes(sizeInBytes(in.getIdSize()));
  }

  public boolean isReferentField() {
    return isReferent;
  }

  /**
   * Gives the stored width of one value; for example an 'I' field is 4 bytes, and an 'L' field is
   * 8 bytes when idSize is 8. An unknown first character throws a RuntimeException rather than the
   * IOException used by the read and write methods.
   */
  public int sizeInBytes(int idSize) {
    int byteCount;
    switch(signature.charAt(0)) {
      case 'B':
      case 'Z':
        byteCount = 1;
        break;
      case 'C':
      case 'S':
        byteCount = 2;
        break;
      case 'D':
      case 'J':
        byteCount = 8;
        break;
      case 'F':
      case 'I':
        byteCount = 4;
        break;
      case 'L':
      case '[':
        byteCount = idSize;
        break;
      default:
        throw new RuntimeException("unknown data type");
    }
    return byteCount;
  }

  public String toString() {
    return "Field{"
      + "definingClass=" + definingClass
      + ", signature='" + signature + '\''
      + ", name='" + name + '\''
      + '}';
  }

  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    FieldInfo field = (FieldInfo)o;

    // Compares the defining class, name and signature but not the id or the counts, so two
    // instances with different ids can be equal.
    if(!Objects.equals(definingClass, field.definingClass)) {
      return false;
    }
    if(!Objects.equals(name, field.name)) {
      return false;
    }
    if(!Objects.equals(signature, field.signature)) {
      return false;
    }

    return true;
  }

  public int hashCode() {
    // Hashes the same three fields as equals, treating each null as zero.
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + (signature != null ? signature.hashCode() : 0);
    result = 31 * result + (definingClass != null ? definingClass.hashCode() : 0);
    return result;
  }

  public void writeDefaultValue(DataOutput out) throws IOException {
    switch(signature.charAt(0)) {
      case 'B':
        out.writeByte(0);
        break;
      case 'C':
        out.writeChar(0);
        break;
      case 'D':
        out.writeDouble(0.0);
        break;
      case 'F':
        out.writeFloat(0.0f);
        break;
      case 'I':
        out.writeInt(0);
        break;
      case 'J':
        out.writeLong(0L);
        break;
      case 'L':
      case '[':
        // A null reference is written as -1 in the 4-byte int form that writeValue uses for
        // reference ids.
        out.writeInt(-1);
        break;
      case 'S':
        out.writeShort(0);
        break;
      case 'Z':
        out.writeBoolean(false);
        break;
      default:
        throw new IOException("unknown data type " + signature.charAt(0));
    }
  }
}
