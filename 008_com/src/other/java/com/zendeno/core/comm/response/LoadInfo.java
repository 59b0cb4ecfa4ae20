/*
 * Decodes the agent's load report and uses it to estimate how many loaded classes a change of
 * filter, ignored methods or attach setting would affect. read takes the version and availability.
 * When the agent is available, it also takes the agent flags, the loaded class names and an
 * optional details block holding the filter state and method metadata stored at report time.
 * countUnloaded compares that stored state with a proposed one through collectChangedMethods and
 * matchesFilter, so read must run first. Class names arriving with '/' separators are converted to
 * '.' form.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.ids.collections.ClassIdIterator;
import com.zendeno.core.ids.collections.sets.ClassIdSet;
import com.zendeno.core.ids.factory.ClassIdSetFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoadInfo extends CommResult
{
    private String version;
    private boolean available;
    private boolean attach;
    private boolean nowait;
    private boolean arrayAllocation;
    private boolean preload;
    private boolean verbose;
    private long availablePermGen;
    private List<String> loadedClasses = new ArrayList();

    /**
     * Set only when the details block was present; without it, countUnloaded treats every loaded
     * class as subject to the attach check.
     */
    boolean hasDetails = false;
    boolean attachDefault;
    boolean nowaitDefault;
    boolean arrayDefault;
    private List<String> detailClassNames;
    private List<MethodInfo2> methodInfos;
    private LongKeyedMap<String> classNameMap;
    private Set<IgnoredMethod> ignoredMethods;


    public LoadInfo()
    {
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException
    {
        super.read(in);

        version = in.readUTF();
        available = in.readBoolean();
        // When the agent reports itself unavailable, nothing else is read and the loaded class
        // list stays empty.
        if (available)
        {
            attach = in.readBoolean();
            nowait = in.readBoolean();
            arrayAllocation = in.readBoolean();
            preload = in.readBoolean();
            verbose = in.readBoolean();
            availablePermGen = in.readLong();
            // Class names arrive one at a time, each preceded by a true flag, until a false flag
            // ends the list.
            while (in.readBoolean())
                loadedClasses.add(in.readUTF().replace('/', '.'));

            if (in.readBoolean())
            {
                hasDetails = true;
                readDetails(in);
            }
        }
    }

    private void readDetails(ProfilerDataInput in) throws IOException
    {
        attachDefault = in.readBoolean();
        nowaitDefault = in.readBoolean();
        arrayDefault = in.readBoolean();

        // The filter entries are length-prefixed and kept as sent, without '/' conversion, whereas
        // the ID-to-name pairs below are converted.
        int len = in.readInt();
        detailClassNames = new ArrayList(len);
        for (int i = 0; i < len; i++)
            detailClassNames.add(in.readUTF());

        ignoredMethods = new HashSet();
        while (in.readBoolean())
            ignoredMethods.add(new IgnoredMethod(in));

        methodInfos = new ArrayList();
        while (in.readBoolean())
            methodInfos.add(new MethodInfo2(in));

        // The map is created from a count read first, then filled from an int-prefixed run of ID
        // and name pairs.
        classNameMap = ClassIdSetFactory.createIdNameMap(in.readCount());
        int addedClasses = in.readInt();
        for (int i = 0; i < addedClasses; i++)
        {
            long id = in.readId();
            String name = in.readUTF().replace('/', '.');
            classNameMap.put(id, name);
        }
    }

    @Override
    public void write(CommMessage commMessage) throws IOException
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

    public boolean isPreload()
    {
        return preload;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    public List<String> getLoadedClasses()
    {
        return loadedClasses;
    }

    public long getAvailablePermGen()
    {
        return availablePermGen;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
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
     * Counts loaded classes that either are in the set built by collectChangedMethods, or, when
     * the attach setting differs from the stored default, get false from matchesFilter with the
     * proposed entries and invert set. Without a details block, the attach change is assumed, so
     * every loaded class faces that filter test. The ignoredMethods parameter shadows the field
     * holding the stored set.
     */
    public long countUnloaded(List<String> filterEntries, Set<IgnoredMethod> ignoredMethods, boolean attach, boolean withSystemClasses)
    {
        Set<String> unloaded = new HashSet();
        boolean changedAttach = attach != attachDefault;
        if (hasDetails)
            collectChangedMethods(unloaded, filterEntries, ignoredMethods, withSystemClasses);
        else
            changedAttach = true;

        int countUnloaded = 0;
        for (Iterator<String> it = loadedClasses.iterator(); it.hasNext();)
        {
            String name = it.next();
            if ((changedAttach && !matchesFilter(name, filterEntries, withSystemClasses, true)) ||
                    unloaded.contains(name))
                countUnloaded++;
        }
        return countUnloaded;
    }

    /**
     * Adds to changed every class whose filter or ignore outcome differs between the state stored
     * by readDetails and the proposed arguments, together with the dependent classes of each
     * method that caused the difference.
     */
    private void collectChangedMethods(Set<String> changed, List<String> filterEntries, Set<IgnoredMethod> ignoredMethods, boolean withSystemClasses)
    {
        for (Iterator<MethodInfo2> it = methodInfos.iterator(); it.hasNext();)
        {
            MethodInfo2 methodInfo = it.next();
            String className = classNameMap.get(methodInfo.definingClassId);
            // Methods whose defining class ID has no name in the map are skipped entirely.
            if (className == null)
                continue;

            // Has the filter result for the defining class changed?
            boolean newAttach = matchesFilter(className, filterEntries, withSystemClasses, true);
            // The stored result is computed from the detail class names, passing nowaitDefault in
            // the anyJar position and arrayDefault in the invert position.
            boolean oldAttach = matchesFilter(className, detailClassNames, nowaitDefault, arrayDefault);
            if (newAttach != oldAttach)
                markIncluded(changed, methodInfo, className);

            // A class-wide entry with '*' as both method name and signature covers every method of
            // the class, so it is checked alongside the exact method entry.
            IgnoredMethod ignoredMethod = new IgnoredMethod(className, methodInfo.methodName, methodInfo.methodSignature);
            IgnoredMethod ignoredAllMethods = new IgnoredMethod(className, "*", "*");
            boolean newIgnored = ignoredMethods.contains(ignoredAllMethods) || ignoredMethods.contains(ignoredMethod);
            // this.ignoredMethods is the stored set; the unqualified name refers to the proposed
            // one.
            boolean oldIgnored = this.ignoredMethods.contains(ignoredAllMethods) || this.ignoredMethods.contains(ignoredMethod);
            if (newIgnored != oldIgnored)
                markIncluded(changed, methodInfo, className);
        }

        // also check the filter result for every loaded class
        for (String className : loadedClasses)
        {
            boolean newAttach = matchesFilter(className, filterEntries, withSystemClasses, true);
            boolean oldAttach = matchesFilter(className, detailClassNames, nowaitDefault, arrayDefault);
            if (newAttach != oldAttach)
                changed.add(className);
        }
    }

    /**
     * Marks the defining class and every dependent class whose ID resolves to a name; unresolved
     * IDs are skipped.
     */
    private void markIncluded(Set<String> changed, MethodInfo2 methodInfo, String className)
    {
        changed.add(className);
        for (ClassIdIterator it = methodInfo.dependentClassIds.iterator(); it.hasNext();)
        {
            String dependentClassName = classNameMap.get(it.next());
            if (dependentClassName != null)
                changed.add(dependentClassName);
        }
    }

    /**
     * Checks fixed package prefixes; incSun widens the set to the javax, sun, com.sun, org.w3c.dom
     * and org.xml.sax packages.
     */
    public static boolean isSystemClass(String name, boolean incSun)
    {
        if (name.startsWith("java.") || name.startsWith("apple.") ||
                name.startsWith("com.zendeno.agent.") ||
                name.startsWith("com.zendeno.api.") ||
                name.startsWith("com.zendeno.core.") ||
                name.startsWith("sun.reflect."))
            return true;
        if (incSun)
        {
            if (name.startsWith("javax.") || name.startsWith("sun.") || name.startsWith("com.sun.") ||
                name.startsWith("org.w3c.dom.") || name.startsWith("org.xml.sax."))
            return true;
        }
        return false;
    }

    /**
     * Invert does not apply to the early returns: false for an undotted name when anyJar is set,
     * true for a system class (verbose is passed as incSun), and false for an empty list.
     * Otherwise, each entry that is a prefix of the name sets the result, with a leading '-'
     * meaning exclude, so the last matching entry decides. If the first entry is an exclude,
     * unmatched names default to included.
     */
    private boolean matchesFilter(String name, List<String> filterEntries, boolean anyJar, boolean invert)
    {
        if (anyJar && !name.contains("."))
            return false;
        if (isSystemClass(name, verbose))
            return true;
        if (filterEntries.size() == 0)
            return false;
        boolean include = false;
        for (int i = 0; i < filterEntries.size(); i++)
        {
            String filterEntry = filterEntries.get(i);
            if (filterEntry.length() > 0)
            {
                boolean exclude = filterEntry.charAt(0) == '-';
                if (exclude)
                {
                    filterEntry = filterEntry.substring(1);
                    if (i == 0)
                        include = true;
                }
                // Example: entries -com.foo. and com.foo.bar. with name com.foo.bar.X. The first
                // entry sets the default to true, then its match sets false; the second match sets
                // true, and invert turns that into false.
                if (name.startsWith(filterEntry))
                    include = !exclude;
            }
        }
        return invert ? !include : include;
    }

    @Override
    public boolean isSelfContained()
    {
        return false;
    }

    @Override
    public boolean isStreamed()
    {
        return false;
    }

    /**
     * Method metadata from the details block: name, signature, the defining class ID and the IDs
     * of dependent classes. The dependent IDs are read into a count-sized set, each preceded by a
     * true flag.
     */
    private static class MethodInfo2
    {
        String methodName;
        String methodSignature;
        long definingClassId;
        ClassIdSet dependentClassIds;

        private MethodInfo2(ProfilerDataInput in) throws IOException
        {
            methodName = in.readUTF();
            methodSignature = in.readUTF();
            definingClassId = in.readId();
            int n = in.readCount();
            dependentClassIds = ClassIdSetFactory.createClassIdSet(n);
            while (in.readBoolean())
                dependentClassIds.add(in.readId());
        }

        @Override
        public String toString()
        {
            return "MethodInfo{" +
                    "methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    ", definingClassId=" + definingClassId +
                    ", dependentClasses=" + dependentClassIds.getIds() +
                    '}';
        }
    }

    /**
     * Identifies a method by class name, method name and signature. equals and hashCode use all
     * three, so they must be non-null. '*' in both method fields stands for the whole class, as
     * used by collectChangedMethods.
     */
    public static class IgnoredMethod
    {
        String className;
        String methodName;
        String methodSignature;

        public IgnoredMethod(String className, String methodName, String methodSignature)
        {
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
        }

        /**
         * Reads the three strings in class, method, signature order, matching the details block
         * layout.
         */
        private IgnoredMethod(ProfilerDataInput in) throws IOException
        {
            className = in.readUTF();
            methodName = in.readUTF();
            methodSignature = in.readUTF();
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            IgnoredMethod that = (IgnoredMethod) o;
            if (!className.equals(that.className))
                return false;
            if (!methodName.equals(that.methodName))
                return false;
            if (!methodSignature.equals(that.methodSignature))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            int result = className.hashCode();
            result = 31 * result + methodName.hashCode();
            result = 31 * result + methodSignature.hashCode();
            return result;
        }

        @Override
        public String toString()
        {
            return "IgnoredMethod{" +
                    "className='" + className + '\'' +
                    ", methodName='" + methodName + '\'' +
                    ", methodSignature='" + methodSignature + '\'' +
                    '}';
        }
    }
}
