/*
 * Generates and loads, at run time with ASM, a proxy class that forwards the overridable public
 * methods of a given class or interface to a delegate object held in a field. It also generates a
 * factory class whose singleton instance builds proxies of that class. getOrCreateProxy first
 * looks in a per-class cache of weakly held factories, matched by proxy class name. On a miss it
 * defines the proxy class and then the factory class, both in the wrapped class's loader, and
 * caches the factory. The DelegateMode arguments decide which side fields the proxy declares,
 * whether they are final, and whether their generated setters store anything.
 */
package com.zendeno.agent.probe.proxy;

import com.zendeno.agent.callee.ProxyObjectMethods;
import com.zendeno.agent.probe.bytecode.support.ClassWriterSupport;
import com.zendeno.agent.probe.loading.ClassDefiner;
import com.zendeno.agent.util.external.collect.maps.CacheBuilder2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class DelegatingProxyFactory {
  public static final String CALLEE_PACKAGE = "com/zendeno/agent/callee/";

  /**
   * ASM expects internal names with slashes rather than dots, so the class names used in generated
   * bytecode are converted once here.
   */
  private static final String PROXY_MARKER_NAME = ProxyMarker.class.getName().replace('.', '/');
  private static final String PROXY_BASE_NAME = ProxyBase.class.getName().replace('.', '/');
  private static final String CALLEE_HELPER_NAME = ProxyObjectMethods.class.getName().replace('.', '/');

  /**
   * Each wrapped class maps to an array of weak references, one for each factory generated for it
   * under a different proxy class name. Arrays are replaced whole and never changed in place, so
   * readers outside the lock always see a complete array.
   */
  private static final ConcurrentMap<Class, WeakReference<ProxyBase>[]> PROXY_CACHE = new CacheBuilder2().concurrencyLevel(16).weakKeys().makeMap();

  private static final String INSTANCE_FIELD = "INSTANCE";
  private static final Type OBJECT_TYPE = Type.getType(Object.class);
  private static final String OBJECT_INTERNAL_NAME = OBJECT_TYPE.getInternalName();
  private static final String OBJECT_DESCRIPTOR = OBJECT_TYPE.getDescriptor();

  /**
   * Signature of the generated proxy constructor and of the factory's create method: delegate,
   * payload, data, then an int type code, in slots 1 to 4.
   */
  private static final String CONSTRUCTOR_DESCRIPTOR = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)V";
  private static final String DELEGATE_FIELD = "__ejt_delegate";
  private static final String PAYLOAD_FIELD = "__ejt_payload";
  private static final String DATA_FIELD = "__ejt_data";
  private static final String DATA2_FIELD = "__ejt_data2";
  private static final String TYPE_FIELD = "__ejt_type";

  /**
   * NONE declares no field, so its getter returns null and its setter does nothing. FINAL declares
   * a final field that only the constructor may assign, and its setter is a no-op. MUTABLE
   * declares a non-final field that its setter writes.
   */
  public enum DelegateMode {
    NONE, FINAL, MUTABLE
  }

  /**
   * Hook that can add instructions at the start of each generated delegating method, before the
   * delegate is loaded. It receives the reflected method, its descriptor and the open visitor.
   */
  public static interface MethodCallback {
    public void visitDelegateMethod(Method method, String methodDescriptor, MethodVisitor methodVisitor);
  }

  /**
   * Same as the full overload with no method callback, so delegating methods contain only the
   * forwarding code.
   */
  public static ProxyBase getOrCreateProxy(Class cls, String proxyClassName, boolean nullCheckDelegate, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode,
                                           boolean finalDelegate)
          throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    return getOrCreateProxy(cls, proxyClassName, nullCheckDelegate, dataMode, data2Mode, payloadMode, finalDelegate, null);
  }

  public static ProxyBase getOrCreateProxy(Class cls, String proxyClassName, boolean nullCheckDelegate, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode,
                                           boolean finalDelegate, MethodCallback methodCallback)
          throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // Lock-free fast path: most calls find an existing factory here without synchronizing.
    ProxyBase proxy = findCachedProxy(cls, proxyClassName);
    if (proxy != null) {
      return proxy;
    }
    // The second lookup under the class-wide lock stops two threads from both generating a miss.
    // Defining the same class name twice in one loader would fail with a LinkageError.
    synchronized (DelegatingProxyFactory.class) {
      proxy = findCachedProxy(cls, proxyClassName);
      if (proxy != null) {
        return proxy;
      }
      proxy = createProxyInstance(cls, proxyClassName, nullCheckDelegate, dataMode, data2Mode, payloadMode, finalDelegate, methodCallback);
      WeakReference<ProxyBase> weakReference = new WeakReference<ProxyBase>(proxy);
      WeakReference<ProxyBase>[] array = PROXY_CACHE.get(cls);
      if (array != null) {
        // Copy-on-write append; for example an existing array of 2 becomes a new array of 3 with
        // the new reference at index 2, then replaces the old entry.
        WeakReference<ProxyBase>[] array2 = new WeakReference[array.length + 1];
        System.arraycopy(array, 0, array2, 0, array.length);
        array2[array2.length - 1] = weakReference;
        PROXY_CACHE.put(cls, array2);
      } else {
        PROXY_CACHE.put(cls, new WeakReference[] { weakReference });
      }
    }
    return proxy;
  }

  /**
   * Scans only the entries for this wrapped class and skips references whose factory has been
   * collected. It returns null when there is no entry or no live name match.
   */
  private static ProxyBase findCachedProxy(Class cls, String proxyClassName) {
    WeakReference<ProxyBase>[] array = PROXY_CACHE.get(cls);
    if (array != null) {
      for (WeakReference<ProxyBase> weakReference : array) {
        ProxyBase proxy = weakReference.get();
        if (proxy != null && proxy.getClassName().equals(proxyClassName)) {
          return proxy;
        }
      }
    }
    return null;
  }

  /**
   * Returns the factory singleton, not a proxy object; callers build proxies through its create
   * method with the four constructor arguments.
   */
  private static ProxyBase createProxyInstance(Class cls, String proxyClassName, boolean nullCheckDelegate, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode,
                                               boolean finalDelegate, MethodCallback methodCallback)
          throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
    // The proxy class is defined first, so that the factory's create method can resolve it by name
    // in the same loader.
    defineProxyClass(cls, proxyClassName, nullCheckDelegate, dataMode, data2Mode, payloadMode, finalDelegate, methodCallback);

    String factoryClassName = proxyClassName + "Factory";
    // Version 1.5 class files need no stack map frames, so computing only max stack and locals is
    // enough, even with the branch in the delegating methods.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // The factory name is the proxy name plus "Factory", for example a/B becomes a/BFactory, and
    // it subclasses ProxyBase.
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, factoryClassName, null, PROXY_BASE_NAME, null);
    String factoryDescriptor = "L" + factoryClassName + ";";
    cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_STATIC, INSTANCE_FIELD, factoryDescriptor, null, null);
    // The static initializer stores a single factory instance in INSTANCE, so each generated
    // factory class has exactly one instance.
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
    mv.visitTypeInsn(Opcodes.NEW, factoryClassName);
    mv.visitInsn(Opcodes.DUP);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, factoryClassName, "<init>", "()V", false);
    mv.visitFieldInsn(Opcodes.PUTSTATIC, factoryClassName, INSTANCE_FIELD, factoryDescriptor);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();

    // create(delegate, payload, data, type) passes its four arguments unchanged to the proxy
    // constructor and returns the new proxy as a ProxyMarker.
    mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "create", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;I)L" + PROXY_MARKER_NAME + ";", null, null);
    mv.visitTypeInsn(Opcodes.NEW, proxyClassName);
    mv.visitInsn(Opcodes.DUP);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitVarInsn(Opcodes.ALOAD, 2);
    mv.visitVarInsn(Opcodes.ALOAD, 3);
    mv.visitVarInsn(Opcodes.ILOAD, 4);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, proxyClassName, "<init>", CONSTRUCTOR_DESCRIPTOR, false);
    mv.visitInsn(Opcodes.ARETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();

    // no-arg constructor of the factory, called from <clinit>
    ClassWriterSupport.writeDefaultConstructor(cw, PROXY_BASE_NAME);

    cw.visitEnd();
    byte[] data = cw.toByteArray();
    // ClassDefiner takes a binary name with dots, while ASM used the slash form.
    Class factoryClass = ClassDefiner.defineClass(factoryClassName.replace('/', '.'), data, cls.getClassLoader());

    // Reading the static field through reflection initializes the class, which runs the static
    // initializer that fills INSTANCE.
    ProxyBase proxy = (ProxyBase) factoryClass.getField(INSTANCE_FIELD).get(null);
    // The cache looks factories up by this name and the wrapped class, so both are recorded on the
    // instance before it is returned and cached.
    proxy.setClassName(proxyClassName);
    proxy.setWrappedClass(cls);

    return proxy;
  }

  /**
   * Throws NoSuchMethodException when a concrete class has no public no-arg constructor, because
   * the generated constructor calls the superclass's no-arg constructor.
   */
  private static void defineProxyClass(Class<?> cls, String proxyClassName, boolean nullCheckDelegate, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode,
                                       boolean finalDelegate, MethodCallback methodCallback)
          throws NoSuchMethodException {
    boolean isInterface = cls.isInterface();
    if (!isInterface) {
      // getConstructor finds only a public no-arg constructor and throws NoSuchMethodException if
      // there is none.
      Constructor constructor = cls.getConstructor();
      int modifiers = constructor.getModifiers();
      if (!Modifier.isPublic(modifiers) && !Modifier.isProtected(modifiers)) {
        throw new NoSuchMethodException("constructor is not public or protected for " + cls);
      }
    }
    Type typeCls = Type.getType(cls);
    // For an interface the proxy extends Object and implements both ProxyMarker and the interface.
    // For a class it subclasses the class and implements only ProxyMarker.
    String[] interfaces = isInterface ? new String[] { PROXY_MARKER_NAME, typeCls.getInternalName() } : new String[] { PROXY_MARKER_NAME };
    String superclassName = isInterface ? OBJECT_INTERNAL_NAME : typeCls.getInternalName();

    ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    classWriter.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, proxyClassName, null, superclassName, interfaces);
    writeFields(classWriter, dataMode, data2Mode, payloadMode, finalDelegate);
    writeConstructor(classWriter, proxyClassName, superclassName, payloadMode, dataMode);
    writeAccessorsAndObjectMethods(classWriter, proxyClassName, dataMode, data2Mode, payloadMode, finalDelegate);
    // getMethods returns public methods, inherited ones included. Static and final ones are
    // skipped because they cannot be overridden, and equals, hashCode and toString are skipped
    // because they were already generated above.
    for (Method method : cls.getMethods()) {
      int modifiers = method.getModifiers();
      if (!Modifier.isPrivate(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !isExcludedMethod(method)) {
        writeDelegatingMethod(classWriter, isInterface, proxyClassName, typeCls, nullCheckDelegate, method, methodCallback);
      }
    }
    classWriter.visitEnd();
    byte[] data = classWriter.toByteArray();
    ClassDefiner.defineClass(proxyClassName.replace('/', '.'), data, cls.getClassLoader());
  }

  /**
   * Excludes only the exact Object signatures; an overload such as equals(String) or toString(int)
   * is still delegated.
   */
  private static boolean isExcludedMethod(Method method) {
    if (method.getName().equals("equals")) {
      Class[] parameterTypes = method.getParameterTypes();
      return parameterTypes.length == 1 && parameterTypes[0] == Object.class;
    }
    if (method.getName().equals("hashCode")) {
      return method.getParameterTypes().length == 0;
    }
    if (method.getName().equals("toString")) {
      return method.getParameterTypes().length == 0;
    }
    return false;
  }

  private static void writeAccessorsAndObjectMethods(ClassWriter classWriter, String proxyClassName, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode, boolean finalDelegate) {
    MethodVisitor methodVisitor;
    // The delegate field always exists, so FINAL is passed here only to make the getter read it
    // rather than return null.
    writeGetter(classWriter, proxyClassName, "__ejt_getDelegate", DELEGATE_FIELD, DelegateMode.FINAL);
    writeGetter(classWriter, proxyClassName, "__ejt_getPayload", PAYLOAD_FIELD, payloadMode);
    writeGetter(classWriter, proxyClassName, "__ejt_getData", DATA_FIELD, dataMode);
    writeGetter(classWriter, proxyClassName, "__ejt_getData2", DATA2_FIELD, data2Mode);
    methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "__ejt_getType", "()I", null, null);
    methodVisitor.visitCode();
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitFieldInsn(Opcodes.GETFIELD, proxyClassName, TYPE_FIELD, "I");
    methodVisitor.visitInsn(Opcodes.IRETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
    // The setters for payload and data2 follow their own modes. With FINAL or NONE, each one
    // returns without storing.
    writeSetter(classWriter, proxyClassName, "__ejt_setData", DATA_FIELD, dataMode);
    writeSetter(classWriter, proxyClassName, "__ejt_setData2", DATA2_FIELD, data2Mode);
    writeSetter(classWriter, proxyClassName, "__ejt_setPayload", PAYLOAD_FIELD, payloadMode);
    // With finalDelegate the field is final, so the setter is generated empty; otherwise it
    // replaces the delegate.
    writeSetter(classWriter, proxyClassName, "__ejt_setDelegate", DELEGATE_FIELD, finalDelegate ? DelegateMode.FINAL : DelegateMode.MUTABLE);
    // equals, hashCode and toString hand the proxy itself to static helpers instead of forwarding
    // to the delegate.
    methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "equals", "(Ljava/lang/Object;)Z", null, null);
    methodVisitor.visitCode();
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
    methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, CALLEE_HELPER_NAME, "equals", "(L" + PROXY_MARKER_NAME + ";Ljava/lang/Object;)Z", false);
    methodVisitor.visitInsn(Opcodes.IRETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
    methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "hashCode", "()I", null, null);
    methodVisitor.visitCode();
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, CALLEE_HELPER_NAME, "hashCode", "(L" + PROXY_MARKER_NAME + ";)I", false);
    methodVisitor.visitInsn(Opcodes.IRETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
    methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "toString", "()Ljava/lang/String;", null, null);
    methodVisitor.visitCode();
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitMethodInsn(Opcodes.INVOKESTATIC, CALLEE_HELPER_NAME, "toString", "(L" + PROXY_MARKER_NAME + ";)Ljava/lang/String;", false);
    methodVisitor.visitInsn(Opcodes.ARETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
  }

  private static void writeSetter(ClassWriter classWriter, String proxyClassName, String methodName, String fieldName, DelegateMode mode) {
    MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, methodName, "(Ljava/lang/Object;)V", null, null);
    methodVisitor.visitCode();
    // Only MUTABLE emits a store: a NONE field is not declared at all, and storing into a final
    // field outside the constructor is not allowed.
    if (mode == DelegateMode.MUTABLE) {
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 1);
      methodVisitor.visitFieldInsn(Opcodes.PUTFIELD, proxyClassName, fieldName, OBJECT_DESCRIPTOR);
    }
    methodVisitor.visitInsn(Opcodes.RETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
  }

  private static void writeGetter(ClassWriter classWriter, String proxyClassName, String methodName, String fieldName, DelegateMode mode) {
    MethodVisitor methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, methodName, "()Ljava/lang/Object;", null, null);
    methodVisitor.visitCode();
    // A NONE field is not declared, so reading it would fail to link; the getter returns null
    // instead.
    if (mode == DelegateMode.NONE) {
      methodVisitor.visitInsn(Opcodes.ACONST_NULL);
    } else {
      methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
      methodVisitor.visitFieldInsn(Opcodes.GETFIELD, proxyClassName, fieldName, OBJECT_DESCRIPTOR);
    }
    methodVisitor.visitInsn(Opcodes.ARETURN);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
  }

  private static void writeFields(ClassWriter classWriter, DelegateMode dataMode, DelegateMode data2Mode, DelegateMode payloadMode, boolean finalDelegate) {
    // The delegate and type fields always exist; only payload, data and data2 depend on their
    // modes.
    classWriter.visitField(Opcodes.ACC_PRIVATE | (finalDelegate ? Opcodes.ACC_FINAL : 0), DELEGATE_FIELD, OBJECT_DESCRIPTOR, null, null);
    writeOptionalField(classWriter, PAYLOAD_FIELD, payloadMode);
    writeOptionalField(classWriter, DATA_FIELD, dataMode);
    writeOptionalField(classWriter, DATA2_FIELD, data2Mode);
    classWriter.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, TYPE_FIELD, "I", null, null);
  }

  private static void writeOptionalField(ClassWriter classWriter, String fieldName, DelegateMode mode) {
    if (mode != DelegateMode.NONE) {
      classWriter.visitField(Opcodes.ACC_PRIVATE | (mode == DelegateMode.MUTABLE ? 0 : Opcodes.ACC_FINAL), fieldName, OBJECT_DESCRIPTOR, null, null);
    }
  }

  /**
   * Forwards the call to the delegate with the same name and descriptor, and returns the
   * delegate's result with the opcode that matches the return type.
   */
  private static void writeDelegatingMethod(ClassWriter classWriter, boolean isInterface, String proxyClassName, Type typeCls, boolean nullCheckDelegate, Method method, MethodCallback methodCallback) {
    MethodVisitor methodVisitor;
    Type type = Type.getType(method);
    // getOpcode maps IRETURN to the matching return, for example LRETURN for long, ARETURN for any
    // reference, RETURN for void; boolean, byte, char and short stay IRETURN.
    int returnOpcode = type.getReturnType().getOpcode(Opcodes.IRETURN);
    methodVisitor = classWriter.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), type.getDescriptor(), null, null);
    methodVisitor.visitCode();
    if (methodCallback != null) {
      methodCallback.visitDelegateMethod(method, type.getDescriptor(), methodVisitor);
    }
    methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
    methodVisitor.visitFieldInsn(Opcodes.GETFIELD, proxyClassName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);
    if (nullCheckDelegate) {
      // return a default value while the delegate is null
      methodVisitor.visitInsn(Opcodes.DUP);
      Label label = new Label();
      methodVisitor.visitJumpInsn(Opcodes.IFNONNULL, label);
      emitDefaultReturn(methodVisitor, returnOpcode);
      methodVisitor.visitInsn(returnOpcode);
      methodVisitor.visitLabel(label);
    }
    // The field is typed Object, so a cast to the wrapped type is needed before the call.
    methodVisitor.visitTypeInsn(Opcodes.CHECKCAST, typeCls.getInternalName());
    loadArguments(methodVisitor, type);
    // Interfaces need INVOKEINTERFACE and the interface flag set; classes use INVOKEVIRTUAL so
    // that subclass overrides on the delegate still run.
    methodVisitor.visitMethodInsn(isInterface ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL, typeCls.getInternalName(), method.getName(), type.getDescriptor(), isInterface);
    methodVisitor.visitInsn(returnOpcode);
    methodVisitor.visitMaxs(0, 0);
    methodVisitor.visitEnd();
  }

  /**
   * Pushes the zero or null value for the return opcode. For RETURN nothing is pushed, since a
   * void method returns no value.
   */
  private static void emitDefaultReturn(MethodVisitor methodVisitor, int returnOpcode) {
    switch (returnOpcode) {
      case Opcodes.IRETURN:
        methodVisitor.visitInsn(Opcodes.ICONST_0);
        break;
      case Opcodes.LRETURN:
        methodVisitor.visitInsn(Opcodes.LCONST_0);
        break;
      case Opcodes.FRETURN:
        methodVisitor.visitInsn(Opcodes.FCONST_0);
        break;
      case Opcodes.DRETURN:
        methodVisitor.visitInsn(Opcodes.DCONST_0);
        break;
      case Opcodes.ARETURN:
        methodVisitor.visitInsn(Opcodes.ACONST_NULL);
        break;
    }
  }

  /**
   * Slot 0 holds this, so arguments start at slot 1. Long and double take two slots each: for
   * (int, long, Object) the loads use slots 1, 2 and 4.
   */
  private static void loadArguments(MethodVisitor methodVisitor, Type type) {
    int varIndex = 1;
    for (Type argType : type.getArgumentTypes()) {
      methodVisitor.visitVarInsn(argType.getOpcode(Opcodes.ILOAD), varIndex);
      varIndex += argType.getSize();
    }
  }

  /**
   * The constructor stores the delegate and type, and stores payload and data only when those
   * fields are declared. It has no argument for data2, which keeps its default null until
   * __ejt_setData2 stores a value in MUTABLE mode.
   */
  private static void writeConstructor(ClassWriter classWriter, String proxyClassName, String superclassName, DelegateMode payloadMode, DelegateMode dataMode) {
    MethodVisitor mv = classWriter.visitMethod(Opcodes.ACC_PUBLIC, "<init>", CONSTRUCTOR_DESCRIPTOR, null, null);
    mv.visitCode();
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    // The superclass constructor must run before any field of this object is assigned.
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superclassName, "<init>", "()V", false);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitFieldInsn(Opcodes.PUTFIELD, proxyClassName, DELEGATE_FIELD, OBJECT_DESCRIPTOR);
    if (payloadMode != DelegateMode.NONE) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      mv.visitFieldInsn(Opcodes.PUTFIELD, proxyClassName, PAYLOAD_FIELD, OBJECT_DESCRIPTOR);
    }
    if (dataMode != DelegateMode.NONE) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 3);
      mv.visitFieldInsn(Opcodes.PUTFIELD, proxyClassName, DATA_FIELD, OBJECT_DESCRIPTOR);
    }
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ILOAD, 4);
    mv.visitFieldInsn(Opcodes.PUTFIELD, proxyClassName, TYPE_FIELD, "I");
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
}
