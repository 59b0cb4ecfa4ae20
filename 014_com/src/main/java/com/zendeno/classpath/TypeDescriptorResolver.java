/*
 * Turns JVM type descriptors and class names into type handles for code completion, resolving each
 * name against a class loader built from a JDK's jars plus a resolved class path. Construction
 * picks the JDK and builds or reuses the loader; the public parse methods then walk descriptor
 * strings and look classes up through that loader. Each resolved class is replaced by its nearest
 * accessible supertype, keeping array depth. Loaders are shared across instances through a static
 * cache keyed by the full URL list.
 */
package com.zendeno.classpath;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.welneria.codeeditor.completion.CompletionCompiler;
import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.util.StringUtils;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gjt.jclasslib.structures.AccessFlag;

public class TypeDescriptorResolver {
	/**
	 * Keyed by the exact ordered URL list, so two resolvers with the same JDK and class path get
	 * one loader. A key list must not be changed after insertion, or its hash no longer matches.
	 */
	private static Map<List<URL>, ClassLoader> loaderCache = new HashMap<>();
	private ClassLoader classLoader;
	private List<String> classPath;

	/**
	 * Uses an empty class path and this class's own loader, with no JDK lookup.
	 */
	public TypeDescriptorResolver() {
		classPath = Collections.emptyList();
		classLoader = getClass().getClassLoader();
	}

	public TypeDescriptorResolver(List<String> clazzPathEntries, SessionConfigHolder sessionConfigHolder) {
		SessionProvider sessionProvider = new SessionProvider(sessionConfigHolder);
		init(clazzPathEntries, sessionProvider, sessionProvider);
	}

	public TypeDescriptorResolver(List<String> classPathEntries, ModeHolder<JdkOverrideMode> launchInfo, ConfigStore<JdkInstallation> exportInfo) {
		init(classPathEntries, launchInfo, exportInfo);		
	}

	private void init(List<String> classPathEntries, ModeHolder<JdkOverrideMode> overrideModeProvider, ConfigStore<JdkInstallation> installationProvider) {
		classPath = classPathEntries;

		JdkInstallation jdk = ClassFileCollector.resolveInstallation(overrideModeProvider, installationProvider);
		// Falls back to the running JVM's java.home when no installation resolves.
		File[] files = CompletionCompiler.findJars(CompletionCompiler.normalizeJavaHome(new File(jdk != null ? jdk.getJavaHome() : System.getProperty("java.home"))));
		List<URL> classPathURLs = new ArrayList<>();

		for (File file : files) {
			// Jars that do not exist on disk are skipped, and malformed URLs are dropped silently
			// here and below.
			if (file.exists()) {
				try {
					classPathURLs.add(file.toURI().toURL());
				} catch (MalformedURLException e) {}
			}
		}

		// Added after the JDK jars, so the loader searches JDK classes first.
		for (File resolvedEntry : ClassPathProvider.getResolvedClassPath(classPathEntries)) {
			try {
				classPathURLs.add(resolvedEntry.toURI().toURL());
			} catch (MalformedURLException e) {}
		}

		classLoader = loaderFor(classPathURLs);
	}

	// One shared loader per distinct URL list, without a parent loader
	private ClassLoader loaderFor(List<URL> urls) {
		// The null parent means lookups go only to the bootstrap loader before these URLs.
		return loaderCache.computeIfAbsent(urls, key -> new URLClassLoader(key.toArray(new URL[key.size()]), null));
	}

	public MethodDescriptor2 parseMethod(String descriptorString) throws ResolveException {
		List<ScriptArgType> argTypes = new ArrayList<>();
		// Argument types are collected first and resolved only afterwards, so a failure while
		// parsing resolves nothing.
		ClassWrapper returnType = parseDescriptor(descriptorString, argTypes);

		for (ScriptArgType argType : argTypes) {
			argType.resolve();
		}

		return new MethodDescriptor2(returnType, argTypes, classPath);
	}

	public TypeHandle parseType(String qualifiedName) {
		try {
			// Class.forName needs object-array names in the "[Lname;" form, so a missing trailing
			// ';' is added.
			if (qualifiedName.contains("[L") && !qualifiedName.endsWith(";")) {
				qualifiedName += ";";
			}

			// Passing false loads the class without running its static initializers.
			Class resolvedClass = Class.forName(qualifiedName, false, classLoader);
			return wrapClass(resolvedClass);
		} catch (ClassNotFoundException e) {
			// An unknown nested array or object array falls back to the generic object-array
			// handle; any other unknown name is kept as an unresolved wrapper.
			if (qualifiedName.startsWith("[[") || qualifiedName.startsWith("[L")) {
				return new TypeHandle("objectArray", ClassWrapper.OBJECT_ARRAY);
			} else {
				return wrapType(new ClassWrapper(qualifiedName));
			}
		}
	}

	public ScriptArgType parseFieldType(String descriptorString) throws ResolveException {
		ArrayList<ScriptArgType> argTypes = new ArrayList<>();
		// Prefixing "()" makes the ')' end marker come first, so the first type parsed becomes the
		// return value and argTypes stays empty.
		ClassWrapper returnType = parseDescriptor("()" + descriptorString, argTypes);

		return new ScriptArgType(returnType);
	}

	// Collects the argument types into argTypes and returns the type that follows ')' or ' '
	private ClassWrapper parseDescriptor(String unempacked, List<ScriptArgType> argTypes) throws ResolveException {
		char[] descriptorChars = unempacked.toCharArray();
		boolean afterClassName = false;
		boolean afterArgTypes = false;
		int arrayLevel = 0;
		StringBuilder currentName = new StringBuilder();

		for (char c : descriptorChars) {

			if (isDescriptorEnd(c)) {
				afterArgTypes = true;
			}

			if (afterClassName) {
				// For arrays the ';' is kept so the name is a valid array class name; for a plain
				// class it is dropped.
				if (c == ';') {
					if (arrayLevel > 0) {
						currentName.append(c);
					}

					ScriptArgType newType = parseType(currentName.toString());
					if (afterArgTypes) {
						return newType.getType();
					} else {
						argTypes.add(newType);
					}

					afterClassName = false;
					arrayLevel = 0;
					currentName.setLength(0);
				} else {
					char translatedChar = c == '/' ? '.' : c;
					currentName.append(translatedChar);
				}
			} else {
				Class newClass;

				switch (c) {
					case '[':
						currentName.append(c);

						++arrayLevel;
						continue;
					case 'I':
						newClass = int.class;
						break;
					case 'F':
						newClass = float.class;
						break;
					case 'J':
						newClass = long.class;
						break;
					case 'D':
						newClass = double.class;
						break;
					case 'B':
						newClass = byte.class;
						break;
					case 'C':
						newClass = char.class;
						break;
					case 'S':
						newClass = short.class;
						break;
					case 'Z':
						newClass = boolean.class;
						break;
					case 'L':
						afterClassName = true;

						if (arrayLevel > 0) {
							currentName.append(c);
						}

						continue;
					case 'V':
						newClass = void.class;
						break;
					default:
						// Skips '(' and ')' and any other character that starts no type.
						continue;
				}

				ScriptArgType newType;

				// A primitive array resolves by name, for example "[[I" after two '[' characters.
				if (arrayLevel > 0) {
					currentName.append(c);
					newType = parseType(currentName.toString());
				} else {
					newType = wrapClass(newClass);
				}

				if (afterArgTypes) {
					return newType.getType();
				} else {
					argTypes.add(newType);
				}

				currentName.setLength(0);
				arrayLevel = 0;
			}
		}

		throw new ResolveException();
	}

	private TypeHandle wrapClass(Class newClass) {
		return wrapType(new ClassWrapper(accessibleClass(newClass)));
	}

	/**
	 * Strips array dimensions, swaps the element class for an accessible one, then rebuilds the
	 * same depth through the loader. Primitives and arrays of primitives come back unchanged; if
	 * the rebuilt array class cannot be loaded, the original class is returned.
	 */
	private Class accessibleClass(Class newClass) {
		Class containedClass = newClass;
		int arrayLevel = 0;

		while (containedClass.getComponentType() != null) {
			containedClass = containedClass.getComponentType();
			++arrayLevel;
		}

		if (containedClass.isPrimitive()) {
			return newClass;
		}

		Class baseClass = findAccessibleClass(containedClass, new HashSet<>());

		if (arrayLevel > 0) {
			try {
				return Class.forName(StringUtils.repeat("[", arrayLevel) + "L" + baseClass.getName() + ";", false, classLoader);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return newClass;
		} else {
			return baseClass;
		}
	}

	/**
	 * Walks up the superclass chain and gathers every interface on the way. If it reaches a class
	 * whose superclass is Object and interfaces were gathered, it returns the accessible form of
	 * the interface with the most public methods. On any error it returns Object.
	 */
	private Class findAccessibleClass(Class newClass, Set<Class> interfaceBuffer) {
		if (newClass == null) {
			return Object.class;
		}

		if (isObjectClass(newClass)) {
			return newClass;
		}

		try {
			// A class counts as accessible only if it is public, not local, not anonymous and not
			// synthetic.
			if (AccessFlag.PUBLIC.isSet(newClass.getModifiers()) && !newClass.isLocalClass() && !newClass.isAnonymousClass() && !newClass.isSynthetic()) {
				return newClass;
			}

			interfaceBuffer.addAll(Arrays.asList(newClass.getInterfaces()));
			Class superclass = newClass.getSuperclass();

			if (isObjectClass(superclass) && interfaceBuffer.size() > 0) {
				return accessibleClass(pickBestClass(interfaceBuffer));
			}

			return findAccessibleClass(superclass, interfaceBuffer);
		} catch (Throwable e) {
			e.printStackTrace();
			return Object.class;
		}
	}

	/**
	 * The first candidate is always taken and is replaced only when another has strictly more
	 * public methods, so ties keep whichever the set iterates first.
	 */
	private Class pickBestClass(Set<Class> superclasses) {
		int currentMaxMethods = 0;
		Class currentBestClass = null;

		for (Class candidate : superclasses) {
			if (currentBestClass == null || candidate.getMethods().length > currentMaxMethods) {
				currentBestClass = candidate;
				currentMaxMethods = candidate.getMethods().length;
			}
		}

		return currentBestClass;
	}

	private boolean isObjectClass(Class superclass) {
		return superclass.getName().equals("java.lang.Object");
	}

	private TypeHandle wrapType(ClassWrapper newType) {
		return new TypeHandle(newType);
	}

	private boolean isDescriptorEnd(char c) {
		return c == ')' || c == ' ';
	}

	/**
	 * Uses the no-argument constructor, so both lookups go through this class's own loader.
	 */
	public static void printExamples(String[] args) throws ClassNotFoundException, ResolveException {
		System.out.println(new TypeDescriptorResolver().accessibleClass(Class.forName("[Ljava.awt.ImageMediaEntry;")));
		System.out.println(new TypeDescriptorResolver().accessibleClass(Class.forName("java.awt.SequencedEvent")));
	}
}
