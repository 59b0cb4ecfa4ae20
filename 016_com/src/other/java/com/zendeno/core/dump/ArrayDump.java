/*
 * Base for array items in a heap dump. Subclasses supply offset lookup and raw char and byte
 * reads, and this class maps the item kind to an element width in bytes. It also decodes element
 * values into a display list: readElementList passes the cache's id size to readElementValues,
 * which reads at most MAX_ELEMENTS values and then appends a text note with the count of the rest.
 */
package com.zendeno.core.dump;

import com.zendeno.agent.io.IdDataInput;
import com.zendeno.agent.io.PositionedInput;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.connection.data.Heap;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayDump extends HeapItemDump {
  /**
   * Caps how many values readElementValues decodes, and sets the length above which isTooLarge
   * flags a primitive array.
   */
  public static final int MAX_ELEMENTS = 10000;

  protected int length;  // num elements

  private static final DisplayLabel ELEMENT_LABEL = new DisplayLabel("element");

  public abstract long findOffset(PositionedInput in, int index, long start) throws IOException;

  public ArrayDump(Heap heap) {
    super(heap);
  }

  @Override
  public String describeValue(ReferenceSite refSite, boolean linked) {
    return "element";
  }

  @Override
  public DisplayLabel getReference(ReferenceSite refSite, boolean linked) {
    return new DisplayLabel("element", "element of " + getDisplayText());
  }

  @Override
  public DisplayLabel findReference(ReferenceSite refSite, boolean linked, boolean allRefs) {
    return ELEMENT_LABEL;
  }

  @Override
  public String toStringValue(boolean emphasize) {
    if (emphasize) {
      return "{" + getDisplayText() + ":bold}";
    } else {
      return getDisplayText();
    }
  }

  /**
   * Object arrays take the cache's id size, so a dump with 8-byte ids gives 8 here; any kind that
   * is not an array kind throws.
   */
  public final int getElementSize() {
    switch (kind) {
    case BOOLEAN_ARRAY:
    case BYTE_ARRAY:
      return 1;

    case CHAR_ARRAY:
    case SHORT_ARRAY:
      return 2;

    case INT_ARRAY:
    case FLOAT_ARRAY:
      return 4;

    case LONG_ARRAY:
    case DOUBLE_ARRAY:
      return 8;

    case OBJECT_ARRAY:
      return cache.getIdSize();

    default:
      throw new RuntimeException("unknown type " + kind);
    }
  }

  public abstract char[] readCharArray(int offset, int len);

  public abstract byte[] readByteArray(int offset, int len);

  public static int readElementList(DumpCache cache, ArrayList<Object> display, HeapItemKind type, int num) throws IOException {
    return readElementValues(cache, cache.getIdSize(), display, type, num);
  }

  /**
   * Reads the values in order and adds each one boxed to display, then returns how many were read.
   * For example, num 10005 reads 10000 values and appends "5 more elements". A type outside the
   * array kinds adds a null for each element and reads nothing.
   */
  public static int readElementValues(IdDataInput fs, int idSize, ArrayList<Object> display, HeapItemKind type, int num) throws IOException {
    int shown = num;
    if (shown > MAX_ELEMENTS) {
      shown = MAX_ELEMENTS;
    }
    for (int i = 0; i < shown; ++i) {
      Object v = null;

      switch (type) {
      case OBJECT_ARRAY:
        v = fs.readSizedId(idSize);
        break;

      case BOOLEAN_ARRAY:
        v = fs.readBoolean();
        break;

      case BYTE_ARRAY:
        v = fs.readByte();
        break;

      case CHAR_ARRAY:
        v = fs.readChar();
        break;

      case SHORT_ARRAY:
        v = fs.readShort();
        break;

      case INT_ARRAY:
        v = fs.readInt();
        break;

      case FLOAT_ARRAY:
        v = fs.readFloat();
        break;

      case LONG_ARRAY:
        v = fs.readLong();
        break;

      case DOUBLE_ARRAY:
        v = fs.readDouble();
        break;

      default:
        break;
      }

      display.add(v);
    }

    // The values past the cap are not read from fs, so the caller has to move past them.
    if (num > shown) {
      display.add(num - shown + " more elements");
    }

    return shown;
  }

  public int getLength() {
    return length;
  }

  /**
   * Same as getLength here; ObjectArrayDump overrides it to return the declared length.
   */
  public int getArrayLength() {
    return length;
  }


  /**
   * Object arrays are never flagged, whatever their length; an int array of 10001 elements is.
   */
  public boolean isTooLarge() {
    return length > MAX_ELEMENTS && kind != HeapItemKind.OBJECT_ARRAY;
  }

}
