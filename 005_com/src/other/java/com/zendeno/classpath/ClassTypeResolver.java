/*
 * Turns JVM type and method descriptors into parameter and return-type objects, resolving class
 * names through a class loader built from JDK jars and the user class path. parseMethod and
 * parseType feed descriptors to a character scanner, which resolves each type through resolveClass
 * or describeClass. A class that cannot be loaded becomes a bare type reference. A class that is
 * not public is replaced by a public superclass or by the interface with the most methods. Loaders
 * are shared through a static cache, and refresh rebuilds the loader only when the class path
 * entries change.
 */
package com.zendeno.classpath;

import com.welneria.base.codegen.ServerAddress;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.settings.ClassPathHolder;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.gjt.jclasslib.structures.AccessFlag;

public class ClassTypeResolver {
    /**
     * Keyed by the exact URL list, so the same jars in the same order share one loader across all
     * instances; no code here removes entries.
     */
    private static Map<List<URL>, ClassLoader> cache = new HashMap<List<URL>, ClassLoader>();
    private ClassLoader classLoader;
    private ClassPathSource classPathSource;
    private Supplier<ClassLoader> loaderSupplier;
    private List<String> lastClassPath = null;

    /**
     * Uses this class's own loader and leaves loaderSupplier null, so refresh does nothing for
     * instances built this way.
     */
    public ClassTypeResolver() {
        classPathSource = new ClassPathHolder();
        classLoader = getClass().getClassLoader();
    }

    public ClassTypeResolver(ClassPathSource classPathSource, ConfigSource configSource) {
        SessionSettings sessionSettings = new SessionSettings(configSource);
        init(classPathSource, sessionSettings, sessionSettings);
    }

    public ClassTypeResolver(ClassPathSource classPathSource, EnumSelector<JdkMode> jdkModeSelector, SettingsHolder<JdkInfo> jdkInfoSettings) {
        init(classPathSource, jdkModeSelector, jdkInfoSettings);
    }

    private void init(ClassPathSource classPathSource, EnumSelector<JdkMode> jdkModeSelector, SettingsHolder<JdkInfo> jdkInfoSettings) {
        this.classPathSource = classPathSource;
        // Adds URLs for existing JDK jar files first and then every resolved class path element,
        // in that order. URLs that fail to form are dropped without notice, and class path
        // elements are not checked for existence.
        loaderSupplier = () -> {
            File[] toolsJars = ServerAddress.listJarFiles(ServerAddress.resolve(ServerAddress.resolve(ScriptClassCompiler.resolveTarget(jdkModeSelector, jdkInfoSettings))));
            List<URL> urlList = new ArrayList<>();
            for (File toolsJar : toolsJars) {
                if (toolsJar.exists()) {
                    try {
                        urlList.add(toolsJar.toURI().toURL());
                    } catch (MalformedURLException e) {
                    }
                }
            }
            for (File classPathElement : classPathSource.getResolvedClassPath()) {
                try {
                    urlList.add(classPathElement.toURI().toURL());
                } catch (MalformedURLException e) {
                }
            }
            return cachedClassLoader(urlList);
        };
        // Because lastClassPath starts as null, this first refresh always builds a loader during
        // construction.
        refresh();
    }


    public void refresh() {
        if (loaderSupplier != null) {
            if (lastClassPath == null || !lastClassPath.equals(classPathSource.getClassPathEntries())) {
                this.classLoader = loaderSupplier.get();
                lastClassPath = classPathSource.getClassPathEntries();
            }
        }
    }

    private ClassLoader cachedClassLoader(List<URL> urlList) {
        // A null parent makes the bootstrap loader the parent, so classes on the application class
        // path are visible only if listed in the URLs.
        return cache.computeIfAbsent(urlList, urls -> new URLClassLoader(urls.toArray(new URL[0]), null));
    }

    public ScriptMethod parseMethod(String typeDescription) throws TypeParseException {
        List<MethodParameter> params = new ArrayList<MethodParameter>();
        TypeRef returnType = parseDescriptor(typeDescription, params);
        for (MethodParameter param : params) {
            param.initNameFromType();
        }
        return new ScriptMethod(returnType, params, classPathSource);
    }

    /**
     * Takes Class.forName names such as "java.lang.String" or "[Ljava.lang.String;", adding a
     * missing trailing ';' to the array form. On any failure, names starting with "[[" or "[L"
     * become the generic object-array type; any other name becomes a type reference built from the
     * raw name.
     */
    public MutableMethodParameter resolveClass(String classDescriptor) {
        try {
            if (classDescriptor.contains("[L") && !classDescriptor.endsWith(";")) {
                classDescriptor += ";";
            }
            // Passing false loads the class without running its static initializers.
            Class<?> paramClass = Class.forName(classDescriptor, false, classLoader);
            return describeClass(paramClass);
        } catch (Throwable t) {
            if (classDescriptor.startsWith("[[") || classDescriptor.startsWith("[L")) {
                return new MutableMethodParameter("objectArray", TypeRef.OBJECT_ARRAY_TYPE, this);
            } else {
                return wrapType(new TypeRef(classDescriptor));
            }
        }
    }

    /**
     * Prefixing "()" makes the scanner treat the whole input as a return type. For example,
     * "Ljava/lang/String;" becomes "()Ljava/lang/String;", and the ')' marks the String that
     * follows as the result.
     */
    public MethodParameter parseType(String typeDescriptor) throws TypeParseException {
        List<MethodParameter> params = new ArrayList<MethodParameter>();
        TypeRef type = parseDescriptor("()" + typeDescriptor, params);
        MethodParameter methodParameter = new MethodParameter(type);
        return methodParameter;
    }

    /**
     * Scans one char at a time, collecting parameters until an end marker has been seen, then
     * returns the next completed type. Trace of "(I[Ljava/lang/String;)V": '(' is skipped; 'I'
     * adds int; '[' and 'L' build "[L", the name chars follow, and ';' completes
     * "[Ljava.lang.String;", which is added; ')' sets the flag and 'V' returns void.
     */
    private TypeRef parseDescriptor(String typeDescription, List<MethodParameter> params) throws TypeParseException {
        char[] chars = typeDescription.toCharArray();

        boolean inClassName = false;
        boolean seenReturnType = false;
        int nestLevel = 0;
        StringBuilder currentDescriptor = new StringBuilder();
        for (char c : chars) {
            // The marker check runs before any other handling, so the marker char itself then
            // reaches the default case and is skipped.
            if (isDescriptorEnd(c)) {
                seenReturnType = true;
            }
            if (inClassName) {
                if (c == ';') {
                    // Arrays keep the ';' to form "[Lname;", while a plain class drops it and
                    // resolves as a bare binary name.
                    if (nestLevel > 0) {
                        currentDescriptor.append(c);
                    }
                    MethodParameter methodParameter = resolveClass(currentDescriptor.toString());
                    if (seenReturnType) {
                        return methodParameter.getType();
                    } else {
                        params.add(methodParameter);
                        nestLevel = 0;
                        currentDescriptor.setLength(0);
                        inClassName = false;
                    }
                } else {
                    currentDescriptor.append(c == '/' ? '.' : c);
                }
            } else {
                Class<?> descriptorClass;
                switch (c) {
                case '[':
                    nestLevel++;
                    currentDescriptor.append(c);
                    continue;
                case 'L':
                    inClassName = true;
                    // The 'L' is kept only inside an array descriptor; plain class names lose the
                    // prefix.
                    if (nestLevel > 0) {
                        currentDescriptor.append(c);
                    }
                    continue;
                case 'Z':
                    descriptorClass = boolean.class;
                    break;
                case 'B':
                    descriptorClass = byte.class;
                    break;
                case 'C':
                    descriptorClass = char.class;
                    break;
                case 'S':
                    descriptorClass = short.class;
                    break;
                case 'I':
                    descriptorClass = int.class;
                    break;
                case 'F':
                    descriptorClass = float.class;
                    break;
                case 'J':
                    descriptorClass = long.class;
                    break;
                case 'D':
                    descriptorClass = double.class;
                    break;
                case 'V':
                    descriptorClass = void.class;
                    break;
                // Any other char, including '(' and the end markers, is skipped.
                default:
                    continue;
                }
                MethodParameter methodParameter;
                // A primitive array such as "[[I" is resolved by name through the loader; a plain
                // primitive is described directly.
                if (nestLevel > 0) {
                    currentDescriptor.append(c);
                    methodParameter = resolveClass(currentDescriptor.toString());
                } else {
                    methodParameter = describeClass(descriptorClass);
                }
                if (seenReturnType) {
                    return methodParameter.getType();
                } else {
                    params.add(methodParameter);
                    currentDescriptor.setLength(0);
                    nestLevel = 0;
                }
            }
        }
        // Reached when no type follows an end marker, for example "(I)" or an empty string.
        throw new TypeParseException();
    }

    private MutableMethodParameter describeClass(Class<?> paramClass) {
        return wrapType(new TypeRef(toPublicClass(paramClass)));
    }

    /**
     * Strips array dimensions to reach the element class. Primitives and primitive arrays come
     * back unchanged. For other classes, the element class is replaced by an accessible one and
     * the array is rebuilt with the same number of dimensions through the instance loader. If the
     * rebuild fails, the stack trace is printed and the original class is returned.
     */
    private Class<?> toPublicClass(Class<?> paramClass) {
        int dimensions = 0;
        Class<?> c = paramClass;
        while (c.getComponentType() != null) {
            c = c.getComponentType();
            dimensions++;
        }
        if (c.isPrimitive()) {
            return paramClass;
        }
        Class<?> accessibleType = findAccessibleClass(c, new HashSet<>());
        if (dimensions > 0) {
            try {
                return Class.forName("[".repeat(dimensions) + "L" + accessibleType.getName() + ";", false, classLoader);
            } catch (Throwable t) {
                t.printStackTrace();
                return paramClass;
            }
        } else {
            return accessibleType;
        }
    }

    /**
     * Walks up the superclass chain and returns the first class that is public and not local,
     * anonymous or synthetic. Interfaces from each class visited collect in the shared set. Once
     * the direct superclass is Object and interfaces have been collected, the widest interface is
     * chosen and passed through toPublicClass again. A null class yields Object.
     */
    private Class<?> findAccessibleClass(Class<?> clazz, Set<Class<?>> superClasses) {
        if (clazz == null) {
            return Object.class;
        }
        if (isObjectClass(clazz)) {
            return clazz;
        }
        try {
            if (AccessFlag.PUBLIC.isSet(clazz.getModifiers()) && !clazz.isLocalClass() && !clazz.isAnonymousClass() && !clazz.isSynthetic()) {
                return clazz;
            }
            superClasses.addAll(Arrays.asList(clazz.getInterfaces()));
            Class<?> superClass = clazz.getSuperclass();
            if (isObjectClass(superClass) && superClasses.size() > 0) {
                return toPublicClass(pickWidest(superClasses));
            } else {
                return findAccessibleClass(superClass, superClasses);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return Object.class;
    }

    /**
     * Picks the type with the most public methods, counting inherited ones. On a tie the first one
     * met in set iteration wins. The caller passes only a non-empty set.
     */
    private Class<?> pickWidest(Set<Class<?>> superClasses) {
        int widest = 0;
        Class<?> ret = null;
        for (Class<?> superClass : superClasses) {
            if (ret == null || superClass.getMethods().length > widest) {
                ret = superClass;
                widest = superClass.getMethods().length;
            }
        }
        return ret;
    }

    private boolean isObjectClass(Class<?> clazz) {
        return clazz.getName().equals("java.lang.Object");
    }

    private MutableMethodParameter wrapType(TypeRef typeRef) {
        return new MutableMethodParameter(typeRef, this);
    }

    private boolean isDescriptorEnd(char c) {
        return c == ')' || c == ' ';
    }

    /**
     * Prints the public replacements for an array type and for a class, using the no-argument
     * constructor and therefore this class's own loader.
     */
    public static void main(String[] args) throws ClassNotFoundException, TypeParseException {
        System.out.println(new ClassTypeResolver().toPublicClass(Class.forName("[Ljava.awt.ImageMediaEntry;")));
        System.out.println(new ClassTypeResolver().toPublicClass(Class.forName("java.awt.SequencedEvent")));
    }

}
