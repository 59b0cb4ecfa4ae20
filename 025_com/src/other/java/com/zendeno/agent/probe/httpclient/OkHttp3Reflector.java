/*
 * Reflective helpers for OkHttp 3. They swap a call's event listener for a context proxy, read
 * url, method and code from requests and responses, and add a header either by rebuilding a
 * request or by constructing an HTTP/2 header object. Each Field, Method, Class and Constructor is
 * resolved once, on first use, and then reused, so the first call's classes determine later
 * lookups. exceptionMode is passed to the shared invoke and getValue helpers; in createHeader it
 * makes a mismatch return null instead of throwing IllegalArgumentException.
 */
package com.zendeno.agent.probe.httpclient;

import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.proxy.ContextProxyFactory;
import com.zendeno.agent.probe.proxy.ExecutionContextWrapper;
import com.zendeno.agent.util.reflect.ClassRef;
import com.zendeno.agent.util.reflect.FieldLookup;
import com.zendeno.agent.util.reflect.FieldRef;
import com.zendeno.agent.util.reflect.ReflectionConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

class OkHttp3Reflector extends ReflectionConstants {
    private Field directEventListenerField = UNRESOLVED_FIELD;
    private Field eventListenerField = UNRESOLVED_FIELD;
    private Field transmitterField = UNRESOLVED_FIELD;
    private Method urlMethod = UNRESOLVED_METHOD;
    private Method methodMethod = UNRESOLVED_METHOD;
    private Method codeMethod = UNRESOLVED_METHOD;
    private Method newBuilderMethod = UNRESOLVED_METHOD;
    private Method addHeaderMethod = UNRESOLVED_METHOD;
    private Method buildMethod = UNRESOLVED_METHOD;
    private Class eventListenerClass = UNRESOLVED_CLASS;
    /**
     * Remembers the codec class seen when headerConstructor was resolved; createHeader rejects any
     * other codec class.
     */
    private Class headerCodecClass;
    private Constructor headerConstructor = UNRESOLVED_CONSTRUCTOR;

    private ExecutionContextWrapper listenerWrapperCallee;

    public void injectEventListener(boolean exceptionMode, Object call, Class callClass, HttpClientMessages.FieldAccessor callContextFieldAccessor, String key)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
    {
        // EventListener is resolved from callClass once. A missing or non-public class is stored
        // as null, which makes every later call return at once without changing anything.
        if (eventListenerClass == UNRESOLVED_CLASS) {
            ClassRef listenerClassRef = FieldLookup.findClass(callClass, "okhttp3.EventListener");
            eventListenerClass = listenerClassRef.type;
            if ((eventListenerClass != null) && !Modifier.isPublic(eventListenerClass.getModifiers())) {
                eventListenerClass = null;
            }
        }
        if (eventListenerClass == null) {
            return;
        }

        // The transmitter field is looked up only once. When callClass is a $Companion class, the
        // RealCall class is resolved from it and the field is looked up on that class instead.
        if (transmitterField == UNRESOLVED_FIELD) {
            // for a companion class, the fields are looked up on the real call class
            if (callClass.getName().endsWith("$Companion")) {
                ClassRef classRef = FieldLookup.findClass(callClass, "okhttp3.RealCall");
                callClass = classRef.type;
            }
            FieldRef directField = FieldLookup.findField(callClass, "transmitter");
            transmitterField = directField.field;
        }

        // Two layouts are handled. If the call has a transmitter, the listener lives on the
        // transmitter; otherwise it is read from the call's own eventListener field.
        if (transmitterField != null) {
            Object transmitter = transmitterField.get(call);
            if (transmitter != null) {
                if (eventListenerField == UNRESOLVED_FIELD) {
                    FieldRef directField = FieldLookup.findField(transmitter.getClass(), "eventListener");
                    eventListenerField = directField.field;
                }
                if (eventListenerField != null) {
                    Object listener = getValue(exceptionMode, eventListenerField, transmitter);
                    // A null listener is left alone. Otherwise it is replaced in place with a
                    // proxy built around the original listener, and an IllegalAccessException from
                    // the set propagates.
                    if (listener != null) {
                        Object proxy = wrapEventListener(listener, eventListenerClass, callContextFieldAccessor, key);
                        eventListenerField.set(transmitter, proxy);
                    }
                }
            }

        }
        else {
            if (directEventListenerField == UNRESOLVED_FIELD) {
                FieldRef directField = FieldLookup.findField(callClass, "eventListener");
                directEventListenerField = directField.field;
            }
            if (directEventListenerField != null) {
                Object listener = getValue(exceptionMode, directEventListenerField, call);
                if (listener != null) {
                    Object proxy = wrapEventListener(listener, eventListenerClass, callContextFieldAccessor, key);
                    directEventListenerField.set(call, proxy);
                }
            }
        }
    }

    public Object wrapEventListener(Object listener, Class listenerClass, HttpClientMessages.FieldAccessor accessor, String key)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
    {
        ExecutionContextWrapper wrapper = listenerWrapperCallee;
        // Reuses the cached wrapper when listenerClass matches and otherwise builds a new one.
        // Unlike the Apache wrappers, the accessor and key are handed to the proxy.
        if ((wrapper == null) || (wrapper.getWrappedClass() != listenerClass)) {
            wrapper = ContextProxyFactory.createWrapper(listenerClass,
                    "com/jprofiler/agent/callee/OkHttp3EventListener", false,
                    ContextProxyFactory.HandlerOption.MUTABLE, ContextProxyFactory.HandlerOption.NONE,
                    ContextProxyFactory.HandlerOption.MUTABLE);
            listenerWrapperCallee = wrapper;
        }
        return wrapper.create(listener, accessor, key, 0);
    }

    public Object getUrl(boolean exceptionMode, Object request) {
        // Resolved on the concrete class of the first request, then reused; getMethod and getCode
        // follow the same rule.
        if (urlMethod == UNRESOLVED_METHOD) {
            urlMethod = FieldLookup.findMethod(request.getClass(), "url").member;
        }
        return invoke(exceptionMode, urlMethod, request);
    }

    public Object getMethod(boolean exceptionMode, Object request) {
        if (methodMethod == UNRESOLVED_METHOD) {
            methodMethod = FieldLookup.findMethod(request.getClass(), "method").member;
        }
        return invoke(exceptionMode, methodMethod, request);
    }

    public Object getCode(boolean exceptionMode, Object response) {
        if (codeMethod == UNRESOLVED_METHOD) {
            codeMethod = FieldLookup.findMethod(response.getClass(), "code").member;
        }
        return invoke(exceptionMode, codeMethod, response);
    }

    /**
     * Builds a copy of the request through newBuilder(), then add(keyWithContext, the call site
     * string), then build(), and returns the new request. If newBuilder or build yields null, the
     * original request is returned unchanged. The builder's methods are resolved from the first
     * builder's class.
     */
    public Object addHeader(boolean exceptionMode, Object request, Class requestClass, String keyWithContext, CallSite callSite) {
        if (newBuilderMethod == UNRESOLVED_METHOD) {
            newBuilderMethod = FieldLookup.findMethod(requestClass, "newBuilder").member;
        }
        Object requestBuilder = invoke(exceptionMode, newBuilderMethod, request);
        if (requestBuilder != null) {
            if (addHeaderMethod == UNRESOLVED_METHOD) {
                addHeaderMethod = FieldLookup.findMethod(requestBuilder.getClass(), "add", String.class, String.class).member;
            }
            invoke(exceptionMode, addHeaderMethod, requestBuilder, keyWithContext, callSite.getRemoteStringInAgent());
            if (buildMethod == UNRESOLVED_METHOD) {
                buildMethod = FieldLookup.findMethod(requestBuilder.getClass(), "build").member;
            }
            Object result = invoke(exceptionMode, buildMethod, requestBuilder);
            if (result != null) {
                return result;
            }
        }
        return request;
    }

    public Object createHeader(boolean exceptionMode, List valueResults, Class codecClass, String keyWithContext, CallSite callSite) {
        // Resolves the okhttp3.internal.http2.Header(String, String) constructor once, from the
        // first codecClass. If that class is not found, the constructor is stored as null and
        // every call returns null.
        if (headerConstructor == UNRESOLVED_CONSTRUCTOR) {
            headerCodecClass = codecClass;
            ClassRef classRef = FieldLookup.findClass(codecClass, "okhttp3.internal.http2.Header");
            if (classRef.type != null) {
                headerConstructor = FieldLookup.findConstructor(classRef.type, String.class, String.class).member;
            }
            else {
                headerConstructor = null;
            }
        }
        Object header = null;
        if (headerConstructor != null) {
            // A later codecClass that differs from the first is rejected. With exceptionMode true
            // the result is null, and otherwise IllegalArgumentException is thrown. For example, a
            // first call with codec A followed by codec B with exceptionMode false throws.
            if (headerCodecClass != codecClass) {
                if (exceptionMode) {
                    return null;
                }
                throw new IllegalArgumentException("codec class does not match");
            }
            // Any failure of the constructor is caught, so the caller then receives null rather
            // than an exception.
            try {
                header = headerConstructor.newInstance(keyWithContext, callSite.getRemoteStringInAgent());
            } catch (Throwable t) {
                // creation failed, no header is returned
            }
        }
        return header;
    }
}
