package com.zendeno.core.engine;

/**
 * Converts between the virtual addresses stored in a stream and the physical addresses used
 * inside the heap analysis.
 */
public interface AddressTranslator
{
	long toVirtual(long physical);

	long toPhysical(long virtual);
}
