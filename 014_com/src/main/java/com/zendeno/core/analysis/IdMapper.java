/*
 * Converts between object addresses and indexes in both directions.
 */
package com.zendeno.core.analysis;

public interface IdMapper {
   long toIndex(long address);

   long toAddress(long index);
}
