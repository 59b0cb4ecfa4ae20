/*
 * Adds packed long and int reads to DataInput; readPackedInt declares no IOException.
 */
package com.zendeno.agent.util;

import java.io.DataInput;
import java.io.IOException;

public interface PackedDataInput extends DataInput
{
    long readPackedLong() throws IOException;

    long readPackedLongWidth(int width) throws IOException;

    int readPackedInt();
}
