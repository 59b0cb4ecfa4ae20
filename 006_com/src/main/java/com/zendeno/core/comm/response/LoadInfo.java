/*
 * Decodes an agent's class-loading report and lets the client count how many loaded classes a
 * proposed filter would affect. read takes a name and an availability flag, then, only when
 * available, option flags, the loaded class names and optional details: the agent's candidate
 * specs, ignored methods, method dependency records and an id-to-name table. countRejected
 * compares a caller's specs and ignored methods against those details through collectDifferences
 * and matchesFilter, whose specs are matched by wildcardMatch. Class names have '/' replaced with
 * '.' when read, so they line up with the dotted prefixes used in matching.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.maps.LongObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoadInfo extends ProfilingData
{
	private boolean available;
	private boolean attach;
	private boolean nowait;
	private boolean arrayAllocation;
	private boolean tracked;
	private boolean lazyLoad;
	private long permGenAvailable;
	private List loadedClasses = new ArrayList();
	private String name;

	boolean hasDetails = false;
	boolean strictMatch;
	boolean extendedMatch;
	boolean checkDependencies;
	private List candidates;
	private List dependencyInfos;
	private LongObjectHashMap classNames;
	private Set ignoredMethods;

	@Override
	public void read(DataReader reader, int version) throws IOException
	{
		super.read(reader, version);
		name = reader.readUTF();
		available = reader.readBoolean();
		// When the flag is false nothing else follows, every other field keeps its default and
		// loadedClasses stays empty.
		if (available)
		{
			attach = reader.readBoolean();
			nowait = reader.readBoolean();
			arrayAllocation = reader.readBoolean();
			tracked = reader.readBoolean();
			lazyLoad = reader.readBoolean();
			permGenAvailable = reader.readLong();
			while (reader.readBoolean())
			{
				String className = reader.readUTF().replace('/', '.');
				loadedClasses.add(className);
			}
			// This local flag shadows the field, which is only ever set to true here;
			// countRejected reads the field to decide whether the detail collections exist.
			boolean hasDetails = reader.readBoolean();
			if (hasDetails)
			{
				this.hasDetails = true;
				readDetails(reader);
			}
		}
	}

	/**
	 * Wire order: three flags, an int count of candidate specs, boolean-prefixed ignored methods,
	 * boolean-prefixed dependency records, then a counted table of id and class name pairs.
	 */
	private void readDetails(DataReader reader) throws IOException
	{
		strictMatch = reader.readBoolean();
		extendedMatch = reader.readBoolean();
		checkDependencies = reader.readBoolean();

		int size = reader.readInt();
		candidates = new ArrayList(size);
		for (int i = 0; i < size; i++)
		{
			String candidate = reader.readUTF();
			candidates.add(candidate);
		}

		ignoredMethods = new HashSet();
		while (reader.readBoolean())
		{
			ignoredMethods.add(new IgnoredMethod(reader));
		}

		dependencyInfos = new ArrayList();
		while (reader.readBoolean())
		{
			dependencyInfos.add(new MethodInfo2(reader));
		}

		reader.readInt();
		classNames = new LongObjectHashMap();
		// Keys are read with readId, the same form MethodInfo2 uses for its class ids, so those
		// ids can be looked up here.
		int count = reader.readInt();
		for (int i = 0; i < count; i++)
		{
			long id = reader.readId();
			String name = reader.readUTF().replace('/', '.');
			classNames.put(id, name);
		}
	}

	@Override
	public void write(DataWriter writer, int version) throws IOException
	{
		// Only decoding is supported; writing a LoadInfo always throws.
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

	public boolean isTracked()
	{
		return tracked;
	}

	public boolean isLazyLoad()
	{
		return lazyLoad;
	}

	public List getLoadedClasses()
	{
		return loadedClasses;
	}

	public long getPermGenAvailable()
	{
		return permGenAvailable;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return "LoadInfo{" +
				"available=" + available +
				", attach=" + attach +
				", nowait=" + nowait +
				", arrayAllocation=" + arrayAllocation +
				", availablePermGen=" + permGenAvailable +
				", loadedClasses=" + loadedClasses.size() +
				'}';
	}

	/**
	 * Counts the number of rejected classes, using the candidate list
	 * <code>desSpecs</code> (either filter or pattern list).
	 *
	 * @param desSpecs         a filter or pattern list
	 * @param ignoredMethods   a set with the ignored methods
	 * @param isPattern        true if <code>desSpecs</code> is a pattern list
	 * @param checkDependencies true if the dependency list should be checked
	 * @return the number of rejected classes
	 */
	public long countRejected(List desSpecs, Set ignoredMethods, boolean isPattern, boolean checkDependencies)
	{
		Set diffs = new HashSet();
		// Starts true when isPattern differs from strictMatch and is forced to true when there are
		// no details. When false, a class counts only if it is in diffs; when true, it also counts
		// whenever matchesFilter returns false for it.
		boolean dependenciesOnly = isPattern != strictMatch;
		if (hasDetails)
		{
			collectDifferences(diffs, desSpecs, ignoredMethods, checkDependencies);
		}
		else
		{
			dependenciesOnly = true;
		}
		long count = 0;
		for (Iterator it = loadedClasses.iterator(); it.hasNext();)
		{
			String className = (String) it.next();
			// The caller's checkDependencies value fills matchesFilter's third (isPattern) slot
			// and true fills the fourth, which inverts the result of the spec loop.
			boolean pr1 = !dependenciesOnly || matchesFilter(className, desSpecs, checkDependencies, true);
			if (!pr1 || diffs.contains(className))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * For each dependency record whose defining class id resolves, flags the class and its
	 * dependents when the caller's specs and the stored candidates disagree about it, or when the
	 * two ignored-method sets disagree; then flags every loaded class on which the two filters
	 * disagree.
	 */
	private void collectDifferences(Set diffs, List desSpecs, Set ignoredMethods, boolean checkDependencies)
	{
		for (Iterator it = dependencyInfos.iterator(); it.hasNext();)
		{
			MethodInfo2 info = (MethodInfo2) it.next();
			String definingClass = (String) classNames.get(info.definingClassId);
			if (definingClass != null)
			{
				boolean b1 = matchesFilter(definingClass, desSpecs, checkDependencies, true);
				// The stored side uses extendedMatch as the pattern flag and the stored
				// checkDependencies as the inversion flag, while the caller's side always inverts.
				boolean b2 = matchesFilter(definingClass, candidates, extendedMatch, this.checkDependencies);
				if (b1 != b2)
				{
					addDependents(diffs, info, definingClass);
				}

				IgnoredMethod method = new IgnoredMethod(definingClass, info.methodName, info.methodSignature);
				// A method counts as ignored if listed exactly or if its class appears with "*" as
				// both name and signature.
				IgnoredMethod anyMethod = new IgnoredMethod(definingClass, "*", "*");
				b1 = ignoredMethods.contains(method) || ignoredMethods.contains(anyMethod);
				b2 = this.ignoredMethods.contains(method) || this.ignoredMethods.contains(anyMethod);
				if (b1 != b2)
				{
					addDependents(diffs, info, definingClass);
				}
			}
		}

		for (Iterator it = loadedClasses.iterator(); it.hasNext();)
		{
			String className = (String) it.next();
			boolean r1 = matchesFilter(className, desSpecs, checkDependencies, true);
			boolean r2 = matchesFilter(className, candidates, extendedMatch, this.checkDependencies);
			if (r1 != r2)
			{
				diffs.add(className);
			}
		}
	}

	/**
	 * Adds the defining class and the name of each dependent id found in classNames; ids without a
	 * name are skipped.
	 */
	private void addDependents(Set diffs, MethodInfo2 info, String definingClass)
	{
		diffs.add(definingClass);

		for (LongIterator cursor = info.dependentClasses.iterator(); cursor.hasNext();)
		{
			long classId = cursor.next();
			String name = (String) classNames.get(classId);
			if (name != null)
			{
				diffs.add(name);
			}
		}
	}

	/**
	 * The first prefix group always yields true; the second only when allowJava is set. Example:
	 * "javax.swing.JFrame" gives true with allowJava and false without, while
	 * "com.sun.proxy.$Proxy12" gives false either way.
	 */
	public static boolean isSystemClass(String className, boolean allowJava)
	{
		boolean allow = className.startsWith("java.")
				|| className.startsWith("apple.")
				|| className.startsWith("com.zendeno.agent.")
				|| className.startsWith("com.zendeno.api.")
				|| className.startsWith("com.zendeno.core.")
				|| className.startsWith("sun.reflect.");
		if (allow)
		{
			return true;
		}
		else if (allowJava)
		{
			boolean jvm = className.startsWith("javax.")
					|| className.startsWith("sun.")
					|| (className.startsWith("com.sun.") && !className.startsWith("com.sun.proxy.$Proxy"))
					|| className.startsWith("org.w3c.dom.")
					|| className.startsWith("org.xml.sax.");
			return jvm;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns whether <code>className</code> is covered by the specified filter or pattern list.
	 *
	 * @param className       the class to check
	 * @param desSpecs         a filter or pattern list
	 * @param isPattern        whether the pattern list interpretation should be used
	 * @param checkDependencies true if the dependency list should be checked
	 * @return true if there is a match
	 */
	private boolean matchesFilter(String className, List desSpecs, boolean isPattern, boolean checkDependencies)
	{
		// Under pattern interpretation, names without a package and proxy classes never match, and
		// these checks come before the system-class rule.
		if (isPattern && className.indexOf('.') < 0)
		{
			return false;
		}

		if (isPattern && className.startsWith("com.sun.proxy.$Proxy"))
		{
			return false;
		}

		// System classes are judged with lazyLoad as allowJava; this true, the earlier false
		// returns and the empty-list false are all returned without inversion.
		if (isSystemClass(className, lazyLoad))
		{
			return true;
		}

		if (desSpecs.size() == 0)
		{
			return false;
		}

		boolean matched = false;
		for (int i = 0; i < desSpecs.size(); i++)
		{
			String desSpec = (String) desSpecs.get(i);
			// Empty specs are skipped entirely, so an empty first spec does not set the default
			// below.
			if (desSpec.length() > 0)
			{
				boolean negative = desSpec.charAt(0) == '-';
				if (negative)
				{
					desSpec = desSpec.substring(1);
					// A list that opens with an exclusion starts from matched, so classes no spec
					// matches are included.
					if (i == 0)
					{
						matched = true;
					}
				}

				// The last spec that matches decides. Example: with "-com.foo." then
				// "com.foo.keep.", "com.foo.keep.X" ends true, "com.foo.Y" false and "org.Z" true.
				if (matches(desSpec, className))
				{
					matched = !negative;
				}
			}
		}

		// The loop result is inverted only when the fourth argument is true.
		return checkDependencies ? !matched : matched;
	}

	private static char charOrNul(String s, int index)
	{
		// Returns 0 past the end of s, which the matcher uses as its end-of-string sentinel.
		return index < s.length() ? s.charAt(index) : 0;
	}

	private static boolean matches(String desSpec, String className)
	{
		try
		{
			// Any Throwable raised while matching is reported as no match.
			return wildcardMatch(desSpec, className, false);
		}
		catch (Throwable ouch)
		{
			return false;
		}
	}

	/**
	 * @param desSpec   the filter or pattern specification
	 * @param className the class name to check
	 * @param star      whether a wildcard has already been matched
	 * @return true if there is a match
	 */
	private static boolean wildcardMatch(String desSpec, String className, boolean star)
	{
		int i = 0;
		int j = 0;
		while (charOrNul(className, j) != 0)
		{
			switch (charOrNul(desSpec, i))
			{
				// A run of stars matches any rest of the name if the spec ends there; otherwise
				// the remaining spec is tried against each suffix of the name with star set, so it
				// must match to the end. Example: "com.*.Bar" against "com.x.Bar" fails at suffix
				// "x.Bar" and succeeds at ".Bar".
				case '*':
					i++;
					while (charOrNul(desSpec, i) == '*')
					{
						i++;
					}
					if (charOrNul(desSpec, i) == 0)
					{
						return true;
					}
					while (charOrNul(className, j) != 0)
					{
						if (wildcardMatch(desSpec.substring(i), className.substring(j), true))
						{
							return true;
						}
						j++;
					}
					return false;

				// '?' consumes exactly one name character and sets star, which turns off prefix
				// matching from then on.
				case '?':
					star = true;
					break;

				default:
					// Example: spec "com.foo." against "com.foo.Bar" reaches the spec's end at 'B'
					// and returns true, while "com.?" against "com.ab" returns false there because
					// '?' set star.
					if (charOrNul(className, j) != charOrNul(desSpec, i))
					{
						// without a preceding wildcard, a specification that ends early matches as a prefix
						if (charOrNul(desSpec, i) == 0 && !star)
						{
							return true;
						}
						return false;
					}
			}
			i++;
			j++;
		}
		// The name is used up; trailing stars are allowed, but any other leftover spec character
		// means no match, so spec "com.foo.Bar" does not match name "com.foo".
		while (charOrNul(desSpec, i) == '*')
		{
			i++;
		}
		return charOrNul(desSpec, i) == 0;
	}

	@Override
	public boolean isCacheable()
	{
		return false;
	}

	@Override
	public boolean isBlocking()
	{
		return false;
	}
}
