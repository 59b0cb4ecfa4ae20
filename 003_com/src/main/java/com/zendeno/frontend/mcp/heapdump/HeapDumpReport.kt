package com.zendeno.frontend.mcp.heapdump

import it.unimi.dsi.fastutil.ints.IntArrayList as IntCollections
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import com.zendeno.core.base.CommandType
import com.zendeno.core.snapshot.ItemListResult
import com.zendeno.core.analysis.data.DumpInfo
import com.zendeno.core.analysis.data.HeapObjectsResult
import com.zendeno.core.comm.responses.MethodMappingProvider
import com.zendeno.core.analysis.request.heap.BiggestObjectsRequest
import com.zendeno.core.analysis.request.heap.ClassesRequest
import com.zendeno.core.analysis.request.heap.FilterStatsRequest
import com.zendeno.core.analysis.request.heap.RetainedStatsRequest
import com.zendeno.core.model.ClassData
import com.zendeno.core.model.ClassInfo
import com.zendeno.core.heap.HeapObject
import com.zendeno.frontend.mcp.ProfilerMcpServer
import com.zendeno.frontend.mcp.tools.MissingArgumentException
import com.zendeno.frontend.mcp.tools.McpDataType
import com.zendeno.frontend.mcp.tools.SnapshotSession2
import com.zendeno.frontend.mcp.tools.Subsystem
import com.zendeno.frontend.mcp.tools.prefixTopN
import com.zendeno.frontend.mcp.tools.writeStringIfPresent

import java.io.StringWriter
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import tools.jackson.core.JsonGenerator

/**
 * Builds heap dump views (biggest objects, retained classes, classes) and their
 * JSON responses.
 */
object HeapDumpReport {

    private const val FILTER_STATS_FIELD = "filterStats"

    /** Maximum number of biggest objects returned in a single get_heap_data response. */
    private val maxBiggestObjects = System.getProperty("zendeno.mcpMaximumBiggestObjects")?.toIntOrNull() ?: 50
    // 3 minutes
    private val heapTimeoutSeconds = System.getProperty("zendeno.mcpHeapTimeoutSeconds")?.toLongOrNull() ?: 180

    /**
     * The cached pool only ever runs filtered biggest-object calculations so that they can be
     * abandoned on timeout.
     */
    private val executor = Executors.newCachedThreadPool()

    /**
     * Returns the requested [view] of the current heap dump.
     *
     * If [packageFilter] is supplied, classes that match any of its entries are returned.
     *  The given value is a comma separated list of class names or prefixes of class names. Each entry is treated
     * as a prefix; a trailing asterisk is ignored.
     *
     * If [view] is [HeapView.RETAINED_CLASSES], [biggestObjectId] must refer to an object id from
     * a previous [HeapView.BIGGEST_OBJECTS] result.
     */
    fun getHeapData(session: SnapshotSession2, view: HeapView, packageFilter: String, biggestObjectId: Long?): String {
        // Activated before every view so the session's heap dump data is ready for the analysis
        // requests that follow.
        session.activate(Subsystem.HEAP_DUMP)
        return when (view) {
            HeapView.BIGGEST_OBJECTS -> getBiggestObjectsData(session, packageFilter)
            HeapView.RETAINED_CLASSES -> {
                if (biggestObjectId == null)
                    throw MissingArgumentException("biggestObjectId must be supplied for view: '${HeapView.RETAINED_CLASSES}'")
                getRetainedClassesData(session, biggestObjectId, packageFilter)
            }
            HeapView.CLASSES -> {
                buildClassesJson(session, packageFilter)
            }
        }
    }

    /**
     * Returns the classes retained by an object from a previous biggest objects result.
     */
    private fun getRetainedClassesData(session: SnapshotSession2, biggestObjectId: Long, packageFilter: String): String {
        val biggestObjectsMcpRec = session.getRecord(biggestObjectId)
        // Rejects ids that were issued for any other view, because only biggest-object records
        // hold an internal object id usable for a retained-stats request.
        if (biggestObjectsMcpRec.dataType.subsystem != Subsystem.HEAP_DUMP || biggestObjectsMcpRec.dataType.viewType != HeapView.BIGGEST_OBJECTS)
            throw MissingArgumentException("Provided ID is no biggest object ID")
        val objectId = biggestObjectsMcpRec.internalId
        // The cache key pairs the internal object id with the filter, so each object and filter
        // combination is computed once per session and is kept apart from the biggest objects
        // list, which uses 0 in the same slot.
        val dataType = McpDataType(Subsystem.HEAP_DUMP, HeapView.BIGGEST_OBJECTS, null, objectId, packageFilter)
        return session.fetchOrCompute(dataType) {
            buildRetainedStatsJson(session, objectId, packageFilter)
        }
    }

    /**
     * Builds and returns the biggest objects.
     * If a package filter is supplied, the call will be run asynchronously and with a timeout. In case of a timeout,
     * the current task will get cancelled, the biggest objects of the complete heap dump are returned and
     * a warning will be added to the result.
     */
    private fun getBiggestObjectsData(session: SnapshotSession2, packageFilter: String): String {
        // The 0 in this key marks the whole biggest objects list; retained-class requests put the
        // object id in the same position.
        val dataType = McpDataType(Subsystem.HEAP_DUMP, HeapView.BIGGEST_OBJECTS, null, 0, packageFilter)
        return session.fetchOrCompute(dataType) {
            buildBiggestObjectsFiltered(packageFilter, session, dataType)
        }
    }

    private fun buildBiggestObjectsFiltered(
        packageFilter: String,
        session: SnapshotSession2,
        dataType: McpDataType
    ): String {
        // Without a filter the work runs directly on the calling thread with no timeout; only
        // filtered requests go through the executor.
        if (packageFilter.isBlank())
            return buildBiggestObjectsJson(session, packageFilter, dataType)
        val task = executor.submit(Callable {
            buildBiggestObjectsWithFilter(session, packageFilter, dataType)
        })
        return try {
            task.get(heapTimeoutSeconds, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            // Only the caller stops waiting when get times out, so the running analysis task is
            // cancelled explicitly before the unfiltered computation starts on this thread.
            session.settings.currentTask().cancel()
            // Falls back to the whole heap by passing an empty filter, which skips dataset
            // creation and uses dataset 0; the warning tells the client the filter was not
            // applied.
            buildBiggestObjectsJson(
                session,
                "",
                dataType,
                "A timeout occurred while calculating biggest objects with the package filter '$packageFilter'. Returning biggest objects for the complete heap dump."
            )
        } catch (e: ExecutionException) {
            // Unwraps the failure so callers see the exception thrown by the computation itself
            // rather than the executor's wrapper; the wrapper is rethrown only when it carries no
            // cause.
            throw e.cause ?: e
        }
    }

    private fun buildBiggestObjectsWithFilter(
        session: SnapshotSession2,
        packageFilter: String,
        dataType: McpDataType
    ) = buildBiggestObjectsJson(session, packageFilter, dataType)

    private fun buildBiggestObjectsJson(session: SnapshotSession2, packageFilter: String, dataType: McpDataType, warning: String? = null): String {
        val baos = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(baos).use {
            it.writeStartObject()
            it.writeStringIfPresent("warning", warning)
            session.snapshot.heapInfo?.writeTo(it, "heapDumpStats")
            var datasetId = 0
            if (packageFilter.isNotBlank()) {
                val filteredClassEntries = mutableListOf<ClassData>()
                forEachMatchingClass(session.data, packageFilter) { addToList(filteredClassEntries, it) }
                // Builds a dataset restricted to the matching classes; its datasetId then scopes
                // the biggest-objects query below instead of the default 0.
                val dumpInfo = session.settings.execute(
                    CommandType.HEAP_DUMP_CREATE_DATASET,
                    FilterStatsRequest(0, filteredClassEntries, false)
                ) as DumpInfo
                HeapDumpInfo.fromDumpInfo(dumpInfo, packageFilter).writeTo(it, FILTER_STATS_FIELD)
                datasetId = dumpInfo.datasetId
            }
            val biggestObjectsResult = session.settings.execute(
                CommandType.HEAP_DUMP_DATA_BIGGEST_OBJECTS,
                BiggestObjectsRequest(datasetId, false, false)
            ) as HeapObjectsResult
            val biggest = biggestObjectsResult.heapObjects
            val byRetained = biggest.sortedWith(BiggestObjectComparator())
            // The array name is built from the full list and the limit, while only the first
            // maxBiggestObjects entries are written below.
            it.writeArrayPropertyStart(prefixTopN("biggestObjects", byRetained, maxBiggestObjects))
            byRetained.take(maxBiggestObjects).forEach { o ->
                it.writeStartObject()
                // The exposed id is a session-scoped value mapped from the internal object id, so
                // clients can pass it back as biggestObjectId and have it resolved through
                // session.getRecord.
                it.writeNumberProperty("id", session.getMetricValue(dataType, o.id.toInt()))
                it.writeStringProperty("class", o.className)
                it.writeNumberProperty("retainedSize", o.retainedSize)
                it.writeNumberProperty("shallowSize", o.shallowSize)
                it.writeEndObject()
            }
            it.writeEndArray()
            if (byRetained.isNotEmpty())
                it.writeStringProperty(
                    "suggestedNextTools",
                    "get_heap_data with a biggestObjectId to see retained classes"
                )
            it.writeEndObject()
        }
        return baos.toString()
    }

    /**
     * Builds and returns all classes for the package filter.
     */
    private fun buildClassesJson(session: SnapshotSession2, packageFilter: String): String {
        val baos = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(baos).use {
            it.writeStartObject()
            session.snapshot.heapInfo?.writeTo(it, "heapDumpStats")
            writeClasses(it, session, 0, packageFilter)
            if(packageFilter.isBlank())
                it.writeStringProperty("suggestedNextTools", "get_heap_data with view: '${HeapView.CLASSES}' and a packageFilter to focus on classes of interest.")
            it.writeEndObject()
        }
        return baos.toString()
    }

    /**
     * Writes the classes (with the biggest shallow sizes) to a JSON array with the name "classes"
     *
     * @param jsonGenerator used to write the result
     * @param session the current snapshot session
     * @param datasetId the id of the dataset to use
     * @param packageFilter a package filter - if not blank the returned data is filtered by the supplied package name(s). Multiple packages should be comma-separated.
     */
    private fun writeClasses(jsonGenerator: tools.jackson.core.JsonGenerator, session: SnapshotSession2, datasetId: Int, packageFilter: String) {
        val classesResult = session.settings.execute(CommandType.HEAP_DUMP_DATA_CLASSES, ClassesRequest(datasetId, false)) as ItemListResult
        var classEntries = classesResult.entries
            .sortedWith(ShallowSizeComparator())
        if (packageFilter.isNotBlank()) {
            classEntries = filterClassesByPackage(session.data, packageFilter, classEntries)
            sumStats(classEntries, packageFilter).writeTo(jsonGenerator, FILTER_STATS_FIELD)
        }
        // The property name comes from prefixTopN with the full entry count, while only the first
        // MAX_CLASSES entries are written.
        jsonGenerator.writeArrayPropertyStart(prefixTopN("classes", classEntries, HeapDataTool.maxClasses))
        // The list is already sorted by ShallowSizeComparator, which orders the same way, so this
        // second sort keeps the same order, largest shallow size first.
        classEntries.sortedWith(ShallowSizeOrderComparator())
            .take(HeapDataTool.maxClasses)
            .forEach { writeClassEntry(jsonGenerator, it, "shallowSize") }
        jsonGenerator.writeEndArray()
    }

    /**
     * Writes one class entry (name, [sizeField], number of instances) to the supplied [jsonGenerator].
     *
     * @param jsonGenerator destination generator (within an object or array context)
     * @param entry the class entry to write
     * @param sizeField name of the size field, e.g. "shallowSize" or "retainedSize"
     */
    fun writeClassEntry(jsonGenerator: JsonGenerator, entry: ClassData, sizeField: String) {
        jsonGenerator.writeStartObject()
            .writeStringProperty("name", entry.getName(null))
            .writeNumberProperty(sizeField, entry.shallowSize)
            .writeNumberProperty("count", entry.instanceCount)
            .writeEndObject()
    }

    private fun sumStats(classEntries: List<ClassData>, packageFilter: String): HeapDumpInfo {
        var totalShallowSize = 0L
        var totalObjects = 0L
        var totalClasses = 0L
        for (classEntry in classEntries) {
            // totalClasses adds the number of object types of each entry (one for a class), not
            // the number of entries in the list.
            totalClasses += classEntry.types.size
            totalShallowSize += classEntry.shallowSize
            totalObjects += classEntry.instanceCount
        }
        return HeapDumpInfo(packageFilter, totalShallowSize, totalObjects, totalClasses)
    }

    private fun addToList(filteredClassEntries: MutableList<ClassData>, clazz: ClassInfo) {
        filteredClassEntries.add(ClassData().apply { setName(clazz.name) })
    }

    private fun matchesPrefix(classNames: Array<String>, function: (ClassInfo) -> Unit, it: ClassInfo) {
        val className = it.name
        // Plain prefix test on the full class name, so "com.foo" also matches "com.foobar.X".
        if (classNames.any { className.startsWith(it) })
            function(it)
    }

    /**
     * This function iterates over all classes of the supplied SnapshotSource and calls the supplied function for
     * each class that matches the supplied package filter.
     * The package filter must contain one or more comma-separated class names or class name prefixes. A class matches
     * if its name starts with one of the supplied class name prefixes.
     *
     * @param source SnapshotSource containing the classes
     * @param packageFilter comma-separated list of class names or class name prefixes
     * @param function consumer which is called for each matching class
     */
    private fun forEachMatchingClass(source: MethodMappingProvider, packageFilter: String, function: (ClassInfo) -> Unit) {
        // A blank filter means no class is reported, so callers must check for a blank filter
        // themselves when it should mean all classes.
        if (packageFilter.isBlank())
            return
        // Each entry is trimmed and loses one trailing asterisk; "java.util.*, org.foo" becomes
        // prefixes "java.util." and "org.foo". An empty entry such as the one after a trailing
        // comma becomes "" and matches every class.
        val classNames = packageFilter.split(",")
            .map { it.trim().removeSuffix("*") }
            .toTypedArray()
        source.allClassDescs.filterNotNull().forEach { matchesPrefix(classNames, function, it) }
    }

    /** Returns the entries in the supplied [classEntries] list that match the supplied package filter.
     *  @param source SnapshotSource containing the classes
     *  @param packageFilter comma-separated list of class names or class name prefixes
     *  @param classEntries list of class entries to filter
     *  @return list of class entries that match the package filter
     */
    fun filterClassesByPackage(
        source: MethodMappingProvider,
        packageFilter: String,
        classEntries: List<ClassData>
    ): List<ClassData> {
        val filteredClassesIds = LongOpenHashSet()
        forEachMatchingClass(source, packageFilter) { addToFilter(filteredClassesIds, it) }
        // Matching ids are collected first, which lets each entry be checked with a hash lookup
        // instead of comparing every prefix against every entry.
        return classEntries.filter { filteredClassesIds.contains(it.classId) }
    }

    private fun addToFilter(filteredClassesIds: LongOpenHashSet, clazz: ClassInfo) {
        filteredClassesIds.add(clazz.id)
    }

    private fun buildRetainedStatsJson(
        session: SnapshotSession2,
        objectId: Int,
        packageFilter: String
    ): String {
        val baos = StringWriter()
        ProfilerMcpServer.jsonMapper.createGenerator(baos).use {
            it.writeStartObject()
            // Creates a dataset made of what this single object retains; the classes written next
            // are taken from that dataset rather than the whole heap.
            val dumpInfo = session.settings.execute(
                CommandType.HEAP_DUMP_CREATE_DATASET,
                RetainedStatsRequest(0, IntCollections.wrap(intArrayOf(objectId)))
            ) as DumpInfo
            HeapDumpInfo.fromDumpInfo(dumpInfo).writeTo(it, "retainedStats")
            writeClasses(it, session, dumpInfo.datasetId, packageFilter)
            it.writeEndObject()
        }
        return baos.toString()
    }

    class BiggestObjectComparator : Comparator<HeapObject?> {
        override fun compare(o: HeapObject?, o1: HeapObject?): Int {
            // The arguments are swapped to sort in descending order, largest retained size first;
            // null elements throw.
            return compareValues(o1!!.retainedSize, o!!.retainedSize)

        }

    }


    class ShallowSizeComparator : Comparator<ClassData?> {
        override fun compare(o: ClassData?, o1: ClassData?): Int {
            // Descending by shallow size; null elements throw.
            return compareValues(o1!!.shallowSize, o!!.shallowSize)
        }
    }

    class ShallowSizeOrderComparator : Comparator<ClassData?> {
        override fun compare(o: ClassData?, o1: ClassData?): Int {
            return compareValues(o1!!.shallowSize, o!!.shallowSize)
        }
    }
}
