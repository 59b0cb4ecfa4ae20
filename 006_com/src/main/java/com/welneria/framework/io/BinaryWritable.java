/*
 * Contract for objects that serialize themselves onto a little-endian stream.
 */
package com.welneria.framework.io;

import java.io.IOException;

public interface BinaryWritable {
	
	public void writeTo(LittleEndianOutputStream os) throws IOException;

}
