/*
 * Decodes an agent's load report: its name, an availability flag and, when available, option
 * flags, a free perm-gen figure, the dotted names of loaded classes and optional details about the
 * filter settings and methods the agent used. writeTo throws, so instances are only filled by
 * read, which must run before countExcluded. countExcluded compares filter patterns and ignored
 * methods supplied by the caller with those sent in the details and counts loaded classes whose
 * exclusion differs. collectExcluded, addWithDependents and isExcluded carry out that comparison,
 * resolving class ids to names through classNameMap.
 */
package com.zendeno.core.comm.data;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.refs.ObjectRef;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang._String;

public class LoadInfo extends AgentCommand
{
    /**
     * When false, every field read inside the available block keeps its default value.
     */
    private boolean available;
    private boolean attach;
    private boolean nowait;
    private boolean arrayAllocation;
    private boolean hasFilter;
    private boolean includeSystemClasses;
    private long availablePermGen;
    /**
     * Names arrive with '/' separators and are stored with '.', so "a/b/C" is kept as "a.b.C".
     */
    private List<String> loadedClasses = new ArrayList<String>();
    private String agentName;

    // only filled if the details were sent
    boolean hasDetails = false;
    /**
     * Compared only with the filterJavaClasses argument of countExcluded; a mismatch forces the
     * class filter to be recomputed.
     */
    boolean agentFilterJavaClasses;
    boolean agentDottedClassesOnly;
    /**
     * Passed as the invert argument whenever the agent's own patterns are tested, while the
     * caller's side always uses true.
     */
    boolean agentInvertFilter;
    private List<String> filterPatterns;
    private List<MethodInfo> methodInfos;
    /**
     * Maps the long ids from the details to dotted class names; defining classes and dependents
     * are resolved through it, and ids it lacks are skipped.
     */
    private ClassLookup<String> classNameMap;
    /**
     * An entry whose method name and signature are both "*" stands for every method of its class,
     * as collectExcluded checks.
     */
    private Set<IgnoredMethod> ignoredMethods;

    /**
     * Stream order: name, availability, five flags, the perm-gen long, a boolean-terminated list
     * of class names, then a boolean saying whether details follow.
     */
    public void read(CommandReader reader)
        throws IOException
    {
        super.read(reader);

        agentName = reader.readUTF();
        available = reader.readBoolean();
        if (available)
        {
            attach = reader.readBoolean();
            nowait = reader.readBoolean();
            arrayAllocation = reader.readBoolean();
            hasFilter = reader.readBoolean();
            includeSystemClasses = reader.readBoolean();
            availablePermGen = reader.readLong();
            // Each name is preceded by a true flag; the first false flag ends the list.
            while (reader.readBoolean())
                loadedClasses.add(reader.readUTF().replace('/', '.'));

            if (reader.readBoolean())
            {
                hasDetails = true;
                readDetails(reader);
            }
        }
    }

    /**
     * Fixed order: three flags, an int-counted pattern list, two boolean-terminated lists (ignored
     * methods first, then method infos), then a lookup built from an id and an int-counted run of
     * id and name pairs.
     */
    private void readDetails(CommandReader reader) throws IOException
    {
        agentFilterJavaClasses = reader.readBoolean();
        agentDottedClassesOnly = reader.readBoolean();
        agentInvertFilter = reader.readBoolean();

        int filterCount = reader.readInt();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        filterPatterns = new ArrayList<String>(filterCount);
        for (int i = 0; i < filterCount; ++i)
            filterPatterns.add(reader.readUTF());

        ignoredMethods = new HashSet<IgnoredMethod>();
        while (reader.readBoolean())
            ignoredMethods.add(new IgnoredMethod(reader));

        methodInfos = new ArrayList<MethodInfo>();
        while (reader.readBoolean())
            methodInfos.add(new MethodInfo(reader));

        classNameMap = AllocationIdFactory.createLookup(reader.readId());
        int classCount = reader.readInt();
        for (int i = 0; i < classCount; ++i)
        {
            long itemId = reader.readLongId();
            String className = reader.readUTF().replace('/', '.');
            classNameMap.put(itemId, className);
        }
    }

    /**
     * Only decoding is supported; any attempt to write this command throws.
     */
    public void writeTo(CommandWriter writer) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isAvailable()
    {
        return available;
    }

    public boolean isAttach()
    {
        return attach;
    }

    public boolean isNowait()
    {
        return nowait;
    }

    public boolean isArrayAllocation()
    {
        return arrayAllocation;
    }

    public boolean isHasFilter()
    {
        return hasFilter;
    }

    public boolean isIncludeSystemClasses()
    {
        return includeSystemClasses;
    }

    public List<String> getLoadedClasses()
    {
        return loadedClasses;
    }

    public long getAvailablePermGen()
    {
        return availablePermGen;
    }

    public boolean isUnbounded()
    {
        return false;
    }

    public boolean isLocal()
    {
        return false;
    }

    public String getAgentName()
    {
        return agentName;
    }

    public String toString()
    {
        return "LoadInfo{" +
                "available=" + available +
                ", attach=" + attach +
                ", nowait=" + nowait +
                ", arrayAllocation=" + arrayAllocation +
                ", availablePermGen=" + availablePermGen +
                ", loadedClasses=" + loadedClasses.size() +
                '}';
    }

    /**
     * The filterPatterns argument shadows the field of the same name, so it holds the caller's
     * settings while this.filterPatterns holds the agent's. The recompute flag is set when the
     * javaClasses flags differ or when no details were sent, since then excludedAgent stays empty.
     */
    public long countExcluded(List<String> filterPatterns, Set<IgnoredMethod> ignoredMethods, boolean filterJavaClasses, boolean dottedClassesOnly)
    {
        long excludedUIClasses = 0;
        Set<String> excludedAgent = new HashSet<String>();
        boolean recomputeIncludedFlag = filterJavaClasses != agentFilterJavaClasses;
        if (hasDetails)
            collectExcluded(excludedAgent, filterPatterns, ignoredMethods, dottedClassesOnly);
        else
            recomputeIncludedFlag = true;
        for (String className : loadedClasses)
        {
            // Because && binds tighter than ||, this reads (recompute and not isExcluded) or in
            // excludedAgent. Example: no details, patterns ["com."], class "com.a.B": the pattern
            // matches so include is true, isExcluded with invert returns false, and the class is
            // counted.
            if (recomputeIncludedFlag && !isExcluded(className, filterPatterns, dottedClassesOnly, true) || excludedAgent.contains(className))
                ++excludedUIClasses;
        }

        return excludedUIClasses;
    }

    /**
     * A class enters the set when the caller's and the agent's settings disagree on it: for each
     * method whose defining class resolves, once for the class filter and once for ignored
     * methods, each time with its dependents; then for each loaded class by class filter alone.
     * The set only grows, so a class added once stays counted.
     */
    private void collectExcluded(Set<String> excluded, List<String> filterPatterns, Set<IgnoredMethod> ignoredMethods,
                                 boolean dottedClassesOnly) {
        for (MethodInfo methodInfo : methodInfos) {
            String className = classNameMap.get(methodInfo.definingClassId);
            if (className != null) {
                // given filter settings
                boolean excludedUI = isExcluded(className, filterPatterns, dottedClassesOnly, true);
                // filter settings that were sent with the details
                boolean excludedAgent = isExcluded(className, this.filterPatterns, agentDottedClassesOnly, agentInvertFilter);
                // The two sides can disagree even with equal patterns, as the invert arguments
                // differ.
                if (excludedUI != excludedAgent)
                    addWithDependents(excluded, methodInfo, className);

                IgnoredMethod exactMethod = new IgnoredMethod(className, methodInfo.methodName, methodInfo.methodSignature);
                // Either the wildcard entry or the exact method entry marks the method as ignored.
                IgnoredMethod wildCard = new IgnoredMethod(className, "*", "*");
                boolean excludedMethodUI = ignoredMethods.contains(wildCard) || ignoredMethods.contains(exactMethod);
                boolean excludedMethodAgent = this.ignoredMethods.contains(wildCard) || this.ignoredMethods.contains(exactMethod);
                if (excludedMethodUI != excludedMethodAgent)
                    addWithDependents(excluded, methodInfo, className);
            }
        }

        for (String className : loadedClasses) {
            // given filter settings
            boolean excludedUI = isExcluded(className, filterPatterns, dottedClassesOnly, true);
            // filter settings that were sent with the details
            boolean excludedAgent = isExcluded(className, this.filterPatterns, agentDottedClassesOnly, agentInvertFilter);
            if (excludedUI != excludedAgent)
                excluded.add(className);
        }
    }

    /**
     * Adds the class, then each dependent id that classNameMap resolves, skipping ids it does not
     * know.
     */
    private void addWithDependents(Set<String> excluded, MethodInfo methodInfo, String className)
    {
        excluded.add(className);
        IntIterator iterator = methodInfo.dependentClasses.dependents();
        while (iterator.hasNext()) {
            String name = classNameMap.get(iterator.next());
            if (name != null)
                excluded.add(name);
        }
    }

    /**
     * The first prefix group always counts; the second only when includeSystemClasses is true.
     * Example: "java.util.List" is always a system class, "javax.swing.JList" only with the flag
     * set.
     */
    public static boolean isSystemClass(String className, boolean includeSystemClasses)
    {
        if (className.startsWith("java.")
                || className.startsWith("apple.")
                || className.startsWith("com.zendeno.agent.")
                || className.startsWith("com.zendeno.api.")
                || className.startsWith("com.zendeno.core.")
                || className.startsWith("sun.reflect."))
            return true;
        if (includeSystemClasses)
        {
            return className.startsWith("javax.")
                    || className.startsWith("sun.")
                    || className.startsWith("com.sun.")
                    || className.startsWith("org.w3c.dom.")
                    || className.startsWith("org.xml.sax.");
        }
        return false;
    }

    /**
     * @param className the class to test
     * @param filterPatterns the filter patterns, negative patterns are prefixed with '-'
     * @param dottedClassesOnly whether classes without a package are never excluded
     * @param invert whether the result of the pattern matching is inverted
     * @return whether the class is excluded
     */
    private boolean isExcluded(String className, List<String> filterPatterns, boolean dottedClassesOnly, boolean invert)
    {
        // This test runs before the system-class check, so it overrides it, and its false result
        // ignores invert.
        if (dottedClassesOnly && !_String.contains(className, "."))
            return false;
        // Uses this object's includeSystemClasses field; a system class returns true whatever the
        // patterns or invert say.
        if (isSystemClass(className, includeSystemClasses))
            return true;
        // With no patterns the result is false, again ignoring invert.
        if (filterPatterns.size() == 0)
            return false;

        boolean include = false;
        // A later matching pattern overrides an earlier one. Example: ["-com.", "com.a."] on
        // "com.a.B": the negative first pattern sets include true, then matches and sets it false;
        // the second matches and sets it true, so include ends true.
        for (int i = 0; i < filterPatterns.size(); i++)
        {
            String pattern = filterPatterns.get(i);
            // Empty patterns are skipped.
            if (pattern.length() > 0)
            {
                boolean exclude = pattern.charAt(0) == '-';
                if (exclude)
                {
                    pattern = pattern.substring(1);
                    // a negative first pattern includes everything that is not excluded
                    if (i == 0)
                        include = true;
                }
                if (className.startsWith(pattern))
                    include = !exclude;
            }
        }
        return invert ? !include : include;
    }

    /**
     * Equality and hashing use class name, method name and signature, so instances serve as
     * HashSet keys; all three fields must be non-null, since equals and hashCode dereference them.
     */
    public static class IgnoredMethod {
        String className, methodName, methodSignature;

        public IgnoredMethod(String className, String methodName, String methodSignature) {
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
        }

        /**
         * Reads class name, method name and signature in that order.
         */
        private IgnoredMethod(CommandReader reader) throws IOException {
            className = reader.readUTF();
            methodName = reader.readUTF();
            methodSignature = reader.readUTF();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            IgnoredMethod that = (IgnoredMethod) other;

            if (!className.equals(that.className)) return false;
            if (!methodName.equals(that.methodName)) return false;
            return methodSignature.equals(that.methodSignature);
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

    /**
     * Read in order: name, signature, defining class id, a reference created from an id, then a
     * boolean-terminated list of dependent class ids added to that reference.
     */
    private static class MethodInfo {
        String methodName, methodSignature;
        long definingClassId;
        ObjectRef dependentClasses;

        private MethodInfo(CommandReader reader) throws IOException {
            methodName = reader.readUTF();
            methodSignature = reader.readUTF();
            definingClassId = reader.readLongId();
            dependentClasses = AllocationIdFactory.createRef(reader.readId());
            while (reader.readBoolean())
                dependentClasses.addDependent(reader.readLongId());
        }

        @Override
        public String toString() {
            return "MethodInfo{" +
                    "methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    ", definingClassId=" + definingClassId +
                    ", dependentClasses=" + dependentClasses.describeDependents() +
                    '}';
        }
    }
}
