/*
 * Totals for one heap type and class: instance count and summed shallow size, plus a retained size
 * that is set separately. Equality and hashing come from HeapItemClass (same type, and same class
 * id unless the type is primitive), so mergeSets can key a map by the summary itself and add up
 * counts of matching entries. There are two serialized forms: a fixed 28-byte DataInput/DataOutput
 * record whose class id passes through the analysis address mapping, and the Message read/write
 * pair. getPackageName sorts classes into package groups, with fixed labels for arrays and the
 * default package.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents the type of a class instance in the heap dump. This class can be
 * serialized as part of a heap dump.
 */
public class HeapItemSummary extends HeapItemClass implements HeapValue, Cloneable {

    /**
     * These three labels are what getPackageName returns for array groups and unpackaged classes,
     * and what isArrayGroupLabel and isDefaultPackageLabel recognise.
     */
    protected static final String DEFAULT_PACKAGE_LABEL = "[default package]";
    protected static final String PRIMITIVE_ARRAYS_LABEL = "[primitive arrays]";
    protected static final String ARRAYS_LABEL = "[arrays]";

    /**
     * The instance count.
     */
    private long instanceCount;

    /**
     * The total shallow size.
     */
    private long shallowSize;

    /**
     * The total retained size.
     */
    private long retainedSize;

    /**
     * Helper method to merge two sets with HeapItemSummary objects.
     */
    public static Set mergeSets(Set source1, Set source2) {
        // Either input being null yields null rather than the other set.
        if (source1 == null || source2 == null) {
            return null;
        }
        Set ret = null;
        boolean finished = false;
        // Each summary is both key and value, so get finds the equal entry from source1 and put
        // replaces it with the merged copy.
        Map m = new HashMap(source1.size() + 1);
        // A ConcurrentModificationException while iterating either set restarts both loops; m is
        // kept across passes, not cleared.
        while (!finished) {
            try {
                // populate the map with all objects from the first set
                for (Object o : source1) {
                    HeapItemSummary item = (HeapItemSummary) o;
                    m.put(item, item);
                }
                // now get all objects from the second set, merging where necessary
                for (Object o : source2) {
                    HeapItemSummary item = (HeapItemSummary) o;
                    Object old = m.get(item);
                    if (old != null) {
                        // merged returns a new object and leaves both inputs unchanged; for
                        // example counts 3 and 5 with shallow sizes 48 and 80 give 8 and 128.
                        item = item.merged((HeapItemSummary) old);
                    }
                    m.put(item, item);
                }
                finished = true;
            } catch (ConcurrentModificationException e) {
            }
            // The result set is rebuilt after every pass, so the returned set is the one from the
            // pass that finished.
            ret = new HashSet(m.values());
        }
        return ret;
    }

    public HeapItemSummary() {
    }

    /**
     * Reads the record form: int type code, long address mapped to a class id by the analysis,
     * count, then shallow size; the retained size is not part of the record.
     */
    public HeapItemSummary(DataInput dis, HeapAnalysis analysis) throws IOException {
        type = HeapItemType.fromCode(dis.readInt());
        classId = analysis.mapAddress(dis.readLong());
        instanceCount = dis.readLong();
        shallowSize = dis.readLong();
    }

    public static void skipRecord(DataInput dis) throws IOException {
        // 3 longs and 1 int, 28 bytes, the same layout as the DataInput constructor and
        // write(DataOutput, HeapAnalysis).
        dis.skipBytes(8 * 3 + 4 * 1);
    }

    public HeapItemSummary(HeapItemType type, Long classId) {
        super(type, classId);
    }

    public HeapItemSummary(HeapItemType type, Long classId, long instanceCount, long shallowSize) {
        super(type, classId);
        this.instanceCount = instanceCount;
        this.shallowSize = shallowSize;
    }

    public static boolean isArrayGroupLabel(String name) {
        return PRIMITIVE_ARRAYS_LABEL.equals(name) || ARRAYS_LABEL.equals(name);
    }

    public static boolean isDefaultPackageLabel(String name) {
        return DEFAULT_PACKAGE_LABEL.equals(name);
    }

    @Override
    public long getInstanceCount() {
        return instanceCount;
    }

    @Override
    public long getShallowSize() {
        return shallowSize;
    }

    /**
     * Takes an int, so counts above Integer.MAX_VALUE cannot be set through this method.
     */
    public void setInstanceCount(int instanceCount) {
        this.instanceCount = instanceCount;
    }

    public void setShallowSize(long shallowSize) {
        this.shallowSize = shallowSize;
    }

    /**
     * Example: two calls with 24 give a count of 2 and a shallow size of 48.
     */
    public void addInstance(int shallow) {
        instanceCount++;
        shallowSize += shallow;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void setRetainedSize(long retained) {
        this.retainedSize = retained;
    }

    /**
     * The copy keeps this summary's type, class id, cached name and retained size; only count and
     * shallow size are summed.
     */
    public HeapItemSummary merged(HeapItemSummary second) {
        HeapItemSummary ret = copy();
        ret.instanceCount += second.instanceCount;
        ret.shallowSize += second.shallowSize;
        return ret;
    }

    /**
     * In-place form of merged: this object is changed and hd2 is not.
     */
    public void add(HeapItemSummary hd2) {
        instanceCount += hd2.instanceCount;
        shallowSize += hd2.shallowSize;
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        // Only type and class ID are written, while read also reads count and shallow size, so
        // the two are not symmetric.
        super.write(out, version);
    }

    @Override
    public void read(DataReader dis, int version) throws IOException {
        // Type and class id come first through the superclass, followed by two longs that write
        // does not emit.
        super.read(dis, version);
        instanceCount = dis.readLong();
        shallowSize = dis.readLong();
    }

    public final HeapItemSummary copy() {
        try {
            // A shallow clone is enough because the fields are primitives, an enum and a String.
            HeapItemSummary copy = (HeapItemSummary) super.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void write(DataOutput dos, HeapAnalysis analysis) throws IOException {
        dos.writeInt(type.getCode());
        // Turns the class id back into an address, the reverse of the mapAddress call in the
        // DataInput constructor.
        dos.writeLong(analysis.unmapAddress(classId));
        dos.writeLong(instanceCount);
        dos.writeLong(shallowSize);
    }

    public void describeInto(Map attrs) {
        // With a null map, primitive array kinds get their fixed names, while an instance uses
        // only a name cached earlier.
        attrs.put("name", getName(null));
        attrs.put("count", String.valueOf(instanceCount));
        attrs.put("sizeBytes", String.valueOf(shallowSize));
    }

    public void computeShallowFromCount(int elementSize) {
        // Replaces the shallow size; for example 100 instances with element size 4 give 400.
        this.shallowSize = instanceCount * elementSize;
    }

    public boolean isArray() {
        // isArrayType counts only codes from BOOLEAN_ARRAY up, so OBJECT_ARRAY is not an array
        // here, and a null kind is not either.
        return getKind() != null && getKind().isArrayType();
    }

    /**
     * Gets the component type of the class.
     *
     * @return the component type, or NONE if the class is unknown.
     */
    public ComponentType getComponentType(ClassLookup classNames) {
        HeapClassData cd = (HeapClassData) classNames.lookup(getClassId());

        if (cd != null) {
            return cd.getKind();
        }
        // Unknown class ids, including those missing from the map, give NONE.
        return ComponentType.NONE;
    }

    protected String getPackageName(ClassLookup classNames, boolean arrayGroupings) {
        HeapClassData ci = (HeapClassData) classNames.lookup(classId);
        if (ci != null) {
            String cn = ci.getClassName();
            // Example: "java.util.HashMap" gives "java.util"; "[Ljava.lang.String;" first yields
            // "[Ljava.lang", which is cut after "[L" to "java.lang".
            int i = cn.lastIndexOf('.');
            if (i == -1) {
                // With no dot, names like "[I" that contain '[' but not "[L" go to an array group,
                // and anything else goes to the default package.
                if (!cn.contains("[L") && cn.indexOf('[') != -1) {
                    return arrayGroupings ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
                } else {
                    return DEFAULT_PACKAGE_LABEL;
                }
            } else {
                String packName = cn.substring(0, i);
                int hardarrayi = packName.lastIndexOf("[L");
                return hardarrayi == -1 ? packName : packName.substring(hardarrayi + 2);
            }
        }
        // A class missing from the map falls into an array group, chosen by arrayGroupings.
        return arrayGroupings ? ARRAYS_LABEL : PRIMITIVE_ARRAYS_LABEL;
    }

    public Collection getClassIds() {
        // A summary covers exactly one class and one kind, so both collections have a single
        // element.
        return Collections.singleton(classId);
    }

    public Collection getTypeIds() {
        return Collections.singleton(getKind());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Never throws despite the signature, because copy catches the exception itself.
        return copy();
    }
}
