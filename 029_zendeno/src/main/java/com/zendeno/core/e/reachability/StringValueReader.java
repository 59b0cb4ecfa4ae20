/*
 * Reads the text of java.lang.String instances and char arrays from a heap dump. init must run
 * first. It scans the class dumps for String's field positions (value, count, offset, coder), its
 * compact-string flag and StringUTF16's byte shifts, reads the dump's pointer size and byte order,
 * and keeps all of these in fields. readStringAt picks one of three layouts by which positions
 * were found: count with offset, count alone with optional compressed storage, or a value array
 * with an optional coder byte. Byte arrays are decoded as Latin-1 or as UTF-16 using the shifts.
 */
package com.zendeno.core.e.reachability;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class StringValueReader {

    public static final byte MODE_PLAIN = 0;
    public static final byte MODE_SWAPPED = 1;

    public static final byte MODE_AUTO = -1;
    /**
     * Passed by the read methods to mean that no coder is known yet, which lets readStringAt take
     * it from the instance's coder field.
     */
    private static final byte MODE_UNKNOWN = -2;
    public static final byte MODE_INVALID = -3;

    /**
     * Returned instead of text when the value field points to an array of an unexpected type.
     */
    public static final String ERROR_MARKER = "[ERROR]";
    public static final int MAX_LENGTH = Integer.MAX_VALUE;

    /**
     * Positions of String's instance fields in getAllFields order. -1 means the field is absent
     * from this dump, and these values decide which layout readStringAt uses.
     */
    private int valueIndex = -1;
    private int countIndex = -1;
    private int offsetIndex = -1;
    private int coderIndex = -1;
    private boolean compactStrings = false;
    private boolean byteSwapped = true;
    private boolean smallHeap;
    /**
     * With these defaults, the first byte of each UTF-16 pair becomes the low half of the char and
     * the second byte the high half. init replaces them with StringUTF16's values when the dump
     * holds them.
     */
    private int hiByteShift = 0;
    private int loByteShift = 8;

    private AbstractHeapAnalysis session;
    /**
     * One-slot holder that lets the anonymous visitor in findValueAddress hand back its result.
     */
    private int[] tempResult = new int[1];

    /**
     * Field indexes, flags and shifts keep their defaults when the session is unavailable; pointer
     * size and byte order are read in every case.
     */
    public void init(AbstractHeapAnalysis dataSource)
    {
        session = dataSource;

        if (session.isAvailable())
        {
            AbstractBuffer heapBuffer = session.getHeapReader();

            for (Map.Entry<ClassRecord, ClassDump> entry : this.session.getClassDumpMap().entrySet())
            {
                if ("java.lang.StringUTF16".equals(entry.getKey().getClassName())) {
                    ClassDump classDump = entry.getValue();
                    for (int i = 0; i < entry.getKey().getStaticFields().size(); i++) {
                        FieldInfo field = entry.getKey().getStaticFields().get(i);
                        if ("HI_BYTE_SHIFT".equals(field.getName())) {
                            // The length of the static values list is checked before indexing, and
                            // only numeric values replace the default.
                            if (classDump.getValues(heapBuffer).size() > i) {
                                Object value = classDump.getValues(heapBuffer).get(i);
                                if (value instanceof Number) {
                                    hiByteShift = ((Number) value).intValue();
                                }
                            }
                        } else if ("LO_BYTE_SHIFT".equals(field.getName())) {
                            if (classDump.getValues(heapBuffer).size() > i) {
                                Object value = classDump.getValues(heapBuffer).get(i);
                                if (value instanceof Number) {
                                    loByteShift = ((Number) value).intValue();
                                }
                            }
                        }
                    }
                }
                else if ("java.lang.String".equals(entry.getKey().getClassName()))
                {
                    // Positions come from the full field list, so they match the order of the
                    // instance values read later.
                    for (int i = 0; i < entry.getKey().getAllFields().size(); i++) {
                        FieldInfo field = entry.getKey().getAllFields().get(i);

                        if ("value".equals(field.getName())) {
                            valueIndex = i;
                        } else if ("count".equals(field.getName())) {
                            countIndex = i;
                        } else if ("offset".equals(field.getName())) {
                            offsetIndex = i;
                        } else if ("coder".equals(field.getName())) {
                            coderIndex = i;
                        }
                    }

                    for (int i = 0; i < entry.getKey().getStaticFields().size(); i++) {
                        FieldInfo field = entry.getKey().getStaticFields().get(i);

                        // static boolean flag for compact strings
                        if (("enableCompression".equals(field.getName()) || "COMPACT_STRINGS".equals(field.getName())) && "Z".equals(field.getSignature())) {
                            ArrayList<Object> values = entry.getValue().getValues(heapBuffer);
                            if (i < values.size()) {
                                compactStrings = Objects.equals(Boolean.TRUE, values.get(i));
                            }
                        }
                    }
                }
            }
        }
        smallHeap = session.getDumpSource().getPointerSize() <= 8;
        byteSwapped = session.isLittleEndian();
    }

    public boolean isCompactStrings()
    {
        return compactStrings;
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
     * Only MODE_PLAIN selects Latin-1; any other coder, MODE_UNKNOWN included, is decoded as
     * UTF-16.
     */
    private char[] decodeBytes(byte[] chars, byte coder)
    {
        if (coder == MODE_PLAIN)
        {
            return latin1ToChars(chars);
        }
        else
        {
            return utf16ToChars(chars);
        }
    }

    /**
     * Char array records are read directly. Anything else is treated as a String instance with no
     * length cap and the coder still unknown. Null means the dump has no primitive data.
     */
    public String readString(int address) throws IOException {
        if (!session.hasPrimitiveData())
        {
            return null;
        }

        if (session.getRecord(address).getType() == HeapItemType.CHAR_ARRAY)
        {
            return readCharArray(address);
        }
        else
        {
            return readStringAt(address, -1, MODE_UNKNOWN);
        }
    }

    public String readCharArray(int arrayId) throws IOException
    {
        // smallHeap holds for pointer sizes up to 8; with compact strings as well this yields null
        // instead of text. A missing array yields an empty string.
        if (compactStrings && smallHeap)
        {
            // we do not support returning a correct value for this case
            return null;
        }

        ArrayElement arrayPrimitive = (ArrayElement) session.getHeapItem(arrayId);
        if (arrayPrimitive == null)
        {
            return "";
        }
        else
        {
            // The whole array is read (length -1) and the text ends at the first NUL, so chars a,
            // b, 0, c give "ab".
            char[] buffer = arrayPrimitive.readChars(session.getHeapReaderAlias(), 0, -1);
            int i;
            for (i = 0; i < buffer.length; i++)
            {
                if (buffer[i] == 0)
                {
                    break;
                }
            }
            return new String(buffer, 0, i);
        }
    }

    /**
     * Like readString, but always treats the address as a String instance without checking for a
     * char array record.
     */
    public String readStringNoFlag(int address) throws IOException {
        if (!session.hasPrimitiveData())
        {
            return null;
        }

        return readStringAt(address, -1, MODE_UNKNOWN);
    }

    /**
     * maxChars of -1 means the whole value. In the first two layouts the result never exceeds
     * count chars. The coder argument is used only in the third layout, where MODE_UNKNOWN makes
     * it come from the instance.
     */
    public String readStringAt(final int address, final int maxChars, byte coder) throws IOException {
        String result;

        AbstractBuffer heapBuffer = session.getHeapReaderAlias();
        // Layout with count and offset: the chars start at offset inside the value char array, and
        // the text is cut to count chars.
        if (countIndex > -1 && offsetIndex > -1)
        {
            HeapItem instanceDump = session.readItemByIndex(address, true);

            // Count and offset are read as boxed Integer and the array id as a boxed Long.
            Integer count = (Integer) instanceDump.getValues(heapBuffer).get(countIndex);
            if (count <= 0)
            {
                result = "";
            } else {
                int offset = (Integer) instanceDump.getValues(heapBuffer).get(offsetIndex);

                int length = maxChars;
                if (length == -1) {
                    length = count;
                }

                ArrayElement arrayPrimitive = (ArrayElement) session.getHeapItem(( int )(long) (Long) instanceDump.getValues(heapBuffer).get(valueIndex));
                if (arrayPrimitive != null && arrayPrimitive.getType() == HeapItemType.CHAR_ARRAY)
                {
                    char[] buffer = arrayPrimitive.readChars(heapBuffer, offset, length);

                    result = new String(buffer, 0, Math.min(buffer.length, count));
                }
                else
                {
                    result = ERROR_MARKER;
                }
            }
        }
        else if (countIndex > -1)
        {
            HeapItem instanceDump = session.readItemByIndex(address, true);

            Integer count = (Integer) instanceDump.getValues(heapBuffer).get(countIndex);

            // with compact strings, a non-negative count marks a compressed value,
            // the sign bit is masked off
            boolean compressed = compactStrings && count >= 0;

            if (count < 0)
            {
                // Example: a count of Integer.MIN_VALUE + 5 becomes 5, and since it was negative
                // before masking it is read as uncompressed chars.
                count &= Integer.MAX_VALUE;
            }

            if (count <= 0)
            {
                result = "";
            } else {

                int length = maxChars;
                if (length == -1) {
                    length = count;
                }

                ArrayElement arrayPrimitive = (ArrayElement) session.getHeapItem(( int )(long) (Long) instanceDump.getValues(heapBuffer).get(valueIndex));
                if (arrayPrimitive != null && arrayPrimitive.getType() == HeapItemType.CHAR_ARRAY)
                {
                    if (compressed) {

                        // Compressed values hold one byte per char, so length bytes are read,
                        // rounded up to an even number: length 5 reads 6 bytes.
                        byte[] bytes = arrayPrimitive.readBytes(heapBuffer, length + length % 2);

                        // The char count is the smallest of length, the even part of the bytes
                        // received, and count.
                        int charCount = Math.min(length, Math.min(bytes.length - bytes.length % 2, count));
                        char[] chars = new char[charCount];

                        // length is byte length, ignore last char if we only received half a char
                        for (int i = 0; i < chars.length; i++) {

                            int index = i;

                            // In a little-endian dump each pair of bytes is swapped: char 0 comes
                            // from byte 1 and char 1 from byte 0.
                            if (byteSwapped) {
                                if (index % 2 == 0) {
                                    index += 1;
                                } else {
                                    index -= 1;
                                }
                            }

                            chars[i] = (char) (bytes[index] & 0xFF);
                        }

                        result = new String(chars);
                    } else {
                        char[] chars = arrayPrimitive.readChars(heapBuffer, 0, length);

                        result = new String(chars, 0, Math.min(chars.length, count));
                    }
                }
                else
                {
                    result = ERROR_MARKER;
                }
            }
        }
        else
        {
            // the value may be a byte array together with a coder field
            int valueAddress;
            // Third layout. With a coder field and no coder given, both the array id and the coder
            // byte come from the instance. Otherwise the array is found by scanning the instance's
            // references for the value field, and the given coder is kept.
            if (coderIndex > -1 && coder == MODE_UNKNOWN)
            {
                HeapItem instanceDump = session.readItemByIndex(address, true);
                valueAddress = (int)(long) (Long) instanceDump.getValues(heapBuffer).get(valueIndex);
                coder = (Byte) instanceDump.getValues(heapBuffer).get(coderIndex);
            }
            else
            {
                valueAddress = findValueAddress(address);
            }

            ArrayElement arrayPrimitive = (ArrayElement) session.getHeapItem(valueAddress);
            if (arrayPrimitive == null)
            {
                result = "";
            }
            else if (arrayPrimitive.getType() == HeapItemType.CHAR_ARRAY)
            {
                // Char arrays ignore the coder, and byte arrays go through decodeBytes. An absent
                // array reads as an empty string.
                result = new String(arrayPrimitive.readChars(heapBuffer, 0, maxChars));
            } else if (arrayPrimitive.getType() == HeapItemType.BYTE_ARRAY) {
                result = new String(decodeBytes(arrayPrimitive.readBytes(heapBuffer, maxChars), coder));
            } else {
                result = ERROR_MARKER;
            }
        }
        return result;
    }

    /**
     * Returns the target of the reference whose field id equals valueIndex, or -1 when none was
     * seen. The visitor returns false at the match, and tempResult is reset on every call.
     */
    public int findValueAddress(int address) throws IOException {
        tempResult[0] = -1;
        session.scanRecord(address, new RecordVisitor() {
            @Override
            public boolean visitReference(int target, int fieldId, boolean weak) throws IOException {
                if (fieldId == valueIndex) {
                    tempResult[0] = target;
                    return false;
                }
                return true;
            }
        });
        return tempResult[0];
    }

    /**
     * Each byte is zero-extended, so byte -23 becomes char 0xE9 instead of a negative value.
     */
    private static char[] latin1ToChars(byte[] bytes)
    {
        char[] result = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
        {
            result[i] = (char) (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * Two bytes make one char, shifted by hiByteShift and loByteShift, and an odd trailing byte is
     * dropped. With the defaults 0 and 8, bytes 0x41, 0x00 give 0x0041.
     */
    private char[] utf16ToChars(byte[] bytes)
    {
        char[] chars = new char[bytes.length >> 1];
        for (int i = 0; i < chars.length; i++)
        {
            int baseIndex = i << 1;
            chars[i] = (char) ((((int)bytes[baseIndex++]) & 0xFF) << hiByteShift |
                    ((((int)bytes[baseIndex]) & 0xFF) << loByteShift));
        }
        return chars;
    }
}
