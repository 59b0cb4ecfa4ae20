/*
 * Abstract base for array objects found in a heap snapshot. It records the element count, maps the
 * item's array type to a per-element byte width, and decodes up to a capped number of elements
 * from a reader into a list for display. Subclasses supply the raw element access through
 * writeElements, readChars and readBytes. The three reference-naming overrides return fixed
 * "element" labels whatever their arguments. The class descriptor is looked up from the snapshot
 * by classId on request.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;

public abstract class ArrayElement extends HeapItem {
    /**
     * Number of elements in the array; isLarge compares it against the element cap.
     */
    protected int length;

    public ArrayElement(ClassLookup snapshot) {
        super(snapshot);
    }

    /**
     * One shared instance returned by findReference, so repeated lookups don't allocate;
     * getReference instead builds a new name with the class name on every call.
     */
    private static final ElementName ELEMENT_NAME = new ElementName("element");
    /**
     * readElements and isLarge compare against the literal 10000, the same value as this constant,
     * so changing the constant alone does not change their behaviour.
     */
    public static final int MAX_ELEMENTS = 10000;

    @Override
    public String describe(FrameLocation2 frameLocation2, boolean flag) {
        return "element";
    }

    @Override
    public ElementName getReference(FrameLocation2 frameLocation2, boolean flag) {
        return new ElementName("element", "element of " + this.getClassName());
    }

    @Override
    public ElementName findReference(FrameLocation2 frameLocation2, boolean flag, boolean secondFlag) {
        return ELEMENT_NAME;
    }

    public abstract long writeElements(AbstractBuffer buffer, AgentDataOutput output, int index, long offset) throws IOException;

    public abstract char[] readChars(AbstractBuffer buffer, int start, int count);

    public abstract byte[] readBytes(AbstractBuffer buffer, int count);

    @Override
    public String toDisplayString(boolean bold) {
        // The bold form wraps the class name in braces with a ":bold" suffix, for example "Foo"
        // becomes "{Foo:bold}".
        if (bold) {
            return "{" + this.getClassName() + ":bold}";
        }
        return this.getClassName();
    }

    /**
     * Byte width of one element. Object arrays use the snapshot buffer's id size, and every
     * primitive array uses the fixed width of its element type. Any other item type throws a
     * RuntimeException.
     */
    public final int getElementSize(AbstractBuffer snapshotBuffer) {
        int size;
        switch (this.type) {
            case OBJECT_ARRAY: {
                size = snapshotBuffer.getIdSize();
                break;
            }
            case BOOLEAN_ARRAY:
            case BYTE_ARRAY: {
                size = 1;
                break;
            }
            case CHAR_ARRAY:
            case SHORT_ARRAY: {
                size = 2;
                break;
            }
            case INT_ARRAY:
            case FLOAT_ARRAY: {
                size = 4;
                break;
            }
            case LONG_ARRAY:
            case DOUBLE_ARRAY: {
                size = 8;
                break;
            }
            default: {
                throw new RuntimeException("unknown type " + this.type);
            }
        }
        return size;
    }

    /**
     * Convenience overload that reads from the buffer itself, using the buffer's own id size for
     * object references.
     */
    public static int readElements(AbstractBuffer snapshotBuffer, ArrayList<Object> objectList, HeapItemType itemType, int count) throws IOException {
        return readElements(snapshotBuffer, snapshotBuffer.getIdSize(), objectList, itemType, count);
    }

    /**
     * Reads at most 10000 elements in order and adds each to the list as a boxed value, so only
     * that many are consumed and the reader stops after the last one read. If the array was cut
     * short, a text note is added after the elements, for example count 10005 adds "5 more
     * elements". The method returns how many elements were actually read.
     */
    public static int readElements(DataReader dataReader, int idSize, ArrayList<Object> objectList, HeapItemType itemType, int count) throws IOException {
        int nElems = count;
        if (nElems > 10000) {
            nElems = 10000;
        }
        for (int i = 0; i < nElems; ++i) {
            Object obj;
            switch (itemType) {
                case OBJECT_ARRAY: {
                    obj = dataReader.readPointer(idSize);
                    break;
                }
                case BOOLEAN_ARRAY: {
                    obj = dataReader.readBoolean();
                    break;
                }
                case BYTE_ARRAY: {
                    obj = dataReader.readByte();
                    break;
                }
                case CHAR_ARRAY: {
                    obj = Character.valueOf(dataReader.readChar());
                    break;
                }
                case SHORT_ARRAY: {
                    obj = dataReader.readShort();
                    break;
                }
                case INT_ARRAY: {
                    obj = dataReader.readInt();
                    break;
                }
                case FLOAT_ARRAY: {
                    obj = Float.valueOf(dataReader.readFloat());
                    break;
                }
                case LONG_ARRAY: {
                    obj = dataReader.readLong();
                    break;
                }
                case DOUBLE_ARRAY: {
                    obj = dataReader.readDouble();
                    break;
                }
                // For any other item type nothing is read and null is added, so the reader does
                // not advance for that element.
                default: {
                    obj = null;
                }
            }
            objectList.add(obj);
        }
        if (count > nElems) {
            objectList.add(count - nElems + " more elements");
        }
        return nElems;
    }

    public int getLength() {
        return this.length;
    }

    public int getLengthAlt() {
        return this.length;
    }

    /**
     * True only for primitive arrays above the cap. For example, a 10001-element int array is
     * large, while a 20000-element object array is not.
     */
    public boolean isLarge() {
        return this.length > 10000 && this.type != HeapItemType.OBJECT_ARRAY;
    }

    /**
     * Looks up and stores the descriptor for this item's classId, so classId must already be set.
     */
    public void resolveClassDesc() {
        this.classDesc = this.snapshot.getClassDesc(this.classId);
    }
}
