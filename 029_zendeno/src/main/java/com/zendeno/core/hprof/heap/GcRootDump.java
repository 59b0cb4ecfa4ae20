/*
 * Reads one GC root record: a tag byte mapped to a ReferenceType by fromId, then the object
 * pointer, then trailing fields whose layout depends on the type.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ReferenceType;

import java.io.IOException;

public class GcRootDump extends HeapItemRef {

	public GcRootDump() {
	}

	public GcRootDump(ReferenceType type, int id) {
		this.type = type;
		this.id = id;
	}

	@Override
	public void readRoot(AbstractHeapAnalysis heapAnalysis) throws IOException {
		AbstractBuffer buffer = heapAnalysis.getHeapReader();
		type = fromId(buffer.readUnsignedByte());
		id = buffer.readPointer();
		// JNI_GLOBAL skips a pointer. THREAD_BLOCK and NATIVE_STACK read one int, JNI_LOCAL and
		// JAVA_FRAME read two, and THREAD_OBJECT reads two and drops the second. The remaining
		// types read nothing more.
		switch (type) {
		case JNI_GLOBAL:
			buffer.skipBytes(buffer.getPointerSize());
			break;
		case THREAD_BLOCK:
		case NATIVE_STACK:
			sourceId = buffer.readInt();
			break;
		case JNI_LOCAL:
		case JAVA_FRAME:
			sourceId = buffer.readInt();
			detail = buffer.readInt();
			break;
		case THREAD_OBJECT:
			sourceId = buffer.readInt();
			// skip stack trace serial
			buffer.readInt();
			break;
		case MONITOR_USED:
		case STICKY_CLASS:
		case UNKNOWN:
			break;
		default:
			throw new RuntimeException("unknown root type" + type);
		}
	}

	// maps a GC root tag to its reference type
	private static ReferenceType fromId(int id) {
		ReferenceType type;
		// Tags 0x89 to 0x8D map to UNKNOWN and read no trailing fields, while 0x8E shares the
		// two-int layout of JNI_LOCAL. Any other tag throws, which stops the read.
		switch (id) {
		case 0xFF: type = ReferenceType.UNKNOWN; break;
		case 0x01: type = ReferenceType.JNI_GLOBAL; break;
		case 0x8E: // fall through
		case 0x02: type = ReferenceType.JNI_LOCAL; break;
		case 0x03: type = ReferenceType.JAVA_FRAME; break;
		case 0x04: type = ReferenceType.NATIVE_STACK; break;
		case 0x05: type = ReferenceType.STICKY_CLASS; break;
		case 0x06: type = ReferenceType.THREAD_BLOCK; break;
		case 0x07: type = ReferenceType.MONITOR_USED; break;
		case 0x08: type = ReferenceType.THREAD_OBJECT; break;

		case 0x89: // fall through;
		case 0x8A: // fall through;
		case 0x8B: // fall through;
		case 0x8C: // fall through;
		case 0x8D: // fall through;
			type = ReferenceType.UNKNOWN; break;
		default: throw new RuntimeException("root type not found " + id);
		}
		return type;
	}

}
