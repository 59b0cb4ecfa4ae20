/*
 * Reads one root sub-record: process reads the tag byte, maps it to a ReferenceKind, reads the
 * object id into offset, then reads only the extra fields that kind carries.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.heap.tag.HprofTags;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

/**
 * Reads a root record of a heap dump.
 */
public class RootRecord extends HeapRecord {
    /**
     * Maps a root tag to the kind of root reference.
     */
	private static ReferenceKind rootTypeOf(int tagId) {
		// Several tags share a kind, so rootVmInternal reads as JNI_LOCAL. Any tag not listed,
		// rootUnknownRecord included, throws.
		switch (tagId) {
		case HprofTags.rootUnknown:
		case HprofTags.rootJniMonitor:
		case HprofTags.rootJniSticky:
		case HprofTags.rootNativeMonitor:
        case HprofTags.rootReferenceCleanup:
        case HprofTags.rootUnknownAlt:
			return ReferenceKind.UNKNOWN;
		case HprofTags.rootJniGlobal:
			return ReferenceKind.JNI_GLOBAL;
		case HprofTags.rootJniLocal:
        case HprofTags.rootVmInternal:
			return ReferenceKind.JNI_LOCAL;
		case HprofTags.rootJavaFrame:
			return ReferenceKind.JAVA_FRAME;
		case HprofTags.rootNativeStack:
			return ReferenceKind.NATIVE_STACK;
		case HprofTags.rootStickyClass:
			return ReferenceKind.STICKY_CLASS;
		case HprofTags.rootThreadBlock:
			return ReferenceKind.THREAD_BLOCK;
		case HprofTags.rootMonitorUsed:
			return ReferenceKind.MONITOR_USED;
		case HprofTags.rootThreadObject:
			return ReferenceKind.THREAD_OBJECT;
		default:
			throw new RuntimeException("root type not found " + tagId);
		}
	}

	@Override
    public void process(HeapAnalysis analysis) throws IOException {
		final HeapDataReader is = analysis.getObjectStore();
        type = rootTypeOf(is.readUnsignedByte());
		offset = is.readId();
		// Each case must consume exactly the kind's remaining bytes so the stream sits at the next
		// record; UNKNOWN, MONITOR_USED and STICKY_CLASS have none.
		switch (type) {
		case UNKNOWN:
		case MONITOR_USED:
		case STICKY_CLASS:
			break;
		case JNI_GLOBAL:
			// The second id is skipped, not kept.
			is.skipBytes(is.idSize());
			break;
		case THREAD_BLOCK:
		case NATIVE_STACK:
			start = is.readInt();
			break;
		case JAVA_FRAME:
		case JNI_LOCAL:
			start = is.readInt();
			end = is.readInt();
			break;
		case THREAD_OBJECT:
			// Only the first int is kept, in start; the second is read and discarded.
			start = is.readInt();
			is.readInt();
			break;
		default:
			throw new RuntimeException("unknown root type" + type);
		}
	}
}
