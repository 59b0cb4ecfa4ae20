/*
 * Reads the text of Java strings from a heap snapshot, adapting to how String is laid out in the
 * dumped JVM. init must run first. It records the positions of the String fields value, count,
 * offset and coder, whether compact strings are on, the byte shifts from StringUTF16, and the
 * snapshot's byte order. readStringRange then chooses one of three decoding paths depending on
 * which of those fields exist: offset with count, count alone, or a value array with an optional
 * coder. readString and readStringIfPresent return null when the snapshot cache is off, and
 * readCString reads bare char arrays.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceValue;
import com.zendeno.core.client.ClientBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class StringValueReader {
    public static final byte COMPACT_STRINGS_FLAG_UNUSED = 0;

    /** 1 - string data has more than one byte per character */
    public static final byte CODER_UTF16 = 1;

    /** -1 means no substring definition - read the whole array */
    public static final byte ALL_LENGTH = -1;

    /** -2 means the coder value needs to be read from the object */
    private static final byte CODER_UNKNOWN = -2;

    public static final byte CODER_NONE = -3;

    /**
     * Returned instead of text when the value array is not of the expected type, or, in the
     * count-based paths, when it is missing.
     */
    public static final String ERROR_MARKER = "[ERROR]";

    public static final int MAX_LENGTH = Integer.MAX_VALUE;

    /**
     * Positions of the String fields in getAllFields order, or -1 when init did not find them.
     * readStringRange chooses its path by which ones are set.
     */
    private int valueIndex = -1;
    private int countIndex = -1;
    private int offsetIndex = -1;
    private int coderIndex = -1;
    /**
     * Set only from a static boolean flag on String. It selects the UTF-16 branch of the
     * count-only path and, together with compressedOops, makes readCString return null.
     */
    private boolean compactStrings = false;
    /**
     * Set from the snapshot's byte order in init. In the count-only UTF-16 branch it makes each
     * pair of bytes be read swapped.
     */
    private boolean swapBytes = true;
    /**
     * True when the dump reader reports version 8 or lower, and false when there is no dump
     * reader.
     */
    private boolean compressedOops;
    /**
     * Shifts applied to the first and second byte of each UTF-16 pair. The defaults put the first
     * byte in the low half. init replaces them with HI_BYTE_SHIFT and LO_BYTE_SHIFT when
     * StringUTF16 has those fields.
     */
    private int hiByteShift = 0;
    private int loByteShift = 8;
    private HeapAnalysis snapshot;
    /**
     * Lets the anonymous visitor in findFieldOffset hand back a value, since an inner class cannot
     * assign a local. It is reset to -1 on every call.
     */
    private int[] resultHolder = new int[1];

    /**
     * Field positions and compact-strings detection run only when the snapshot is ready; the byte
     * order and version check always run. A class whose static data is shorter than its field list
     * keeps the defaults for the missing entries.
     */
    public void init(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
        HeapAnalysis heapAnalysis;
        if (this.snapshot.isReady()) {
            heapAnalysis = this.snapshot;
            Map<ClassInfo, ClassObject> classItems = heapAnalysis.getClassItems();
            Iterator<Map.Entry<ClassInfo, ClassObject>> entryIterator = classItems.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry<ClassInfo, ClassObject> next = entryIterator.next();
                if ("java.lang.StringUTF16".equals(((ClassInfo)next.getKey()).getClassName())) {
                    ClassObject classObject = (ClassObject)next.getValue();

                    for(int i = 0; i < ((ClassInfo)next.getKey()).getStaticFields().size(); ++i) {
                        FieldDescriptor field = (FieldDescriptor)((ClassInfo)next.getKey()).getStaticFields().get(i);
                        if ("HI_BYTE_SHIFT".equals(field.getName())) {
                            if (classObject.getData().size() > i) {
                                Object value = classObject.getData().get(i);
                                // Only numeric static values replace the default shift.
                                if (value instanceof Number) {
                                    this.hiByteShift = ((Number)value).intValue();
                                }
                            }
                        } else if ("LO_BYTE_SHIFT".equals(field.getName()) && classObject.getData().size() > i) {
                            Object value = classObject.getData().get(i);
                            if (value instanceof Number) {
                                this.loByteShift = ((Number)value).intValue();
                            }
                        }
                    }
                } else if ("java.lang.String".equals(((ClassInfo)next.getKey()).getClassName())) {
                    int i;
                    FieldDescriptor field;
                    // These indexes are later used directly on a loaded string's data list in
                    // readStringRange.
                    for(i = 0; i < ((ClassInfo)next.getKey()).getAllFields().size(); ++i) {
                        field = (FieldDescriptor)((ClassInfo)next.getKey()).getAllFields().get(i);
                        if ("value".equals(field.getName())) {
                            this.valueIndex = i;
                        } else if ("count".equals(field.getName())) {
                            this.countIndex = i;
                        } else if ("offset".equals(field.getName())) {
                            this.offsetIndex = i;
                        } else if ("coder".equals(field.getName())) {
                            this.coderIndex = i;
                        }
                    }

                    for(i = 0; i < ((ClassInfo)next.getKey()).getStaticFields().size(); ++i) {
                        field = (FieldDescriptor)((ClassInfo)next.getKey()).getStaticFields().get(i);
                        // Either flag name counts, provided its signature is the boolean type Z.
                        // compactStrings is true only if the stored value equals Boolean.TRUE.
                        if (("enableCompression".equals(field.getName()) || "COMPACT_STRINGS".equals(field.getName())) && "Z".equals(field.getSignature())) {
                            ArrayList data = ((ClassObject)next.getValue()).getData();
                            if (i < data.size()) {
                                this.compactStrings = Objects.equals(Boolean.TRUE, data.get(i));
                            }
                        }
                    }
                }
            }
        }

        heapAnalysis = this.snapshot;
        ClientBase dumpReader = heapAnalysis.getDumpReader();
        this.compressedOops = dumpReader != null ? dumpReader.getVersion() <= 8 : false;
        this.swapBytes = heapAnalysis.isLittleEndian();
    }

    public boolean isCompactStrings() {
        return this.compactStrings;
    }

    public int getValueIndex() {
        return this.valueIndex;
    }

    public int getCountIndex() {
        return this.countIndex;
    }
    public int getOffsetIndex() { return this.offsetIndex; }

    public int getCoderIndex() {
        return this.coderIndex;
    }

    /**
     * Coder 0 decodes one byte per char; any other value decodes byte pairs.
     */
    private char[] decodeBytes(byte[] buffer, byte coder) {
        return coder == 0 ? this.toChars(buffer) : this.toCharsUtf16(buffer);
    }

    /**
     * A char array id is read as a C-style string. Any other id is treated as a String object and
     * read in full, with the coder taken from the object.
     */
    public String readString(int arrayIndex) throws IOException {
        if (!this.snapshot.isCacheEnabled()) {
            return null;
        } else {
            ObjectInfo item = this.snapshot.readHeapItem(arrayIndex);
            return item.getType() == HeapObjectType.CHAR_ARRAY ? this.readCString(arrayIndex) : this.readStringRange(arrayIndex, -1, (byte)-2);
        }
    }

    /**
     * Reads the whole char array and stops at the first NUL char, so ['h','i',0,'x'] gives "hi". A
     * missing array gives an empty string.
     */
    public String readCString(int arrayIndex) throws IOException {
        if (this.compactStrings && this.compressedOops) {
            return null;
        } else {
            ArrayElement arrayInfo = (ArrayElement)this.snapshot.readItemAt(arrayIndex);
            if (arrayInfo == null) {
                return "";
            } else {
                char[] charArray = arrayInfo.readChars(0, -1);
                int strlen = 0;

                while(strlen < charArray.length) {
                    if (charArray[strlen] == 0) {
                        break;
                    }

                    ++strlen;
                }

                return new String(charArray, 0, strlen);
            }
        }
    }

    public String readStringIfPresent(int arrayIndex) throws IOException {
        return !this.snapshot.isCacheEnabled() ? null : this.readStringRange(arrayIndex, -1, (byte)-2);
    }

    /**
     * Reads a String object's text, or only its first length chars when length is not -1. With
     * both count and offset fields, the offset layout is used. With count only, the count path
     * runs. With neither, the value array is located and decoded by coder.
     */
    public String readStringRange(int arrayIndex, int length, byte coder) throws IOException {
        if (this.countIndex <= -1 || this.offsetIndex <= -1) {
            String ret;
            int valueArrayIdx;
            if (this.countIndex > -1) {
                ReferenceValue stringInfo = (ReferenceValue)this.snapshot.loadItem(arrayIndex, true);
                int count = (Integer)stringInfo.getData().get(this.countIndex);
                // utf16 is true only for a non-negative count under compact strings. A negative
                // count has its sign bit cleared, so Integer.MIN_VALUE + 5 becomes 5, and is then
                // read as plain chars.
                boolean utf16 = this.compactStrings && count >= 0;
                if (count < 0) {
                    count &= Integer.MAX_VALUE;
                }

                if (count <= 0) {
                    ret = "";
                } else {
                    if (length == -1) {
                        length = count;
                    }

                    ArrayElement arrayInfo = (ArrayElement)this.snapshot.readItemAt(((Long)stringInfo.getData().get(this.valueIndex)).intValue());
                    if (arrayInfo != null && arrayInfo.getType() == HeapObjectType.CHAR_ARRAY) {
                        if (utf16) {
                            // Reads an even number of bytes, so length 3 reads 4. The char count
                            // is the smallest of length, the even part of the buffer, and count.
                            byte[] buffer = arrayInfo.readBytes(0, length + length % 2);
                            int valueIdx = Math.min(length, Math.min(buffer.length - buffer.length % 2, count));
                            char[] chars = new char[valueIdx];

                            for(valueArrayIdx = 0; valueArrayIdx < valueIdx; ++valueArrayIdx) {
                                int srcIndex;
                                // With swapBytes, char i takes byte i+1 for even i and byte i-1
                                // for odd i, so bytes [b0,b1,b2,b3] give chars b1,b0,b3,b2. Each
                                // byte becomes one char on its own.
                                if (this.swapBytes) {
                                    if (valueArrayIdx % 2 == 0) {
                                        srcIndex = valueArrayIdx + 1;
                                    } else {
                                        srcIndex = valueArrayIdx - 1;
                                    }
                                } else {
                                    srcIndex = valueArrayIdx;
                                }

                                chars[valueArrayIdx] = (char)(buffer[srcIndex] & 255);
                            }

                            ret = new String(chars);
                        } else {
                            char[] buffer = arrayInfo.readChars(0, length);
                            // The text is cut to count even if more chars were read.
                            ret = new String(buffer, 0, Math.min(buffer.length, count));
                        }
                    } else {
                        ret = ERROR_MARKER;
                    }
                }
            } else {
                int valueIndex;
                // The coder is read from the object only when the class has a coder field and the
                // caller passed CODER_UNKNOWN. Otherwise the passed coder is kept, and the value
                // array is found by walking the object's references.
                if (this.coderIndex > -1 && coder == CODER_UNKNOWN) {
                    ReferenceValue stringInfo = (ReferenceValue)this.snapshot.loadItem(arrayIndex, true);
                    valueIndex = ((Long)stringInfo.getData().get(this.valueIndex)).intValue();
                    coder = (Byte)stringInfo.getData().get(this.coderIndex);
                } else {
                    valueIndex = this.findFieldOffset(arrayIndex);
                }

                ArrayElement arrayInfo = (ArrayElement)this.snapshot.readItemAt(valueIndex);
                if (arrayInfo == null) {
                    ret = "";
                } else if (arrayInfo.getType() == HeapObjectType.CHAR_ARRAY) {
                    ret = new String(arrayInfo.readChars(0, length));
                } else if (arrayInfo.getType() == HeapObjectType.BYTE_ARRAY) {
                    // A byte array is decoded per coder: 0 gives one char per byte, anything else
                    // one char per byte pair.
                    ret = new String(this.decodeBytes(arrayInfo.readBytes(0, length), coder));
                } else {
                    ret = ERROR_MARKER;
                }
            }

            return ret;
        } else {
            // Offset layout: the text is count chars starting at offset in the char array, so
            // offset 4 and count 3 read chars 4 to 6.
            ReferenceValue stringInfo = (ReferenceValue)this.snapshot.loadItem(arrayIndex, true);
            int count = (Integer)stringInfo.getData().get(this.countIndex);
            if (count <= 0) {
                return "";
            } else {
                int offset = (Integer)stringInfo.getData().get(this.offsetIndex);
                if (length == -1) {
                    length = count;
                }

                ArrayElement arrayInfo = (ArrayElement)this.snapshot.readItemAt(((Long)stringInfo.getData().get(this.valueIndex)).intValue());
                String ret;
                if (arrayInfo != null && arrayInfo.getType() == HeapObjectType.CHAR_ARRAY) {
                    char[] buffer = arrayInfo.readChars(offset, length);
                    ret = new String(buffer, 0, Math.min(buffer.length, count));
                } else {
                    ret = ERROR_MARKER;
                }

                return ret;
            }
        }
    }

    /**
     * Walks objectId's outgoing references and returns the id reported for field index valueIndex,
     * or -1 if none is reported. The visitor returns false right after the first match.
     */
    public int findFieldOffset(int objectId) throws IOException {
        this.resultHolder[0] = -1;
        this.snapshot.forEachReference(objectId, new EdgeVisitor() {
            @Override
            public boolean visitEdge(int startId, int fieldRef, boolean hasHeapEntry) throws IOException {
                if (fieldRef == StringValueReader.this.valueIndex) {
                    StringValueReader.this.resultHolder[0] = startId;
                    return false;
                } else {
                    return true;
                }
            }
        });
        return this.resultHolder[0];
    }

    /**
     * Zero-extends each byte, so byte -23 becomes char 233, which gives a Latin-1 reading.
     */
    private static char[] toChars(byte[] bytes) {
        char[] chars = new char[bytes.length];

        for(int i = 0; i < bytes.length; ++i) {
            chars[i] = (char)(bytes[i] & 255);
        }

        return chars;
    }

    /**
     * Builds one char from each pair of bytes using the shifts set by init; an odd trailing byte
     * is dropped. With the default shifts 0 and 8, bytes 0x41 then 0x00 give char 0x0041.
     */
    private char[] toCharsUtf16(byte[] bytes) {
        char[] chars = new char[bytes.length >> 1];

        for(int i = 0; i < chars.length; ++i) {
            int byteIndex = i << 1;
            chars[i] = (char)((bytes[byteIndex++] & 255) << this.hiByteShift | (bytes[byteIndex] & 255) << this.loByteShift);
        }

        return chars;
    }
}
