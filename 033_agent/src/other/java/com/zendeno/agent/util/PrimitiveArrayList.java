/*
 * Presents a primitive array as a read-only List of boxed values, so Evaluation can compare it
 * element by element with boxed arrays parsed from filter text. The constructor keeps a reference
 * to the array in the one field matching its element type and records the JVMPI type code. get
 * switches on that code to box the element at an index. Since only get and size are defined, the
 * list cannot be modified through it.
 */
package com.zendeno.agent.util;

import java.util.AbstractList;

public class PrimitiveArrayList extends AbstractList
{
    /**
     * Only the field matching typeCode is set; the others stay null.
     */
    private boolean bs[];
    private char cs[];
    private float fs[];
    private double ds[];
    private byte bys[];
    private short shs[];
    private int is[];
    private long ls[];

    private int length;
    /**
     * Stays 0 when the constructor got no primitive array, and 0 matches no JVMPI code.
     */
    private int typeCode;

    public PrimitiveArrayList(Object array)
    {
        // Null, object arrays and non-array values fall through every test and leave typeCode and
        // length at 0, so the list is empty and get returns null.
        if (array instanceof boolean[])
        {
            bs = (boolean[])array;
            typeCode = Evaluation.JVMPI_BOOLEAN;
            length = bs.length;
        }
        else
        {
            if (array instanceof char[])
            {
                cs = (char[])array;
                typeCode = Evaluation.JVMPI_CHAR;
                length = cs.length;
            }
            else
            {
                if (array instanceof float[])
                {
                    fs = (float[])array;
                    typeCode = Evaluation.JVMPI_FLOAT;
                    length = fs.length;
                }
                else
                {
                    if (array instanceof double[])
                    {
                        ds = (double[])array;
                        typeCode = Evaluation.JVMPI_DOUBLE;
                        length = ds.length;
                    }
                    else
                    {
                        if (array instanceof byte[])
                        {
                            bys = (byte[])array;
                            typeCode = Evaluation.JVMPI_BYTE;
                            length = bys.length;
                        }
                        else
                        {
                            if (array instanceof short[])
                            {
                                shs = (short[])array;
                                typeCode = Evaluation.JVMPI_SHORT;
                                length = shs.length;
                            }
                            else
                            {
                                if (array instanceof int[])
                                {
                                    is = (int[])array;
                                    typeCode = Evaluation.JVMPI_INT;
                                    length = is.length;
                                }
                                else
                                {
                                    if (array instanceof long[])
                                    {
                                        ls = (long[])array;
                                        typeCode = Evaluation.JVMPI_LONG;
                                        length = ls.length;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluation.evalPrimitive compares this with the requested type before comparing any
     * elements.
     */
    public int getTypeCode()
    {
        return typeCode;
    }

    /**
     * Each call boxes a new object, except booleans, which use the shared Boolean constants. An
     * index outside the array throws ArrayIndexOutOfBoundsException from the backing array, and a
     * typeCode of 0 returns null.
     */
    public Object get(int index)
    {
        switch (typeCode)
        {
            case (Evaluation.JVMPI_BOOLEAN):
                return bs[index] ? Boolean.TRUE : Boolean.FALSE;
            case (Evaluation.JVMPI_CHAR):
                return new Character(cs[index]);
            case (Evaluation.JVMPI_FLOAT):
                return new Float(fs[index]);
            case (Evaluation.JVMPI_DOUBLE):
                return new Double(ds[index]);
            case (Evaluation.JVMPI_BYTE):
                return new Byte(bys[index]);
            case (Evaluation.JVMPI_SHORT):
                return new Short(shs[index]);
            case (Evaluation.JVMPI_INT):
                return new Integer(is[index]);
            case (Evaluation.JVMPI_LONG):
                return new Long(ls[index]);
        }
        return null;
    }

    /**
     * The length is captured at construction. The array is referenced, not copied, so element
     * changes show through, but the size stays fixed.
     */
    public int size()
    {
        return length;
    }
}
