/*
 * Decides which classes a heap view includes, using one of three modes: an explicit array of class
 * keys, a class-name prefix, or every class. isAllClasses is true when neither patterns nor a
 * prefix is set, as for the shared ALL instance. matches tests a class id against the active mode,
 * checking patterns first and then the prefix through a ClassInfo cache. writeTo serializes the
 * mode as the pattern count and keys, the prefix or an empty string, and the subclass flag.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.response.tree.ClassRootNode;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassOrArrayKey;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.collection.cache.Cache;
import com.zendeno.core.util.collection.longs.LongHashSet;
import com.zendeno.core.util.collection.longs.LongSeries;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class ClassFilter {
    /**
     * Shared instance with no patterns and no prefix, so matches returns true for any id.
     */
    public static final ClassFilter ALL;

    public static final String ALL_CLASSES_LABEL;

    static {
        ALL = new ClassFilter();
        ALL_CLASSES_LABEL = com.zendeno.core.CoreMessages.getString("all.classes.label");


    }

    private String classPrefix;

    private ClassOrArrayKey[] patterns;
    /**
     * Built from patterns on the first matches call and then reused; patterns has no setter, so
     * the cached ids stay in step with it.
     */
    private LongSeries matcher;
    /**
     * Only stored and returned here; no other method of this class reads it.
     */
    private ClassRootNode classSet;
    private ClassDescProvider treeModel;
    /**
     * The one-argument constructor sets this to true; in matches it only affects object-array
     * classes.
     */
    private boolean includeSubclasses = false;

    private ClassFilter() {
    }

    public ClassFilter(String classPrefix) {
        this(classPrefix, true);
    }

    public ClassFilter(String classPrefix, boolean includeSubclasses) {
        this.classPrefix = classPrefix;
        this.includeSubclasses = includeSubclasses;
    }

    public ClassFilter(ClassOrArrayKey[] patterns, ClassDescProvider classResolver) {
        this.patterns = patterns;
        this.treeModel = classResolver;
    }

    public boolean hasPatterns() {
        return (this.patterns != null);
    }

    public boolean hasClassPrefix() {
        return (this.classPrefix != null);
    }

    public boolean isAllClasses() {
        return (!hasPatterns() && !hasClassPrefix());
    }

    public String getClassPrefix() {
        return this.classPrefix;
    }

    public ClassOrArrayKey[] getPatterns() {
        return this.patterns;
    }

    public String getFirstPattern() {
        if (hasPatterns()) {
            return this.patterns[0].getDisplayName(this.treeModel);
        }
        return null;
    }

    public ClassRootNode getClassSet() {
        return this.classSet;
    }

    public void setClassSet(ClassRootNode classSet) {
        this.classSet = classSet;
    }

    /**
     * Patterns take precedence over a prefix. With prefix java.util, class java.util.List matches,
     * while an object array matches only when includeSubclasses is true and its array type name
     * starts with the prefix; a class missing from the cache never matches.
     */
    public boolean matches(long classId, Cache<ClassInfo> cache) {
        if (this.patterns != null) {
            // the set of class ids is built on first use
            if (this.matcher == null) {
                this.matcher = new LongHashSet();
                for (ClassOrArrayKey pattern : this.patterns) {
                    this.matcher.add(pattern.getClassId());
                }
            }
            return this.matcher.contains(classId);
        }
        if (this.classPrefix != null) {
            ClassInfo classInfo = cache.get(classId);
            if (classInfo == null) {
                return false;
            }
            if (classInfo.getKind() == HeapObjectType.OBJECT_ARRAY) {
                return (this.includeSubclasses && classInfo.getArrayTypeName().startsWith(this.classPrefix));
            }
            return classInfo.getClassName().startsWith(this.classPrefix);
        }
        return true;
    }

    @Override
    public String toString() {
        if (hasPatterns()) {
            return this.patterns[0].getDisplayName(this.treeModel);
        }
        if (hasClassPrefix()) {
            return this.classPrefix + ".*";
        }
        return ALL_CLASSES_LABEL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ClassFilter that = (ClassFilter)o;
        // Only filters in the same mode can be equal; two distinct filters with neither patterns
        // nor a prefix compare unequal.
        if (hasPatterns() && that.hasPatterns())
            return Arrays.equals((Object[])this.patterns, (Object[])that.patterns);
        if (hasClassPrefix() && that.hasClassPrefix())
            return Objects.equals(this.classPrefix, that.classPrefix);
        return false;
    }

    /**
     * Static, so a null filter can be written: null or ALL produces 0, an empty string and false,
     * and a prefix com. with subclasses writes 0, com. and true.
     */
    public static void writeTo(ClassFilter classFilter, DataCursor cursor, int version) throws IOException {
        ClassOrArrayKey[] patterns = (classFilter != null && classFilter.hasPatterns()) ? classFilter.getPatterns() : null;
        if (patterns == null) {
            cursor.writeInt(0);
        } else {
            cursor.writeInt(patterns.length);
            for (ClassOrArrayKey pattern : patterns) {
                pattern.writeTo(cursor, version);
            }
        }
        String classPrefix = (classFilter != null && classFilter.hasClassPrefix()) ? classFilter.getClassPrefix() : "";
        cursor.writeUTF((classPrefix == null) ? "" : classPrefix);
        cursor.writeBoolean((classFilter != null && classFilter.includeSubclasses));
    }
}
