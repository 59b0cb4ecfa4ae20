/*
 * Integer tag codes for heap dump sub-records, in three groups: root kinds, dump records and extra
 * root tags, which the record readers use to choose a parser.
 */
package com.zendeno.core.heap.tag;

public abstract class HprofTags {
	public static final int
		rootUnknown = 0xff,
		rootJniGlobal = 1,
		rootJniLocal = 2,
		rootJavaFrame = 3,
		rootNativeStack = 4,
		rootStickyClass = 5,
		rootThreadBlock = 6,
		rootMonitorUsed = 7,
		rootThreadObject = 8;

	public static final int
		classDump = 0x20, //32
		instanceDump = 0x21, //33
		objectArrayDump = 0x22, //34
		primitiveArrayDump = 0x23, //35
		heapDumpInfo = 0xfe;

	public static final int
		rootUnknownAlt = 0x89, //137
		rootJniMonitor = 0x8a,
		rootJniSticky = 0x8b,
		rootNativeMonitor = 0x8c,
		rootReferenceCleanup = 0x8d,
		rootVmInternal = 0x8e,
		rootUnknownRecord = 0x90;

	public static final int
		primitiveArrayNoData = 0xc3; //195

	/**
	 * Returns false for the dump record and heap info tags, true for all other tags.
	 */
	public static boolean isObjectTag(int tag) {
		// The no-data primitive array tag also gives false, so 0xc3 is treated like 0x23 here.
		return tag != classDump && tag != instanceDump && tag != objectArrayDump
				&& tag != primitiveArrayDump && tag != heapDumpInfo && tag != primitiveArrayNoData;
	}
}
