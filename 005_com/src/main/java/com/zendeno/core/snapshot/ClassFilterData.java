/*
 * Decodes a class-filter snapshot from an agent event stream and counts how many currently ignored
 * classes would change state under a new set of filter rules. read must run first. It fills the
 * include flags, version and ignored class list, and only if a further flag is true does
 * readMethodData load the old rules, ignored methods, per-method records and id-to-name table.
 * countIgnored then compares the old and new rules through collectChangedClasses and
 * isProfiledClass, with IgnoredMethod and MethodInfo2 holding the decoded method records.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.util.AgentFilters;
import com.zendeno.core.model.FilterAction;
import com.zendeno.core.model.FilterAction.FilterRule;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.util.collections.LongIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.util.collections.sets.SampleCounter;
import com.zendeno.core.util.factory.CollectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassFilterData {
    // include settings
    private boolean includeInterfaces;
    private boolean includeSuperclasses;
    private boolean includeSubclasses;

    // class set data
    private long version;
    /**
     * Names are read with '/' turned into '.', so "java/lang/String" is stored as
     * "java.lang.String"; countIgnored and collectChangedClasses both walk this list.
     */
    private List<String> ignoredClasses = new ArrayList<String>();

    // method data
    private boolean hasMethodRules = false;
    /**
     * These fields stay at their defaults (false or null) unless readMethodData runs, which
     * happens only when hasMethodRules is set.
     */
    private boolean matchAll;
    private boolean matchInherited;
    private List<FilterRule> profiledTypes;
    private Set<IgnoredMethod> ignoredMethods;
    private List<MethodInfo2> methodInfos;
    private Long2ObjectMap<String> classNames;

    public void read(AgentEvent in) throws IOException {
        // read include settings
        includeInterfaces = in.readBoolean();
        includeSuperclasses = in.readBoolean();
        includeSubclasses = in.readBoolean();

        // read class and method data
        version = in.readLong();
        // Each ignored class is preceded by a true flag and a false flag ends the list, so an
        // empty list costs one boolean.
        while (in.readBoolean()) {
            ignoredClasses.add(in.readUTF().replace('/', '.'));
        }

        // Without this flag hasMethodRules stays false, and countIgnored falls back to rechecking
        // every ignored class.
        if (in.readBoolean()) {
            hasMethodRules = true;
            readMethodData(in);
        }
    }

    /**
     * Reads in a fixed order: matchAll, matchInherited, a counted rule list, flag-terminated
     * ignored methods, flag-terminated method records, then a counted id-to-name table.
     */
    private void readMethodData(AgentEvent in) throws IOException {
        matchAll = in.readBoolean();
        matchInherited = in.readBoolean();

        int len = in.readInt();
        profiledTypes = new ArrayList<FilterRule>(len);
        for (int i = 0; i < len; i++) {
            profiledTypes.add(FilterAction.parseRule(in.readUTF()));
        }

        ignoredMethods = new HashSet<IgnoredMethod>();
        while (in.readBoolean()) {
            ignoredMethods.add(new IgnoredMethod(in));
        }

        methodInfos = new ArrayList<MethodInfo2>();
        while (in.readBoolean()) {
            methodInfos.add(new MethodInfo2(in));
        }

        // The map type comes from the stream's id mode; names get '/' turned into '.' as in
        // ignoredClasses, and a repeated id keeps the last name read.
        classNames = CollectionFactory.createLongMap(in.getIdMode());
        int classNamesLen = in.readInt();
        for (int i=0; i<classNamesLen; i++) {
            long classId = in.readId();
            String className = in.readUTF().replace('/', '.');
            classNames.put(classId, className);
        }
    }

    public boolean isIncludeInterfaces() {
        return includeInterfaces;
    }

    public boolean isIncludeSuperclasses() {
        return includeSuperclasses;
    }

    public boolean isIncludeSubclasses() {
        return includeSubclasses;
    }

    public List<String> getIgnoredClasses() {
        return ignoredClasses;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Returns how many entries of ignoredClasses change state under the new rules, ignored methods
     * and matchAll flag. With method data present, collectChangedClasses gathers changed names
     * first, and a full recheck is added when matchAll differs or no method data was read. For
     * example, ignoredClasses [a.B, a.C] with changedClasses {a.C} and no recheck gives 1.
     */
    public long countIgnored(Collection<? extends FilterRule> newProfiledTypes,
                             Set<IgnoredMethod> newIgnoredMethods,
                             boolean newMatchAll,
                             boolean useClassNames) {
        Set<String> changedClasses = new HashSet<String>();
        boolean scanAllIgnoredClasses = newMatchAll != matchAll;
        if (hasMethodRules) {
            collectChangedClasses(changedClasses, newProfiledTypes, newIgnoredMethods, useClassNames);
        } else {
            // the current method data is not available,
            // scan the ignored classes
            scanAllIgnoredClasses = true;
        }

        long result = 0;
        for (String ignoredClass : ignoredClasses) {
            // Parsed as (scanAll && !isProfiledClass(...)) || changed: during a recheck a class
            // counts when isProfiledClass is false for it, and any class in changedClasses counts
            // regardless.
            if (scanAllIgnoredClasses && !isProfiledClass(ignoredClass, newProfiledTypes, useClassNames) || changedClasses.contains(ignoredClass)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Collects names whose state differs between old and new rules, first through each method
     * record whose defining class id resolves in classNames, then through the ignored class list.
     * A record counts when its class flips under isProfiledClass, or otherwise when its ignored
     * status flips; in both cases its dependent classes are added too.
     */
    private void collectChangedClasses(Set<String> changedClasses,
                                       Collection<? extends FilterRule> newProfiledTypes,
                                       Set<IgnoredMethod> newIgnoredMethods,
                                       boolean useClassNames) {
        for (MethodInfo2 methodInfo : methodInfos) {
            String className = classNames.get(methodInfo.definingClassId);
            if (className == null) {
                continue;
            }
            // Old state uses the stored profiledTypes with the stored matchInherited flag as the
            // third argument; new state uses useClassNames.
            if (isProfiledClass(className, newProfiledTypes, useClassNames) != isProfiledClass(className, profiledTypes, matchInherited)) {
                addWithDependents(changedClasses, methodInfo, className);
            } else {
                IgnoredMethod ignoredMethod = new IgnoredMethod(className, methodInfo.methodName, methodInfo.methodSignature);
                // A method counts as ignored if its exact name and signature are listed, or if its
                // whole class is listed with "*" for both.
                IgnoredMethod wildcardMethod = new IgnoredMethod(className, "*", "*");
                boolean wasIgnored = ignoredMethods.contains(wildcardMethod) || ignoredMethods.contains(ignoredMethod);
                boolean isIgnored = newIgnoredMethods.contains(wildcardMethod) || newIgnoredMethods.contains(ignoredMethod);
                if (wasIgnored != isIgnored) {
                    addWithDependents(changedClasses, methodInfo, className);
                }
            }
        }

        // Ignored classes whose state flips are added by name alone, with no dependents.
        for (String ignoredClass : ignoredClasses) {
            if (isProfiledClass(ignoredClass, newProfiledTypes, useClassNames) != isProfiledClass(ignoredClass, profiledTypes, matchInherited)) {
                changedClasses.add(ignoredClass);
            }
        }
    }

    /**
     * Adds the class and every dependent class id that resolves in classNames; ids with no name
     * are skipped.
     */
    private void addWithDependents(Set<String> changedClasses, MethodInfo2 methodInfo, String className) {
        changedClasses.add(className);
        LongIterator it = methodInfo.dependentClasses.iterator();
        while (it.hasNext()) {
            String dependentClass = classNames.get(it.next());
            if (dependentClass != null) {
                changedClasses.add(dependentClass);
            }
        }
    }

    /**
     * Returns false for an empty rule collection, and, when useClassName is set, for names with no
     * dot or starting with com.sun.proxy. or jdk.proxy. Otherwise it resolves the rules at
     * EXTENDED level if includeSubclasses is set (DEFAULT if not) and returns true when the result
     * is anything but PROFILED.
     */
    private boolean isProfiledClass(String className,
                                    Collection<? extends FilterRule> profiledTypes,
                                    boolean useClassName) {
        if (useClassName && !className.contains(".")) {
            return false;
        }
        if (useClassName && (className.startsWith("com.sun.proxy.") || className.startsWith("jdk.proxy"))) {
            return false;
        }
        if (profiledTypes.size() == 0) {
            return false;
        }
        FilterLevel level = includeSubclasses ? FilterLevel.EXTENDED : FilterLevel.DEFAULT;
        FilterAction filterState = FilterAction.resolveFilterType(profiledTypes, className, level,
                AgentFilters.DEFAULT, false);
        return filterState != FilterAction.PROFILED;
    }

    /**
     * Value key for the ignored-method sets: equals and hashCode use all three strings, so none
     * may be null. The stream constructor reads class, method and signature in that order.
     */
    public static class IgnoredMethod {
        String className;
        String methodName;
        String methodSignature;

        public IgnoredMethod(String className, String methodName, String methodSignature) {
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
        }

        private IgnoredMethod(AgentEvent in) throws IOException {
            this.className = in.readUTF();
            this.methodName = in.readUTF();
            this.methodSignature = in.readUTF();
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IgnoredMethod that = (IgnoredMethod) o;

            if (!className.equals(that.className)) return false;
            if (!methodName.equals(that.methodName)) return false;
            if (!methodSignature.equals(that.methodSignature)) return false;

            return true;
        }

        public int hashCode() {
            int result = className.hashCode();
            result = 31 * result + methodName.hashCode();
            result = 31 * result + methodSignature.hashCode();
            return result;
        }

        public String toString() {
            return "IgnoredMethod{" +
                    "className='" + className + '\'' +
                    ", methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    '}';
        }
    }

    /**
     * Per-method record read as name, signature and defining class id, then true-flagged dependent
     * class ids collected into a set built for the stream's id mode; the ids are resolved to names
     * through classNames.
     */
    private static class MethodInfo2 {
        String methodName;
        String methodSignature;
        long definingClassId;
        SampleCounter dependentClasses;

        private MethodInfo2(AgentEvent in) throws IOException {
            this.methodName = in.readUTF();
            this.methodSignature = in.readUTF();
            this.definingClassId = in.readId();
            this.dependentClasses = CollectionFactory.createLongSet(in.getIdMode());
            while (in.readBoolean()) {
                dependentClasses.add(in.readId());
            }

        }

        public String toString() {
            return "MethodInfo{" +
                    "methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    ", definingClassId=" + definingClassId +
                    ", dependentClasses=" + dependentClasses.size() +
                    '}';
        }
    }
}
