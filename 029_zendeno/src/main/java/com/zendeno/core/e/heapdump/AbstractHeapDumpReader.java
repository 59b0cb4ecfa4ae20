/*
 * Opens a heap dump stored in a file region and reads it back. create picks a concrete reader;
 * doLoad parses the header and then hands off to scanning, the readExtraIds hook and reference
 * calculation; visit replays the records after the header to a visitor. doLoad reads the header
 * field by field, and visit skips it by recomputing its length in headerSize, so the two must
 * change together. The analysis flags decide which optional header booleans exist. On close the
 * backing file can be deleted, and the deletion is postponed to JVM exit when it fails.
 */
package com.zendeno.core.e.heapdump;

import com.zendeno.core.config.VersionedInt;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.RemoteSession;
import com.zendeno.core.mapping.NoopSink;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AnalysisOptions;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.heapdump.HeapDumpFile;
import com.zendeno.core.e.instance.GcRootDump;
import com.zendeno.core.e.instance.HeapDumpReader;
import com.zendeno.core.heap2.ReferenceType;

import java.io.File;
import java.io.IOException;

public abstract class AbstractHeapDumpReader extends AbstractHeapAnalysis {

    private static final int FORMAT_VERSION = 2;
    private final boolean deleteOnClose;

    /**
     * Covers the whole file from offset 0, marks it for deletion on close, takes the version from
     * the connection and loads structure only, with no read context, options or create location.
     */
    public static AbstractHeapAnalysis open(File file, BaseConnection connection) throws IOException {
        return create(file, 0, file.length(), true, connection, null, connection.getProtocolVersion(), false, null, null, true);
    }

    public static AbstractHeapAnalysis create(File file, long beginPosition, long length, boolean deleteOnClose, BaseConnection connection,
    			ReadContext ctx,int version,boolean bTempDump,AnalysisOptions options,File createLocation,boolean loadStructureOnly) throws IOException {
        // A null file yields null rather than an exception, so callers must check the result.
        if (file == null) return null;
        // Without a caller context an identity context is used, so ids and addresses are taken
        // exactly as read from the dump.
        if (ctx == null) ctx = new ReadContext() {
            @Override
            public long mapId(long id) {
                return id;
            }

            @Override
            public long mapAddress(long id) {
                return id;
            }
        };

        // Only a version of 60 or more together with the new-format option selects HeapDumpFile;
        // for example version 59 always gets HeapDumpReader, whatever the option says.
        if (version >= 60 && connection.getOptions().isNewDumpFormat()) {
            return new HeapDumpFile(file, beginPosition, length, deleteOnClose, connection, ctx, version, bTempDump, options, createLocation,loadStructureOnly);
        }
        else {
            return new HeapDumpReader(file, beginPosition, length, deleteOnClose, connection, ctx, version, bTempDump, options, createLocation,loadStructureOnly);
        }
    }

    protected AbstractHeapDumpReader(File dumpFile, long beginPosition, long length, boolean deleteOnClose,
                                     BaseConnection dumpSource, ReadContext readContext, int dumpVersion,
                                     ObjectDispatcher dispatcher,boolean bTempDump,AnalysisOptions options,File createLocation,boolean loadStructureOnly) throws IOException {
        // The superclass gets an end offset rather than a length, so the region read runs from
        // beginPosition to beginPosition + length.
        super(dumpFile, beginPosition, beginPosition + length, dumpSource, readContext, dumpVersion, dispatcher, loadStructureOnly,new NoopSink());
        this.deleteOnClose = deleteOnClose;
        // initialize runs inside this constructor, before any subclass constructor body, so
        // overrides such as HeapDumpReader.initialize can rely only on state they set themselves.
        initialize(options, createLocation, bTempDump);
    }

    @Override
    protected boolean hasStableClassIds(int contentVersion) {
        return true;
    }

    @Override
    protected boolean doLoad() throws IOException {

        initClassDescsByType();

        heapReader.setPosition(0);

        // An empty region reports failure before any header field is read.
        if (heapReader.getLength() <= 0) return false;

        int countInfo = heapReader.readInt();

        // From analysis flags 56 on, the second argument is fixed at 8; older dumps pass the int
        // read from the stream twice.
        setFormat(countInfo, getAnalysisFlags()>=56?8:countInfo);

        // Each read advances the reader, so the order and flag thresholds here must match
        // headerSize, which visit uses to skip this header.
        storedFlag = heapReader.readBoolean();
        if (getAnalysisFlags()>=41) loadedFlag = heapReader.readBoolean();
        dataItemCache.read(heapReader, getAnalysisFlags());

        primitiveData = heapReader.readBoolean();
        includeSoft = heapReader.readBoolean();
        if (getAnalysisFlags()>=43) {
            includePhantom = heapReader.readBoolean();
            includeWeakRefs = heapReader.readBoolean();
            includeFinalizer = heapReader.readBoolean();
            if (getAnalysisFlags()>=48) referencesEnabled = heapReader.readBoolean();
        }

        retainedSizesEnabled = heapReader.readBoolean();

        separateMarked = heapReader.readBoolean();

        markedValue = getHandle(heapReader.readPointer());

        scanHeapDump();
        // readExtraIds reads on from wherever scanHeapDump leaves the reader, so it must follow
        // the scan.
        readExtraIds();

        calculateReferences(!isPartialDump(), true);

        return true;
    }

    @Override
    public void visit(AbstractHeapAnalysis.VisitMode useWeakReferences, AbstractHeapAnalysis.HeapVisitor heapVisitor, ObjectVisitor visitor) throws IOException {

        // Records start right after the header; headerSize recomputes its length from the same
        // flags that doLoad used.
        heapReader.setPosition(headerSize());

        // One root object is reused for every GC root record, so a heap visitor sees its fields
        // overwritten by the next root.
        HeapItemRef gcRoot = new GcRootDump();

        byte header = heapReader.readByte();

        // A header byte of 0 ends the record stream; any other value precedes one record.
        while (header != 0) {
            int type = heapReader.readUnsignedByte();
            // The reader is moved back one byte because readRoot and readHeapItemCached read the
            // type byte again themselves.
            long position = heapReader.getPosition()-1;
            heapReader.setPosition(position);

            // Type ids at or above the UNKNOWN reference type are GC roots; lower ids are heap
            // items.
            if (type >= ReferenceType.UNKNOWN.getTypeId()) {
                gcRoot.readRoot(this);
                heapVisitor.visitGcRoot(gcRoot);
            }
            else {

                heapVisitor.visitAddress(position);

                // A header byte of 2 is passed on as the flag for this item.
                heapVisitor.visitItem(readHeapItemCached(useWeakReferences, header==2, visitor));
            }

            header = heapReader.readByte();
        }
    }

    /**
     * Empty hook that doLoad calls after the scan; subclasses read any trailing data here.
     */
    protected void readExtraIds() throws IOException {
    }

    private int headerSize() {
        // The constant 9 matches the int and the five booleans that doLoad always reads. For
        // example, with flags 48 the optional booleans add 1 + 3 + 1, giving 14 plus the format
        // version and the VersionedInt size.
        int headerSize = getFormatVersion() + 9;
        if (getAnalysisFlags()>=41) ++headerSize;
        if (getAnalysisFlags()>=43) headerSize +=3;
        if (getAnalysisFlags()>=48) ++headerSize;
        headerSize += VersionedInt.sizeForVersion(getAnalysisFlags());
        return headerSize;
    }

    @Override
    protected void closeHeapReader() {
        super.closeHeapReader();
        // The file is kept when loading failed on a RemoteSession; otherwise deleteOnClose
        // decides.
        if (deleteOnClose && !(failedFlag && getDumpSource() instanceof RemoteSession)) {
            deleteTempFile();
        }
    }

    protected void deleteTempFile() {
        deleteFile(getDumpFile());
    }

    protected static void deleteFile(File dumpFile) {
        // If delete fails but the file still exists, deletion is retried at JVM exit, and errors
        // from that request are ignored.
        if (!dumpFile.delete() && dumpFile.isFile()) {
            try {
                dumpFile.deleteOnExit();
            }
            catch (Exception e) { }
        }
    }

}
