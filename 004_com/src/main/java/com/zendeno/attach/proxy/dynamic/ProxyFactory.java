/*
 * Bridges interfaces compiled against this code to classes loaded by another class loader, using
 * java.lang.reflect.Proxy. Both create and createStatic build a proxy whose handler shares a
 * per-delegate-class cache of resolved methods from the static map. On the first call to each
 * proxy method, the handler finds the matching delegate method and stores it with a return
 * converter chosen from the proxy method's return type; later calls reuse that entry. Each call
 * invokes the delegate reflectively, wraps non-java results and collection elements in further
 * proxies through create, and maps delegate exceptions onto the proxy method's declared types.
 */
package com.zendeno.attach.proxy.dynamic;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates a proxy to a delegate object or class.
 * <p/>
 * <p>This can be used to call another class which has a different class loader.</p>
 * <ul><li>Methods of the proxy interface are matched by name and parameter types with the methods of the delegate
 * class.</li>
 * <li>Return types whose class name does not start with "java" are wrapped in a proxy of that type.</li>
 * <li>Methods returning a {@link List} or {@link Set} must be annotated with {@link CollectionElement}; the elements
 * are wrapped in proxies of the annotated type. In order to call delegate methods with parameters loaded by a
 * different ClassLoader use the {@link DelegateClassName} annotation.</li>
 * </ul>
 */
public class ProxyFactory {

    /**
     * Cache from delegate runtime class to its entries, which map each proxy method to its
     * resolved delegate method. For createStatic the delegate is a Class object, so the key is
     * Class itself.
     */
    public static final ConcurrentHashMap<Class, ConcurrentHashMap<Method, MethodInfo2>> delegateClassToMethodMap = new ConcurrentHashMap<Class, ConcurrentHashMap<Method, MethodInfo2>>();

    /**
     * Wraps an object so that proxy calls run as instance methods on delegate.
     */
    public static <T> T create(Class<T> proxyClass, Object delegate) {
        return createImpl(proxyClass, delegate, false);
    }

    /**
     * Wraps a class so that proxy calls run as static methods of delegateClass, invoked with a
     * null target.
     */
    public static <T> T createStatic(Class<T> proxyClass, Class<?> delegateClass) {
        return createImpl(proxyClass, delegateClass, true);
    }

    /**
     * The proxy is defined in this class's loader, so proxyClass must be visible from it; the cast
     * holds because the proxy implements exactly proxyClass.
     */
    private static <T> T createImpl(Class<T> proxyClass, Object delegate, boolean isStatic) {
        return (T) Proxy.newProxyInstance(ProxyFactory.class.getClassLoader(), new Class[]{proxyClass},
                createInvocationHandler(delegate, isStatic));
    }

    private static InvocationHandler createInvocationHandler(Object delegate, boolean isStatic) {
        // get, then putIfAbsent: if another thread registered a map first, that map is adopted so
        // all handlers for one key share a single cache.
        ConcurrentHashMap<Method, MethodInfo2> methodMap = delegateClassToMethodMap.get(delegate.getClass());
        if (methodMap == null) {
            methodMap = new ConcurrentHashMap<Method, MethodInfo2>();
            ConcurrentHashMap<Method, MethodInfo2> existingMap = delegateClassToMethodMap.putIfAbsent(delegate.getClass(), methodMap);
            if (existingMap != null) {
                methodMap = existingMap;
            }
        }
        return isStatic ? new StaticInvocationHandler(delegate, methodMap) : new InstanceInvocationHandler(delegate, methodMap);
    }

    /**
     * Calls static delegate methods via reflection.
     */
    private static class StaticInvocationHandler extends BaseInvocationHandler {

        private final Class<?> delegateClass;

        public StaticInvocationHandler(Object delegate, ConcurrentHashMap<Method, MethodInfo2> methodMap) {
            super(methodMap);
            // Only createStatic passes true, and it always passes a Class, so this cast succeeds.
            this.delegateClass = (Class<?>) delegate;
        }

        @Override
        protected Object getInvocationTarget() {
            // Method.invoke ignores the target for static methods; a non-static delegate method
            // gets a NullPointerException, so every method of a static proxy interface must map to
            // a static method.
            return null;
        }

        @Override
        protected Class<?> getDelegateClass() {
            return delegateClass;
        }
    }

    /**
     * Calls delegate methods via reflection.
     */
    private static class InstanceInvocationHandler extends BaseInvocationHandler {

        private final Object delegate;

        public InstanceInvocationHandler(Object delegate, ConcurrentHashMap<Method, MethodInfo2> methodMap) {
            super(methodMap);
            this.delegate = delegate;
        }

        @Override
        protected Object getInvocationTarget() {
            return delegate;
        }

        @Override
        protected Class<?> getDelegateClass() {
            // Uses the runtime class, so lookups see the concrete implementation's public methods,
            // including inherited ones.
            return delegate.getClass();
        }
    }

    /**
     * Calls delegate methods via reflection.
     */
    private abstract static class BaseInvocationHandler implements InvocationHandler {

        /**
         * Shared with other handlers for the same delegate class; keys are proxy interface
         * methods.
         */
        private final ConcurrentHashMap<Method, MethodInfo2> methodMap;

        protected abstract Object getInvocationTarget();

        protected abstract Class<?> getDelegateClass();

        public BaseInvocationHandler(ConcurrentHashMap<Method, MethodInfo2> methodMap) {
            this.methodMap = methodMap;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Each proxy method is resolved once. Two threads may both miss; the later put
            // overwrites the entry with one built from the same lookup.
            MethodInfo2 methodInfo = methodMap.get(method);
            if (methodInfo == null) {
                // Parameters annotated with DelegateClassName are swapped for classes from the
                // delegate's loader, so signatures that use its types can match.
                Class<?>[] parameterTypes = replaceParameterTypes(method.getParameterAnnotations(), method.getParameterTypes());
                Method delegateMethod;
                DelegateClassName annotation = method.getAnnotation(DelegateClassName.class);
                if (annotation == null) {
                    // Without the annotation, only public methods (declared or inherited) match,
                    // by name and exact parameter types; otherwise NoSuchMethodException leaves
                    // invoke.
                    delegateMethod = getDelegateClass().getMethod(method.getName(), parameterTypes);
                } else {
                    // With the annotation, the method is looked up as declared on the named
                    // supertype, which reaches non-public methods; for example, executeCommand
                    // resolves on sun.tools.attach.HotSpotVirtualMachine when the delegate's class
                    // extends it.
                    Class<?> delegateClass = getDelegateClass().getClassLoader().loadClass(annotation.value());
                    if (delegateClass.isAssignableFrom(getDelegateClass())) {
                        delegateMethod = delegateClass.getDeclaredMethod(method.getName(), parameterTypes);
                        delegateMethod.setAccessible(true);
                    } else {
                        // A named class that is not a supertype of the delegate's class fails the
                        // call with ClassNotFoundException.
                        throw new ClassNotFoundException(delegateClass + " is not assignable from " + getDelegateClass());
                    }
                }
                methodInfo = new MethodInfo2(method, delegateMethod);
                methodMap.put(method, methodInfo);
            }
            try {
                // args pass through unchanged, so they must already be instances of the delegate's
                // parameter types; proxy objects are not unwrapped.
                return methodInfo.returnConverter.convertReturnValue(methodInfo.method.invoke(getInvocationTarget(), args));
            } catch (InvocationTargetException e) {
                // The delegate's own exceptions arrive wrapped; handleException takes getCause and
                // rethrows it or a mapped type.
                return handleException(method, e);
            } catch (UndeclaredThrowableException e) {
                return handleException(method, e);
            }
        }

        /**
         * Throws the original cause, unless it is an InternalError, whose cause is wrapped in a RuntimeException, or
         * the class of the original cause has the same simple name as one of the declared exceptions of the proxy
         * method, in which case that declared exception is thrown instead.
         */
        public Object handleException(Method proxyMethod, Exception e) throws Throwable {
            Throwable cause = e.getCause();
            if (cause instanceof InternalError) throw new RuntimeException(cause.getCause());
            Class<? extends Throwable> exceptionClass = cause.getClass();
            // Prefix test on the full name, which also covers javax. A
            // com.sun.tools.attach.AgentLoadException is matched by simple name and becomes this
            // package's AgentLoadException, while java.io.IOException is rethrown as is because
            // both sides share that class.
            if (!exceptionClass.getName().startsWith("java")) {
                String exceptionName = exceptionClass.getSimpleName();
                // The first declared type with the same simple name wins; if none matches, the
                // cause is rethrown unchanged.
                for (Class<?> exceptionType : proxyMethod.getExceptionTypes()) {
                    if (exceptionType.getSimpleName().equals(exceptionName)) {
                        throw createProxyException(cause, exceptionType);
                    }
                }
            }
            throw cause;
        }

        // create an exception of the proxy method's declared type with the message and cause of the delegate exception
        private Throwable createProxyException(Throwable cause, Class<?> exceptionType) throws InstantiationException,
                IllegalAccessException, InvocationTargetException, NoSuchMethodException {
            // The declared exception type needs a public (String, Throwable) constructor; without
            // one, NoSuchMethodException escapes instead.
            Constructor<?> constructor = exceptionType.getConstructor(String.class, Throwable.class);
            return (Throwable) constructor.newInstance(cause.getMessage(), cause.getCause());
        }

        private Class<?>[] replaceParameterTypes(Annotation[][] annotations, Class<?>[] parameterTypes) throws ClassNotFoundException {
            // Mutates and returns the given array; forName with initialize false loads classes
            // without running their static initializers.
            for (int i = 0; i < parameterTypes.length; i++) {
                String delegateClassName = null;
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof DelegateClassName) {
                        delegateClassName = ((DelegateClassName) annotation).value();
                    }
                }
                if (delegateClassName != null) {
                    parameterTypes[i] = Class.forName(delegateClassName, false, getDelegateClass().getClassLoader());
                }
            }
            return parameterTypes;
        }
    }

    /**
     * Cached result for one proxy method: the delegate Method to invoke and the converter that
     * adapts its result to the proxy return type.
     */
    private static class MethodInfo2 {

        final Method method;
        final ReturnConverter returnConverter;

        public MethodInfo2(Method proxyMethod, Method delegateMethod) {
            this.method = delegateMethod;
            this.returnConverter = createReturnConverter(proxyMethod);
        }

        private static ReturnConverter createReturnConverter(Method proxyMethod) {
            Class<?> returnType = proxyMethod.getReturnType();
            ReturnConverter returnConverter;
            // Checked in this order. Any return type whose name lacks the java prefix, including
            // void (whose null result passes through), is wrapped. Only exactly Set or List gets
            // element conversion. All other java types are returned as is. For example, list()
            // returning List<AttachType> gets a ListConverter over AttachType.
            if (!returnType.getName().startsWith("java")) {
                returnConverter = new ObjectConverter(returnType);
            } else if (returnType.equals(Set.class)) {
                returnConverter = new SetConverter(proxyMethod);
            } else if (returnType.equals(List.class)) {
                returnConverter = new ListConverter(proxyMethod);
            } else {
                returnConverter = new IdentityConverter();
            }
            return returnConverter;
        }
    }

    /**
     * Returns its input unchanged.
     */
    private static class IdentityConverter implements ReturnConverter {
        @Override
        public Object convertReturnValue(Object delegateResult) {
            return delegateResult;
        }
    }

    private static interface ReturnConverter {

        /**
         * Adapts a delegate result for the proxy caller; each implementation decides how null is
         * handled.
         */
        Object convertReturnValue(Object delegateResult) throws IllegalAccessException, InstantiationException;
    }

    private static class ObjectConverter implements ReturnConverter {

        private final Class<?> valueType;

        public ObjectConverter(Class<?> valueType) {
            this.valueType = valueType;
        }

        @Override
        public Object convertReturnValue(Object delegateResult) throws IllegalAccessException, InstantiationException {
            // Null stays null; any other result becomes a new instance proxy of the proxy method's
            // return type.
            if (delegateResult == null) return null;
            return ProxyFactory.create(valueType, delegateResult);
        }
    }

    private static class ListConverter extends CollectionConverter {

        public ListConverter(Method method) {
            super(method);
        }

        @Override
        protected Collection createCollection() {
            // ArrayList keeps the delegate collection's iteration order.
            return new ArrayList();
        }
    }

    private static class SetConverter extends CollectionConverter {

        public SetConverter(Method method) {
            super(method);
        }

        @Override
        protected Collection createCollection() {
            return new HashSet();
        }
    }

    /**
     * Copies collections elementwise to a new collection, wrapping each element in a proxy of the annotated type.
     */
    private static abstract class CollectionConverter implements ReturnConverter {

        private final Class<?> valueType;

        public CollectionConverter(Method method) {
            // Runs when the handler first resolves the proxy method, so a missing annotation fails
            // that first call rather than proxy creation.
            CollectionElement annotation = method.getAnnotation(CollectionElement.class);
            if (annotation == null) {
                throw new RuntimeException(method + " must be annotated with CollectionValue");
            }
            valueType = annotation.value();
        }

        @Override
        public Object convertReturnValue(Object delegateResult) {
            if (delegateResult == null) return null;
            // Builds a fresh copy rather than a view, so later changes to the delegate's
            // collection are not reflected.
            Collection result = createCollection();
            for (Object delegateValue : (Collection<?>) delegateResult) {
                result.add(ProxyFactory.create(valueType, delegateValue));
            }
            return result;
        }

        protected abstract Collection createCollection();
    }
}
