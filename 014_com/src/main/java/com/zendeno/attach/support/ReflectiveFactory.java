/*
 * Builds java.lang.reflect.Proxy instances of an interface and forwards their calls by reflection,
 * either to a delegate object or to static methods of a delegate class. On the first call of each
 * interface method, a delegate method is matched by name and parameter types. ClassNameRef lets
 * parameter types and the declaring class be named by string and loaded from the delegate's class
 * loader. Each match is cached in delegateClassToMethodMap under the runtime class of the delegate
 * argument. Non-java return values are wrapped in further proxies, and List or Set results are
 * rebuilt with every element wrapped. Delegate exceptions are rethrown as a declared exception
 * with the same simple name, or otherwise unchanged.
 */
package com.zendeno.attach.support;

import com.welneria.framework.util.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReflectiveFactory
{
    /**
     * Inner maps go from the interface Method to its cached binding. For createStatic the delegate
     * argument is a Class object, so its key is java.lang.Class.
     */
    public static final ConcurrentHashMap<Class, ConcurrentHashMap<Method, MethodBinding>>
            delegateClassToMethodMap =
            new ConcurrentHashMap<Class, ConcurrentHashMap<Method, MethodBinding>>();

    /**
     * Calls go to public instance methods found on the delegate's runtime class.
     */
    public static <T> T create(Class<T> target, Object delegate)
    {
        return createImpl(target, delegate, false);
    }

    /**
     * Calls invoke methods of delegateClazz with a null receiver, so only static methods can be
     * bound.
     */
    public static <T> T createStatic(Class<T> target, Class<?> delegateClazz)
    {
        return createImpl(target, delegateClazz, true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T createImpl(
            final Class<T> target, final Object delegate, boolean staticAccess)
    {
        // The proxy is defined in ReflectiveFactory's class loader, so target must be visible from
        // it, or newProxyInstance throws IllegalArgumentException.
        Class<?> classLoaderHost = ReflectiveFactory.class;
        return (T) Proxy.newProxyInstance(
                classLoaderHost.getClassLoader(),
                new Class[]{target},
                createInvocationHandler(delegate, staticAccess));
    }

    private static InvocationHandler createInvocationHandler(Object delegate, boolean staticAccess)
    {
        ConcurrentHashMap<Method, MethodBinding> methodMap =
                delegateClassToMethodMap.get(delegate.getClass());
        if (methodMap == null)
        {
            methodMap = new ConcurrentHashMap<Method, MethodBinding>();
            // When two threads race, putIfAbsent keeps a single inner map per key; the loser
            // adopts the winner's map, so cached bindings are not split.
            ConcurrentHashMap<Method, MethodBinding> old =
                    delegateClassToMethodMap.putIfAbsent(delegate.getClass(), methodMap);
            if (old != null)
            {
                methodMap = old;
            }
        }
        return staticAccess
                ? new StaticProxyHandler(delegate, methodMap)
                : new InstanceProxyHandler(delegate, methodMap);
    }

    private static class StaticProxyHandler extends DelegatingInvocationHandler
    {
        private final Class<?> delegateClass;

        public StaticProxyHandler(
                Object delegateClassRef,
                ConcurrentHashMap<Method, MethodBinding> methodMap)
        {
            super(methodMap);
            this.delegateClass = (Class<?>) delegateClassRef;
        }

        @Override
        protected Object getInvocationTarget()
        {
            // A null target makes Method.invoke call a static method; an instance method would
            // throw NullPointerException.
            return null;
        }

        @Override
        protected Class<?> getDelegateClass()
        {
            return delegateClass;
        }
    }

    private static class InstanceProxyHandler extends DelegatingInvocationHandler
    {
        private final Object delegate;

        public InstanceProxyHandler(Object delegate, ConcurrentHashMap<Method, MethodBinding> methodMap)
        {
            super(methodMap);
            this.delegate = delegate;
        }

        @Override
        protected Object getInvocationTarget()
        {
            return delegate;
        }

        @Override
        protected Class<?> getDelegateClass()
        {
            // Uses the runtime class, so public methods that only a subclass declares are found
            // too.
            return delegate.getClass();
        }
    }

    private static abstract class DelegatingInvocationHandler implements InvocationHandler
    {
        private final ConcurrentHashMap<Method, MethodBinding> methodMap;

        protected abstract Object getInvocationTarget();

        protected abstract Class<?> getDelegateClass();

        public DelegatingInvocationHandler(ConcurrentHashMap<Method, MethodBinding> methodMap)
        {
            this.methodMap = methodMap;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args0)
                throws Throwable
        {
            // Concurrent misses may each resolve and put a binding; the map keeps one of them.
            MethodBinding methodBinding = methodMap.get(method);
            if (methodBinding == null)
            {
                // adjust parameter types
                Class[] parameterTypes = replaceParameterTypes(
                        method.getParameterAnnotations(),
                        method.getParameterTypes());

                Method resolvedMethod;
                // Without ClassNameRef, getMethod matches only public methods, inherited ones
                // included. With it, any method declared on exactly the named class matches,
                // private ones included. Example: executeCommand on VirtualMachine is looked up on
                // sun.tools.attach.HotSpotVirtualMachine.
                ClassNameRef classNameRef = method.getAnnotation(ClassNameRef.class);
                if (classNameRef == null)
                {
                    resolvedMethod = getDelegateClass()
                            .getMethod(method.getName(), parameterTypes);
                }
                else
                {
                    Class<?> declarationClass =
                            getDelegateClass().getClassLoader().loadClass(classNameRef.value());
                    // The named class must be the delegate class or one of its supertypes;
                    // otherwise this call fails with ClassNotFoundException.
                    if (!declarationClass.isAssignableFrom(getDelegateClass()))
                    {
                        throw new ClassNotFoundException(
                                declarationClass + " is not assignable from " + getDelegateClass());
                    }
                    resolvedMethod = declarationClass
                            .getDeclaredMethod(method.getName(), parameterTypes);
                    ReflectionUtils.makeAccessible(resolvedMethod);
                }
                // The binding invokes the resolved delegate method, but its return converter is
                // chosen from the interface method.
                methodBinding = new MethodBinding(method, resolvedMethod);
                methodMap.put(method, methodBinding);
            }
            try
            {
                // args0 is passed as-is, so arguments must already fit the delegate's parameter
                // types; Proxy passes null for no-argument methods, which Method.invoke accepts.
                return methodBinding.returnConverter.convertReturnValue(
                        methodBinding.method.invoke(getInvocationTarget(), args0));
            }
            catch (InvocationTargetException e)
            {
                Throwable cause = e.getCause();
                // Only causes whose class name does not start with "java" are translated. Example:
                // a delegate exception whose simple name is AgentLoadException becomes the
                // AgentLoadException declared on loadAgent, built from the cause's message and the
                // cause's own cause.
                if (!cause.getClass().getName().startsWith("java"))
                {
                    String name = cause.getClass().getSimpleName();
                    for (Class<?> c : method.getExceptionTypes())
                    {
                        if (c.getSimpleName().equals(name))
                        {
                            throw createProxyException(cause, c);
                        }
                    }
                }
                // Java exceptions, and those without a same-named declared type, propagate as the
                // delegate threw them, unwrapped.
                throw cause;
            }
        }

        private Throwable createProxyException(Throwable cause, Class<?> exceptionType)
                throws InstantiationException, IllegalAccessException, InvocationTargetException,
                       NoSuchMethodException
        {
            // The target type needs a public (String, Throwable) constructor, which each exception
            // in the api package has; otherwise NoSuchMethodException escapes from invoke.
            Constructor<?> constructor = exceptionType
                    .getConstructor(String.class, Throwable.class);
            return (Throwable) constructor
                    .newInstance(cause.getMessage(), cause.getCause());
        }

        private Class<?>[] replaceParameterTypes(Annotation[][] annotations, Class<?>[] parameterTypes)
                throws ClassNotFoundException
        {
            // Each parameter carrying ClassNameRef has its declared type replaced by the named
            // class; unannotated parameters keep their interface types.
            for (int i = 0; i < parameterTypes.length; i++)
            {
                String name = null;
                Annotation[] parameterAnnotations = annotations[i];
                for (Annotation annotation : parameterAnnotations)
                {
                    if (annotation instanceof ClassNameRef)
                    {
                        name = ((ClassNameRef) annotation).value();
                    }
                }
                if (name != null)
                {
                    // false skips static initialization; the delegate's loader is used because the
                    // named type may not be visible to the interface's loader.
                    parameterTypes[i] = Class.forName(
                            name,
                            false,
                            getDelegateClass().getClassLoader());
                }
            }
            return parameterTypes;
        }
    }

    private static class MethodBinding
    {
        final Method method;
        final ReturnConverter returnConverter;

        public MethodBinding(Method method, Method resolvedMethod)
        {
            // method is the delegate method actually invoked; the interface method serves only to
            // pick the converter.
            this.method = resolvedMethod;
            this.returnConverter = createReturnConverter(method);
        }

        private static ReturnConverter createReturnConverter(Method method)
        {
            Class<?> returnType = method.getReturnType();
            ReturnConverter converter;
            // The choice follows the interface return type. Example: attach returns
            // VirtualMachine, not a java name, so it is proxied; list returns List and is rebuilt
            // element by element; getAgentProperties returns Properties and passes through
            // unchanged.
            if (!returnType.getName().startsWith("java"))
            {
                converter = new ObjectReturnConverter(returnType);
            }
            else if (returnType.equals(Set.class))
            {
                converter = new SetReturnConverter(method);
            }
            else if (returnType.equals(List.class))
            {
                converter = new ListReturnConverter(method);
            }
            else
            {
                converter = new IdentityReturnConverter();
            }
            return converter;
        }
    }

    private static class IdentityReturnConverter implements ReturnConverter
    {
        @Override
        public Object convertReturnValue(Object value)
        {
            return value;
        }
    }

    private static class ObjectReturnConverter implements ReturnConverter
    {
        private final Class<?> valueType;

        public ObjectReturnConverter(Class<?> valueType)
        {
            this.valueType = valueType;
        }

        @Override
        public Object convertReturnValue(Object value)
                throws IllegalAccessException, InstantiationException
        {
            if (value == null)
            {
                return null;
            }
            // Wraps the value in an instance-delegating proxy of valueType, so calls on it are
            // forwarded and converted the same way.
            return create(valueType, value);
        }
    }

    private static class ListReturnConverter extends CollectionReturnConverter
    {
        public ListReturnConverter(Method method)
        {
            super(method);
        }

        @Override
        protected Collection createCollection()
        {
            return new ArrayList();
        }
    }

    private static class SetReturnConverter extends CollectionReturnConverter
    {
        public SetReturnConverter(Method method)
        {
            super(method);
        }

        @Override
        protected Collection createCollection()
        {
            return new HashSet();
        }
    }

    private static abstract class CollectionReturnConverter implements ReturnConverter
    {
        private final Class<?> valueType;

        public CollectionReturnConverter(Method method)
        {
            // The element type comes from ReturnTypeRef because the collection's type argument is
            // erased at runtime; a missing annotation fails when the binding is built, on the
            // first call.
            ReturnTypeRef collectionValue = method.getAnnotation(ReturnTypeRef.class);
            if (collectionValue == null)
            {
                throw new RuntimeException(
                        method + " must be annotated with CollectionValue");
            }
            this.valueType = collectionValue.value();
        }

        @Override
        public Object convertReturnValue(Object value)
        {
            if (value == null)
            {
                return null;
            }
            Collection result = createCollection();
            // Each element becomes a proxy of the element type; for example, list() turns each
            // delegate descriptor into a VirtualMachineDescriptor inside a new collection.
            for (Object valueItem : ((Collection) value))
            {
                result.add(create(valueType, valueItem));
            }
            return result;
        }

        protected abstract Collection createCollection();
    }

    private static interface ReturnConverter
    {
        /**
         * Turns a raw delegate return value into the type the interface method promises.
         */
        public Object convertReturnValue(Object value)
                throws IllegalAccessException, InstantiationException;
    }
}
