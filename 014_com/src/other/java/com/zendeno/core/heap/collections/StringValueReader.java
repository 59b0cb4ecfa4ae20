/*
 * Reads the text of java.lang.String instances from a heap dump. readLayout must run first. When
 * reader.isSafe(), it records where String keeps its value, count, offset and coder fields, and
 * the byte shifts held in StringUTF16's statics. Until then every index is -1 and the shifts stay
 * at 0 and 8. readStringSlice picks a path from the fields that were found: count and offset mean
 * a char array slice, and a coder field lets an automatic call read the coder from the instance.
 * Otherwise the value is found by visiting the object. Byte arrays decode as Latin-1 or as
 * two-byte UTF-16, and any other array gives ERROR_TEXT.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.CallTreeTableModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.heap.LoadContext;
import com.zendeno.core.heap.outgoing.RecordVisitor;

import java.io.IOException;
import java.util.Map;

public class StringValueReader {

    public static final byte BIT_LATIN1 = 0;
    public static final byte BIT_UTF16 = 1;
    public static final byte NONE = -1;
    /**
     * Tells readStringSlice to take the coder from the instance when String has a coder field.
     */
    private static final byte AUTO_CODER = -2;

    public static final String ERROR_TEXT = "[ERROR]";

    /**
     * Positions in String's full field list, where -1 means the field was not found.
     */
    private int valueIndex = -1, countIndex = -1, offsetIndex = -1, coderIndex = -1;
    /**
     * With the defaults, the first byte of each pair is the low byte. For example, bytes 0x41 and
     * 0x00 give 0x0041.
     */
    private int hiByteShift = 0;
    private int loByteShift = 8;
    private HeapAnalysis reader;
    /**
     * One-element holder that the anonymous visitor in valueOffset writes into. It is shared by
     * every call on this instance.
     */
    private int[] result = new int[1];

    public void readLayout(HeapAnalysis reader) {
        this.reader = reader;
        if (this.reader.isSafe()) {
            for (Map.Entry<ClassData, ClassRecord> entry : this.reader.getClassMap().entrySet()) {
                if ("java.lang.StringUTF16".equals(entry.getKey().getClassName())) {
                    ClassRecord set = entry.getValue();

                    for (int i = 0; i < entry.getKey().getStaticFields().size(); ++i) {
                        FieldDescriptor desc = (FieldDescriptor) entry.getKey().getStaticFields().get(i);
                        if ("HI_BYTE_SHIFT".equals(desc.getName())) {
                            // Values are used only when a matching static value exists and is a
                            // Number. Otherwise the default shift stays.
                            if (set.getStaticValues().size() > i) {
                                Object val = set.getStaticValues().get(i);
                                if (val instanceof Number) {
                                    hiByteShift = ((Number) val).intValue();
                                }
                            }
                        } else if ("LO_BYTE_SHIFT".equals(desc.getName())) {
                            if (set.getStaticValues().size() > i) {
                                Object val = set.getStaticValues().get(i);
                                if (val instanceof Number) {
                                    loByteShift = ((Number) val).intValue();
                                }
                            }
                        }
                    }
                } else if ("java.lang.String".equals(entry.getKey().getClassName())) {
                    for (int i = 0; i < entry.getKey().getAllFields().size(); ++i) {
                        FieldDescriptor desc = (FieldDescriptor) entry.getKey().getAllFields().get(i);
                        if ("value".equals(desc.getName())) {
                            valueIndex = i;
                        } else if ("count".equals(desc.getName())) {
                            countIndex = i;
                        } else if ("offset".equals(desc.getName())) {
                            offsetIndex = i;
                        } else if ("coder".equals(desc.getName())) {
                            coderIndex = i;
                        }
                    }
                }
            }
        }
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public int getCountIndex() {
        return countIndex;
    }

    public int getOffsetIndex() {
        return offsetIndex;
    }

    public int getCoderIndex() {
        return coderIndex;
    }

    /**
     * Only BIT_LATIN1 picks Latin-1. Any other coder, including NONE and AUTO_CODER, decodes as
     * UTF-16.
     */
    private char[] decodeBytes(byte[] bytes, byte coder) {
        return coder == BIT_LATIN1 ? latin1ToChars(bytes) : utf16ToChars(bytes);
    }

    public String readString(int index) throws IOException {
        if (!reader.isShowInstances()) {
            // Returns null without reading when the reader does not show instances.
            return null;
        }

        return readStringSlice(index, -1, AUTO_CODER);
    }

    public String readStringSlice(int index, int lim, byte coder) throws IOException {
        String result;
        if (countIndex > -1 && offsetIndex > -1) {
            CallTreeTableModel node = (CallTreeTableModel) reader.getInstance(index, true);
            // Both the offset and the value id are read as boxed values and unboxed. The value id
            // is a Long narrowed to int.
            int off = (Integer) node.getFieldValues().get(offsetIndex);
            ArrayElement buf = (ArrayElement) reader.getObject((int) (long) (Long) node.getFieldValues().get(valueIndex), (LoadContext) null);
            if (buf != null && buf.getKind() == HeapObjectType.CHAR_ARRAY) {
                result = new String(buf.getChars(off, lim));
            } else {
                result = ERROR_TEXT;
            }
        } else {
            int buffer;
            // Only the automatic mode reads the buffer id and coder from the instance. An explicit
            // coder, or no coder field, falls back to valueOffset.
            if (coderIndex > -1 && coder == -2) {
                CallTreeTableModel node = (CallTreeTableModel) reader.getInstance(index, true);
                buffer = (int) (long) (Long) node.getFieldValues().get(valueIndex);
                coder = (Byte) node.getFieldValues().get(coderIndex);
            } else {
                buffer = valueOffset(index);
            }
            ArrayElement buf = (ArrayElement) reader.getObject(buffer, (LoadContext) null);
            if (buf == null) {
                result = ERROR_TEXT;
            } else {
                if (buf.getKind() == HeapObjectType.CHAR_ARRAY) {
                    result = new String(buf.getChars(0, lim));
                } else if (buf.getKind() == HeapObjectType.BYTE_ARRAY) {
                    result = new String(decodeBytes(buf.getBytes(0, lim), coder));
                } else {
                    result = ERROR_TEXT;
                }
            }
        }
        return result;
    }

    /**
     * Visits the object's references until one sits in the value field, and returns its id. It
     * returns -1 if none does.
     */
    public int valueOffset(int index) throws IOException {
        result[0] = -1;
        reader.visitObject((int) index, new RecordVisitor() {
            @Override
            public boolean visitRef(int refIndex, int field, boolean soft) throws IOException {
                if (field == valueIndex) {
                    result[0] = refIndex;
                    return false;
                }
                return true;
            }
        });
        return result[0];
    }

    private static char[] latin1ToChars(byte[] arr) {
        char[] str = new char[arr.length];
        for (int i = 0; i < arr.length; ++i) {
            // Masking with 0xFF keeps the byte unsigned. For example, the byte 0xE9, which Java
            // reads as -23, becomes char 233.
            str[i] = (char) (arr[i] & 0xFF);
        }
        return str;
    }

    private char[] utf16ToChars(byte[] arr) {
        // Each char takes two bytes and an odd trailing byte is dropped. For example, 5 bytes give
        // 2 chars.
        char[] str = new char[arr.length >> 1];
        for (int i = 0; i < str.length; ++i) {
            int loBits = i << 1;
            str[i] = (char) (((arr[loBits++] & 0xFF) << hiByteShift) | ((arr[loBits] & 0xFF) << loByteShift));
        }
        return str;
    }

}
