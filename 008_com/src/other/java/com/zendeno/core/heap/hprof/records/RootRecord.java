/*
 * Reads one GC root entry. The tag byte selects a RefType, the object id follows, and the bytes
 * after it are skipped by an amount that depends on that type.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.core.heap.io.HprofReader;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.model.RefType;

import java.io.IOException;

public class RootRecord extends HeapEntry{

    @Override
    public void readFrom(HeapAccess snapshot) throws IOException {
		HprofReader in = snapshot.getReader();
		type = toRootType(in.readUnsignedByte());
		id  = in.readId();
		in.skipBytes(rootSize(in));
	}

	/**
	 * Several tags share a RefType, and 0x08 maps to JAVA_FRAME, so its trailing bytes are sized
	 * as a frame's; any tag not listed throws.
	 */
	private static RefType toRootType(int tag) {
		switch (tag) {
			case 0xff: return RefType.UNKNOWN; 
			case 0x01: return RefType.JNI_GLOBAL; 
			case 0x02: return RefType.JNI_LOCAL; 
			case 0x03: return RefType.JAVA_FRAME; 
			case 0x04: return RefType.NATIVE_STACK; 
			case 0x05: return RefType.STICKY_CLASS; 
			case 0x06: return RefType.THREAD_BLOCK; 
			case 0x07: return RefType.MONITOR_USED; 
			case 0x08: return RefType.JAVA_FRAME; // thread obj 
			case 0x89: return RefType.UNKNOWN; 
			case 0x8a: return RefType.UNKNOWN; 
			case 0x8b: return RefType.UNKNOWN; 
			case 0x8c: return RefType.UNKNOWN; 
			case 0x8d: return RefType.UNKNOWN; 
			case 0x8e: return RefType.JNI_LOCAL; 
		}
		throw new RuntimeException("root type not found " + tag);
	}

	/**
	 * Sizes come from the mapped type, not the raw tag: e.g. tag 0x8e becomes JNI_LOCAL and skips
	 * 8 bytes, while JNI_GLOBAL skips one id.
	 */
	private int rootSize(HprofReader in) {
		switch (type) {
			case UNKNOWN: 
			case STICKY_CLASS: 
			case MONITOR_USED: 
                return 0;
			case JAVA_FRAME: 
			case JNI_LOCAL: 
                return 8;
			case JNI_GLOBAL: 
                return in.idSize();
			case NATIVE_STACK: 
			case THREAD_BLOCK: 
                return 4;
			default:
                throw new RuntimeException("unknown root type" + type);
		}
	}


}
