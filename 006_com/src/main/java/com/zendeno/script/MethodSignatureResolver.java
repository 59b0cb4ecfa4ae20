/*
 * Turns JVM method descriptors such as "(ILjava/lang/String;)V" into ScriptMethod objects whose
 * parameter types can be named in generated source. Types are loaded through a URLClassLoader over
 * the chosen JDK's jar files plus the classpath entries, with the bootstrap loader as parent.
 * parseDescriptor reads the descriptor one char at a time and turns each type into a
 * MethodParameter, replacing non-public classes by a public supertype. assignUniqueNames then
 * numbers any names that clash.
 */
package com.zendeno.script;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.scripting.ClassWrapper;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.session.SessionProvider;
import com.zendeno.session.SessionWrapper;
import com.zendeno.settings.JdkConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MethodSignatureResolver {
  /**
   * Static and shared by all instances, keyed by the URL list; lists compare element by element,
   * so resolvers with the same entries in the same order get one loader. Entries are never
   * removed.
   */
  private static Map CACHE = new HashMap();
  private ClassLoader classLoader;
  private List classpath;

  public MethodSignatureResolver() {
    classpath = Collections.emptyList();
    classLoader = getClass().getClassLoader();
  }

  /**
   * The one SessionWrapper serves as both the JDK setting and its holder.
   */
  public MethodSignatureResolver(List classpath, SessionProvider sessionProvider) {
    SessionWrapper sessionWrapper = new SessionWrapper(sessionProvider);
    initialize(classpath, sessionWrapper, sessionWrapper);
  }

  public MethodSignatureResolver(List classpath, EnumSetting jdkSetting, SettingsHolder jdkSettingHolder) {
    initialize(classpath, jdkSetting, jdkSettingHolder);
  }

  /**
   * JDK jars come first in the URL list, then the classpath entries, which must be Strings; files
   * that do not exist are dropped, so the cache key holds only existing files.
   */
  private void initialize(List classpath, EnumSetting jdkSetting, SettingsHolder jdkSettingHolder) {
    this.classpath = classpath;
    JdkConfig jdkConfig = ScriptCompiler.resolveClass(jdkSetting, jdkSettingHolder);
    File javaHome = ScriptCompiler.resolveJavaHome(jdkConfig);
    javaHome = ScriptCompiler.normalizeJavaHome(javaHome);
    File[] toolsJars = ScriptCompiler.findJarFiles(javaHome);
    List paths = new ArrayList();
    for (int i = 0; i < toolsJars.length; i++) {
      File file = toolsJars[i];
      if (file.exists()) {
        try {
          URL url = file.toURI().toURL();
          paths.add(url);
        }
        catch (MalformedURLException e1) {
          // can never happen
        }
      }
    }
    for (Iterator it = this.classpath.iterator(); it.hasNext();) {
      String classpathPath = (String)it.next();
      File file = new File(classpathPath);
      if (file.exists()) {
        try {
          URL url = file.toURI().toURL();
          paths.add(url);
        }
        catch (MalformedURLException e1) {
          // can never happen
        }
      }
    }
    classLoader = createClassLoader(paths);
  }

  // class loaders are shared between resolvers with the same URL list
  private ClassLoader createClassLoader(List urls) {
    ClassLoader cachedLoader = (ClassLoader)CACHE.get(urls);
    if (cachedLoader == null) {
      cachedLoader = new URLClassLoader((URL[])urls.toArray(new URL[urls.size()]), null);
      CACHE.put(urls, cachedLoader);
    }
    return cachedLoader;
  }

  /**
   * The returned method carries this resolver's classpath and parameters with unique names.
   */
  public ScriptMethod parseMethod(String signature) throws ScriptException {
    List parameters = new ArrayList();
    ClassWrapper returnType = parseDescriptor(signature, parameters);
    assignUniqueNames(parameters);
    return new ScriptMethod(returnType, parameters, classpath);
  }

  /**
   * Takes names in Class.forName form such as "java.lang.String" or "[I". If the loader cannot
   * find the class, array names are first passed through SignatureParser.getVerbose, and the
   * ClassWrapper is built from the name alone, with no accessibility widening.
   */
  public MethodParameter parseType(String signature) {
    Class paramClass;
    try {
      paramClass = Class.forName(signature, false, classLoader);
    }
    catch (ClassNotFoundException e) {
      if (signature.startsWith("[")) {
        signature = SignatureParser.getVerbose(signature, false);
      }
      ClassWrapper classWrapper = new ClassWrapper(signature);
      return toParameter(classWrapper);
    }
    return toParameter(paramClass);
  }

  /**
   * Parses the type as the return of an empty parameter list, so "I" is read as "()I"; assignName
   * supplies the name.
   */
  public MethodParameter parseReturnType(String signature) throws ScriptException {
    List parameters = new ArrayList();
    ClassWrapper returnType = parseDescriptor("()" + signature, parameters);
    return new MethodParameter(returnType);
  }

  /**
   * Example: two String parameters and an int give "string1", "string2" and "i"; a name that
   * occurs once keeps its base form. Numbers follow parameter order because each list is filled in
   * that order.
   */
  private void assignUniqueNames(List parameters) {
    Map assignments = new HashMap();
    for (Iterator it = parameters.iterator(); it.hasNext();) {
      MethodParameter mp = (MethodParameter)it.next();
      mp.assignName();
      String baseName = mp.getName();
      mp.setName(baseName);
      List matchingParams = (List)assignments.get(baseName);
      if (matchingParams == null) {
        matchingParams = new ArrayList();
        assignments.put(baseName, matchingParams);
      }
      matchingParams.add(mp);
    }
    // assign sequential numbers to duplicate parameter names
    for (Iterator it = assignments.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      String baseName = (String)entry.getKey();
      List matchingParams = (List)entry.getValue();
      if (matchingParams.size() > 1) {
        int count = 0;
        for (Iterator it1 = matchingParams.iterator(); it1.hasNext();) {
          MethodParameter param = (MethodParameter)it1.next();
          param.setName(baseName + ++count);
        }
      }
    }
  }

  // parses a JVM method descriptor; parameters are added to params, the return type is returned
  private ClassWrapper parseDescriptor(String sig, List params) throws ScriptException {
    boolean returnSeen = false;
    boolean objectDimension = false;
    int arrayDimension = 0;
    char[] chars = sig.toCharArray();
    int length = chars.length;
    StringBuilder classNameBuffer = new StringBuilder();
    // '[' counts a dimension and is kept in the buffer; 'L' starts an object name read up to ';'
    // with '/' turned into '.'; a primitive letter completes a type. Other chars, such as '(', are
    // skipped. After a ')' or a space has been read, the next complete type is returned as the
    // return type instead of being added to params.
    for (int i = 0; i < length; i++) {
      char c = chars[i];
      Class paramClass = null;
      if (isTerminator(c)) returnSeen = true;
      if (objectDimension) {
        if (c == ';') {
          // Arrays keep the Class.forName form: "[Ljava/lang/String;" collects to
          // "[Ljava.lang.String;", while a plain object drops the 'L' and ';' and gives
          // "java.lang.String".
          if (arrayDimension > 0) classNameBuffer.append(c);
          MethodParameter param = parseType(classNameBuffer.toString());
          if (returnSeen) return param.getType();
          params.add(param);
          objectDimension = false;
          arrayDimension = 0;
          classNameBuffer.setLength(0);
        }
        else {
          classNameBuffer.append(c == '/' ? '.' : c);
        }
      }
      else {
        switch (c) {
          case 'L':
            objectDimension = true;
            if (arrayDimension > 0) classNameBuffer.append(c);
            break;
          case '[':
            classNameBuffer.append(c);
            ++arrayDimension;
            break;

          // Each case falls through; the first matching case sets paramClass, and the later checks
          // leave it alone, so every primitive letter reaches the shared code under 'Z'. Example:
          // 'J' enters at Long.TYPE, and the 'S', 'V' and 'Z' checks find it already set.
          case 'B':
            paramClass = Byte.TYPE;
          case 'C':
            if (paramClass == null) paramClass = Character.TYPE;
          case 'D':
            if (paramClass == null) paramClass = Double.TYPE;
          case 'F':
            if (paramClass == null) paramClass = Float.TYPE;
          case 'I':
            if (paramClass == null) paramClass = Integer.TYPE;
          case 'J':
            if (paramClass == null) paramClass = Long.TYPE;
          case 'S':
            if (paramClass == null) paramClass = Short.TYPE;
          case 'V':
            if (paramClass == null) paramClass = Void.TYPE;
          case 'Z':
            if (paramClass == null) paramClass = Boolean.TYPE;
            MethodParameter param;
            // Primitive arrays are loaded by name: "[[I" is built in the buffer and passed to
            // parseType.
            if (arrayDimension > 0) {
              classNameBuffer.append(c);
              param = parseType(classNameBuffer.toString());
            }
            else {
              param = toParameter(paramClass);
            }

            if (returnSeen) return param.getType();
            params.add(param);
            classNameBuffer.setLength(0);
            arrayDimension = 0;
        }
      }
    }

    // Reached when the descriptor ends before a return type is read, for example "(I" or "(I)".
    throw new ScriptException();
  }

  private MethodParameter toParameter(Class param) {
    return toParameter(new ClassWrapper(toAccessibleClass(param)));
  }

  // replaces non-public component types by a public supertype, keeping the array dimension
  private Class toAccessibleClass(Class param) {
    // Example: for a two-dimensional array of a non-public class, the loop finds the element class
    // and a dimension of 2. Its public substitute P is then loaded as "[[LP;" through classLoader,
    // and the original class is returned if that load fails.
    int arrayDimension = 0;
    Class compoundType = param;
    while (compoundType.getComponentType() != null) {
      compoundType = compoundType.getComponentType();
      arrayDimension++;
    }
    if (compoundType.isPrimitive()) return param;
    else {
      Class accessibleType = findAccessibleType(compoundType, new HashSet());
      if (arrayDimension > 0) {
        String name = StringUtils.repeat("[", arrayDimension) + "L" + accessibleType.getName() + ';';
        try {
          return Class.forName(name, false, classLoader);
        }
        catch (Throwable e) {
          e.printStackTrace();
          return param;
        }
      }
      else {
        return accessibleType;
      }
    }
  }

  /**
   * Climbs the superclass chain, collecting every interface it sees, until it finds a public class
   * that is not local, anonymous or synthetic. If the chain reaches Object with interfaces
   * collected, the widest interface is chosen and checked in turn; with none collected, Object is
   * returned. Any failure is printed and gives Object.
   */
  private Class findAccessibleType(Class paramClass, Set candidates) {
    if (paramClass == null) return Object.class;
    if (isObjectClass(paramClass)) return paramClass;
    try {
      int mod = paramClass.getModifiers();

      if ((mod & java.lang.reflect.Modifier.PUBLIC) != 0
          && !paramClass.isLocalClass()
          && !paramClass.isAnonymousClass()
          && !paramClass.isSynthetic()) {
        return paramClass;
      }
      else {
        candidates.addAll(Arrays.asList(paramClass.getInterfaces()));
        Class newParamClass = paramClass.getSuperclass();
        if (isObjectClass(newParamClass) && candidates.size() > 0) {
          Class commonInterface = pickWidest(candidates);
          return toAccessibleClass(commonInterface);
        }
        else {
          return findAccessibleType(newParamClass, candidates);
        }
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
      return Object.class;
    }
  }

  // picks the interface with the most methods
  private Class pickWidest(Set candidates) {
    // getMethods counts public methods, inherited ones included; on a tie the earlier candidate
    // stays, and the HashSet decides which candidate comes first.
    int mostMethods = 0;
    Class result = null;
    for (Iterator it = candidates.iterator(); it.hasNext();) {
      Class iface = (Class)it.next();
      Method[] methods = iface.getMethods();
      if (result == null || methods.length > mostMethods) {
        mostMethods = methods.length;
        result = iface;
      }
    }
    return result;
  }

  private boolean isObjectClass(Class paramClass) {
    return paramClass.getName().equals("java.lang.Object");
  }

  private MethodParameter toParameter(ClassWrapper classWrapper) {
    return new MethodParameter(classWrapper);
  }

  private boolean isTerminator(char c) {
    return (c == ')' || c == ' ');
  }

  public static void main(String[] args) throws ClassNotFoundException, ScriptException {
    System.out.println(new MethodSignatureResolver().toAccessibleClass(Class.forName("[Ljava.awt.ImageMediaEntry;")));
    System.out.println(new MethodSignatureResolver().toAccessibleClass(Class.forName("java.awt.SequencedEvent")));
  }
}
