/*
 * Decodes ignore settings from the agent stream and counts how many listed classes would change
 * status between the caller's rules and the rules read here. readFrom takes three flags, a
 * timestamp and class names, then, if a further flag is true, readDetails loads class rules,
 * ignored methods, per-method dependency records and an id-to-name index. countIgnored needs
 * readFrom to have run first; it gathers changed names through collectDiffs, which uses
 * addWithDependents and isIgnoredClass. Every class name is converted from slash to dot form, so
 * names from different parts of the stream compare equal.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.ProfileSettings;
import com.zendeno.core.heap2.ClassFilterLevel;
import com.zendeno.core.heap2.ClassFilterType;
import com.zendeno.core.util.intset.LongSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IgnoreRules {

    /**
     * One method by name, signature and defining class id, plus the ids of classes that depend on
     * it; collectDiffs uses those ids to widen a change to the dependents.
     */
    private static class MethodInfo {

        String methodName;
        String methodSignature;
        long definingClassId;
        LongSet dependentClasses;


        /**
         * Dependent ids arrive as a list where each id follows a true boolean and a false ends the
         * list; a repeated id collapses in the set.
         */
        private MethodInfo(DataReader in) throws IOException {
            methodName = in.readUTF();
            methodSignature = in.readUTF();
            definingClassId = in.readId();
            dependentClasses = LongSetFactory.createWideSet(in.getPointerSize());
            while (in.readBoolean()) {
                dependentClasses.add(in.readId());
            }
        }

        @Override
        public String toString() {
            return "MethodInfo{" +
                    "methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    ", definingClassId=" + definingClassId +
                    ", dependentClasses=" + dependentClasses.size() +
                    '}';
        }
    }


    /**
     * Identifies a method by class, name and signature; equals and hashCode use all three, so
     * collectDiffs can look up both exact entries and the "*"/"*" whole-class entry in hash sets.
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

        private IgnoredMethod(DataReader in) throws IOException {
            className = in.readUTF();
            methodName = in.readUTF();
            methodSignature = in.readUTF();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IgnoredMethod that = (IgnoredMethod)o;

            if (!className.equals(that.className)) return false;
            if (!methodName.equals(that.methodName)) return false;
            if (!methodSignature.equals(that.methodSignature)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = className.hashCode();
            result = 31 * result + methodName.hashCode();
            result = 31 * result + methodSignature.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "IgnoredMethod{" +
                    "className='" + className + '\'' +
                    ", methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    '}';
        }
    }


    private boolean enabled;
    private boolean verbose;
    private boolean extended;
    private long timestamp;
    /**
     * Created eagerly because readFrom only appends; a second readFrom on the same instance adds
     * to the names already held.
     */
    private List<String> classNames = new ArrayList<>();
    /**
     * When false, classRules, methodInfos, nameIndex and ignoredMethodSet stay null; countIgnored
     * checks this before calling collectDiffs.
     */
    private boolean hasDetails = false;
    private boolean strict;
    private boolean recursive;
    private List<ClassFilterType.FilterRule> classRules;
    private List<MethodInfo> methodInfos;
    private Long2ObjectMap<String> nameIndex;
    private Set<IgnoredMethod> ignoredMethodSet;


    /**
     * Field order matters: three booleans, a long, a boolean-terminated list of names, then a flag
     * saying whether the detail block follows.
     */
    public void readFrom(DataReader in) throws IOException {
        enabled = in.readBoolean();
        verbose = in.readBoolean();
        extended = in.readBoolean();
        timestamp = in.readLong();
        while (in.readBoolean()) {
            classNames.add(in.readUTF().replace('/', '.'));
        }
        if (in.readBoolean()) {
            hasDetails = true;
            readDetails(in);
        }
    }


    /**
     * Class rules are count-prefixed, ignored methods and method records are boolean-terminated
     * lists, and the name index is count-prefixed id/name pairs.
     */
    private void readDetails(DataReader in) throws IOException {
        strict = in.readBoolean();
        recursive = in.readBoolean();
        int classRulesCount = in.readInt();
        classRules = new ArrayList<>(classRulesCount);
        for (int i = 0; i < classRulesCount; i++) {
            classRules.add(ClassFilterType.parseDefinition(in.readUTF()));
        }
        ignoredMethodSet = new HashSet<>();
        while (in.readBoolean()) {
            ignoredMethodSet.add(new IgnoredMethod(in));
        }
        methodInfos = new ArrayList<>();
        while (in.readBoolean()) {
            methodInfos.add(new MethodInfo(in));
        }
        nameIndex = new Long2ObjectOpenHashMap<>();
        int nameCount = in.readInt();
        for (int i = 0; i < nameCount; i++) {
            long id = in.readId();
            String name = in.readUTF().replace('/', '.');
            nameIndex.put(id, name);
        }
    }


    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isExtended() {
        return extended;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public long getTimestamp() {
        return timestamp;
    }


    /**
     * Returns how many names in classNames are either in the diff set from collectDiffs or, when
     * the strict setting changed, resolve as profiled under the caller's rules. Example: with no
     * details and empty global rules, isIgnoredClass is false for every name, so every listed
     * class is counted.
     */
    public long countIgnored(Collection<? extends ClassFilterType.FilterRule> globalClassRules, Set<IgnoredMethod> ignoredMethodSet, boolean ignoreAPI, boolean isServer) {
        Set<String> diffNames = new HashSet<>();

        // The strict flag read here is compared with the caller's ignoreAPI; a mismatch alone can
        // make names count.
        boolean strictWasChanged = ignoreAPI != strict;
        if (hasDetails) {
            collectDiffs(diffNames, globalClassRules, ignoredMethodSet, isServer);
        } else {
            // Without a detail block nothing can be compared rule by rule, so the strict test is
            // applied to every name.
            strictWasChanged = true;
        }

        int count = 0;
        for (String name : classNames) {
            // True for a name that the caller's rules leave profiled while the strict setting
            // differs; names the rules ignore are counted only through diffNames.
            boolean ignored = strictWasChanged && !isIgnoredClass(name, globalClassRules, isServer);
            if (ignored || diffNames.contains(name)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Adds a class, and for method records also its dependents, whenever the caller's class rules
     * and the rules read here disagree about it, or the caller's ignored methods and the ones read
     * here disagree about the method. Ids missing from nameIndex are skipped. The read rules are
     * resolved with recursive as the third argument of isIgnoredClass.
     */
    private void collectDiffs(Set<String> diffNames, Collection<? extends ClassFilterType.FilterRule> globalClassRules, Set<IgnoredMethod> ignoredMethodSet, boolean isServer) {
        for (MethodInfo methodInfo : methodInfos) {
            String className = nameIndex.get(methodInfo.definingClassId);
            if (className != null) {
                boolean wasIgnored = isIgnoredClass(className, globalClassRules, isServer);
                boolean wantsIgnore = isIgnoredClass(className, classRules, recursive);
                if (wasIgnored != wantsIgnore) {
                    addWithDependents(diffNames, methodInfo, className);
                }

                IgnoredMethod ignoredMethod = new IgnoredMethod(className, methodInfo.methodName, methodInfo.methodSignature);
                IgnoredMethod allMethods = new IgnoredMethod(className, "*", "*");

                // A class counts as method-level handled if either the exact method or the
                // wildcard entry covering all its methods is present.
                boolean wasTreatedAsMethodLevel = ignoredMethodSet.contains(allMethods) || ignoredMethodSet.contains(ignoredMethod);
                boolean treatAsMethodLevel = this.ignoredMethodSet.contains(allMethods) || this.ignoredMethodSet.contains(ignoredMethod);
                if (wasTreatedAsMethodLevel != treatAsMethodLevel) {
                    addWithDependents(diffNames, methodInfo, className);
                }
            }
        }

        // Second pass covers listed classes that have no method record; here only the class itself
        // is added, without dependents.
        for (String name : classNames) {
            boolean wasIgnored = isIgnoredClass(name, globalClassRules, isServer);
            boolean wantsIgnore = isIgnoredClass(name, classRules, recursive);
            if (wasIgnored != wantsIgnore) {
                diffNames.add(name);
            }
        }
    }

    /**
     * Adds the class and every dependent id that resolves in nameIndex; unknown ids are dropped.
     */
    private void addWithDependents(Set<String> diffNames, MethodInfo methodInfo, String className) {
        diffNames.add(className);
        LongIterator dependentIterator = methodInfo.dependentClasses.longIterator();
        while (dependentIterator.hasNext()) {
            String depClassName = nameIndex.get(dependentIterator.nextLong());
            if (depClassName != null) {
                diffNames.add(depClassName);
            }
        }
    }

    /**
     * Returns whether the given rules resolve the class to something other than profiled.
     */
    private boolean isIgnoredClass(String className, Collection<? extends ClassFilterType.FilterRule> globalClassRules, boolean isServer) {
        // In server mode, names without a dot (the default package) and generated proxy classes
        // are never treated as ignored.
        if (isServer && !className.contains(".")) {
            return false;
        }

        if (isServer && (className.startsWith("com.sun.proxy.") || className.startsWith("jdk.proxy"))) {
            return false;
        }

        // With no rules at all, every class resolves as profiled.
        if (globalClassRules.isEmpty()) {
            return false;
        }

        // Resolves at the extended filter level when the extended flag was read as true, otherwise
        // at the default level; anything other than PROFILED counts as ignored.
        ClassFilterType filterType = ClassFilterType.resolve(globalClassRules, className, extended ? ClassFilterLevel.EXTENDED : ClassFilterLevel.DEFAULT, ProfileSettings.DEFAULT_OPTIONS, false);
        return filterType != ClassFilterType.PROFILED;
    }
}
