/*
 * Lets the agent work with gRPC objects without compiling against gRPC. The static initializer
 * looks up classes, methods and fields by name and builds two proxy classes. Each accessor first
 * checks that the handles it needs were found, and returns null or its unchanged input when they
 * were not. Tracking ids travel in request metadata under one ASCII string key: injectRemoteId
 * writes it and getRemoteTrackingId reads it. getClientTrackingId and getServerTrackingId build an
 * authority-plus-method label from a call object, and getErrorMessage turns a Status into text.
 */
package com.zendeno.agent.callee.context.rpc;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.grpc.GrpcAccessor;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.proxy.ProbeClass;
import com.zendeno.agent.probe.proxy.ProbeClassBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * gRPC probe helper
 */
public class GrpcContextImpl implements GrpcAccessor {
    /**
     * Shared instance; it carries no per-call data, since every handle below is static final and
     * set once by the static initializer.
     */
    public static final GrpcContextImpl INSTANCE = new GrpcContextImpl();

    /**
     * Generated proxy for the server-side stream type, used by injectPayload; null if the stream
     * class or proxy generation failed.
     */
    private static final ProbeClass serverStreamProbe;
    /**
     * Generated proxy for the client call listener, used by injectAsyncPayload. It is the first
     * lookup in the main block, so if it fails every later handle in that block is left null too.
     */
    private static final ProbeClass clientListenerProbe;

    /**
     * No-argument Metadata constructor, used by injectRemoteId to build a fresh metadata object
     * instead of writing into the caller's.
     */
    private static final Constructor<?> metadataConstructor;
    private static final Method metadataMergeMethod;
    private static final Method metadataPutMethod;
    private static final Method metadataGetMethod;
    /**
     * Metadata key built from a fixed header name and the ASCII string marshaller; reads and
     * writes of the tracking id both go through this one key object, so they agree.
     */
    private static final Object traceKey;

    /**
     * The three Status handles are all required by getErrorMessage; if any is null it returns null
     * without touching the status.
     */
    private static final Method statusIsOkMethod;
    private static final Method statusDescriptionMethod;
    private static final Method statusCodeMethod;

    private static final Method methodFullNameMethod;
    /**
     * The MethodDescriptor field of ClientCallImpl, read by getServerTrackingId.
     */
    private static final Field clientCallMethodField;
    /**
     * Provider field of ClientCallImpl, filled from either the stream-provider or the
     * transport-provider layout, whichever the fallback below finds.
     */
    private static final Field clientStreamProviderField;
    /**
     * Exact provider class that getServerTrackingId accepts before it reads the enclosing channel
     * through providerOuterField.
     */
    private static final Class<?> channelProviderClass;
    private static final Field providerOuterField;
    private static final Method authorityMethod;

    /**
     * The three PendingCall handles are looked up in their own try block, so their absence does
     * not disable the other handles, and the reverse.
     */
    private static final Class<?> pendingCallClass;
    private static final Field pendingCallMethodField;
    private static final Field pendingCallOuterField;

    static {
        // Each handle is gathered in a local and copied to its final field after the try. A static
        // final field must be assigned exactly once, even when a lookup throws partway through.
        ProbeClass serverStreamProbeTmp = null;
        ProbeClass clientListenerProbeTmp = null;
        Constructor<?> metadataConstructorTmp = null;
        Method mergeMethodTmp = null;
        Method putMethodTmp = null;
        Method getMethodTmp = null;
        Object traceKeyTmp = null;
        Method statusIsOkMethodTmp = null;
        Method statusDescriptionMethodTmp = null;
        Method statusCodeMethodTmp = null;
        Method methodDescriptorFullNameMethodTmp = null;
        Field clientCallMethodFieldTmp = null;
        Field clientStreamProviderFieldTmp = null;
        Class channelProviderClassTmp = null;
        Field providerOuterFieldTmp = null;
        Method authorityMethodTmp = null;
        // Lookups run in order inside one try, so the first failure skips every later lookup.
        // Handles after it stay null, while handles found before it are kept.
        try {
            Class<?> clientListenerClass = Class.forName("io.grpc.ClientCall$Listener");
            clientListenerProbeTmp = ProbeClassBuilder.createProxyClass(clientListenerClass, "com/zendeno/agent/callee/GrpcClientCallListener", true, ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.FINAL, true);

            Class<?> serverStreamClass = Class.forName("io.grpc.internal.ServerStream");
            serverStreamProbeTmp = ProbeClassBuilder.createProxyClass(serverStreamClass, "com/zendeno/agent/callee/GrpcServerStream", true, ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.NONE, ProbeClassBuilder.ProxyModifier.FINAL, true);
            Class<?> clientCallImplClass = Class.forName("io.grpc.internal.ClientCallImpl");
            clientCallMethodFieldTmp = ReflectionHelper.findField(clientCallImplClass, "method").field;
            Class<?> channelClass = Class.forName("io.grpc.Channel");
            authorityMethodTmp = channelClass.getMethod("authority");
            // this is the field we need
            // ClientCallImpl.clientStreamProvider -> ManagedChannelImpl.ChannelStreamProvider(This$0) -> ManagedChannelImpl#authority()
            try {
                // Tries the stream-provider layout first; if any of these three lookups throws,
                // the catch retries with the transport-provider class and field of the same shape.
                channelProviderClassTmp = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelStreamProvider");
                clientStreamProviderFieldTmp = ReflectionHelper.findField(clientCallImplClass, "clientStreamProvider").field;
                providerOuterFieldTmp = ReflectionHelper.findField(channelProviderClassTmp, "this$0").field;
            } catch (Throwable t) {
                try
                {
                    // fallback to the transport provider variant
                    channelProviderClassTmp = Class.forName("io.grpc.internal.ManagedChannelImpl$ChannelTransportProvider");
                    clientStreamProviderFieldTmp = ReflectionHelper.findField(clientCallImplClass, "clientTransportProvider").field;
                    providerOuterFieldTmp = ReflectionHelper.findField(channelProviderClassTmp, "this$0").field;
                }
                catch (Throwable t2)
                {
                    // Both failures are reported only when neither layout matches. The main try
                    // then goes on, so method, metadata and status handles can still be found
                    // without an authority path.
                    ProbeHandler.handleThrowable(t2);
                    ProbeHandler.handleThrowable(t);
                }

            }

            Class<?> methodDescriptorClass = Class.forName("io.grpc.MethodDescriptor");
            methodDescriptorFullNameMethodTmp = methodDescriptorClass.getMethod("getFullMethodName");

            Class<?> metadataClass = Class.forName("io.grpc.Metadata");
            metadataConstructorTmp = metadataClass.getConstructor();
            mergeMethodTmp = metadataClass.getMethod("merge", new Class[]{metadataClass});
            Class<?> metadataKeyClass = Class.forName("io.grpc.Metadata$Key");
            putMethodTmp = metadataClass.getMethod("put", new Class[]{metadataKeyClass, Object.class});
            getMethodTmp = metadataClass.getMethod("get", new Class[]{metadataKeyClass});
            Class<?> asciiMarshallerInterfaceClass = Class.forName("io.grpc.Metadata$AsciiMarshaller");
            // Metadata.Key.of is static, so it is invoked with a null receiver, as is the read of
            // the static ASCII_STRING_MARSHALLER field.
            Method metadataKeyCreateMethod = metadataKeyClass.getMethod("of", new Class[]{String.class, asciiMarshallerInterfaceClass});
            Object asciiMarshaller = metadataClass.getField("ASCII_STRING_MARSHALLER").get(null);
            traceKeyTmp = metadataKeyCreateMethod.invoke(null, new Object[]{"x-ejt-grpc", asciiMarshaller});

            Class<?> statusClass = Class.forName("io.grpc.Status");
            statusIsOkMethodTmp = statusClass.getMethod("isOk");
            statusDescriptionMethodTmp = statusClass.getMethod("getDescription");
            statusCodeMethodTmp = statusClass.getMethod("getCode");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // These copies run after the catch, so each field receives whatever its local held when
        // the lookups stopped.
        serverStreamProbe = serverStreamProbeTmp;
        clientListenerProbe = clientListenerProbeTmp;
        metadataConstructor = metadataConstructorTmp;
        metadataMergeMethod = mergeMethodTmp;
        metadataPutMethod = putMethodTmp;
        traceKey = traceKeyTmp;
        metadataGetMethod = getMethodTmp;
        statusIsOkMethod = statusIsOkMethodTmp;
        statusDescriptionMethod = statusDescriptionMethodTmp;
        statusCodeMethod = statusCodeMethodTmp;

        methodFullNameMethod = methodDescriptorFullNameMethodTmp;
        clientCallMethodField = clientCallMethodFieldTmp;
        clientStreamProviderField = clientStreamProviderFieldTmp;
        channelProviderClass = channelProviderClassTmp;
        providerOuterField = providerOuterFieldTmp;
        authorityMethod = authorityMethodTmp;

        // PendingCall
        Class pendingCallClassTmp = null;
        Field pendingCallMethodFieldTmp = null;
        Field pendingCallOuterFieldTmp = null;
        try {
            // PendingCall is an inner class of RealChannel; its enclosing instance is read through
            // the this$1 field, and getClientTrackingId asks that RealChannel for the authority.
            pendingCallClassTmp = Class.forName("io.grpc.internal.ManagedChannelImpl$RealChannel$PendingCall");
            pendingCallMethodFieldTmp = ReflectionHelper.findField(pendingCallClassTmp, "method").field;
            pendingCallOuterFieldTmp = ReflectionHelper.findField(pendingCallClassTmp, "this$1").field;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        pendingCallClass = pendingCallClassTmp;
        pendingCallMethodField = pendingCallMethodFieldTmp;
        pendingCallOuterField = pendingCallOuterFieldTmp;
    }

    /**
     * Wraps a server stream in the generated proxy together with the tracking id. It returns the
     * original instance when the proxy is unavailable or create yields null.
     */
    @Override
    public Object injectPayload(Object instance, Object trackingId) {
        if (serverStreamProbe != null)
        {
            AsyncPayloadHolder sc = (AsyncPayloadHolder) serverStreamProbe.create(instance, trackingId, null, 1);
            if (sc != null)
            {
                return sc;
            }
        }
        return instance;
    }

    /**
     * Same wrapping as injectPayload, but for a client call listener through the listener proxy.
     */
    @Override
    public Object injectAsyncPayload(Object instance, Object trackingId) {
        if (clientListenerProbe != null) {
            AsyncPayloadHolder sc = (AsyncPayloadHolder) clientListenerProbe.create(instance, trackingId, null, 1);
            if (sc != null) {
                return sc;
            }
        }
        return instance;
    }


    /**
     * Looks up the shared key with Metadata.get and converts any non-null value with
     * String.valueOf. It returns null when the key is absent, when handles are missing, or when
     * the call throws; a throw prints its stack trace instead of going to ProbeHandler.
     */
    @Override
    public String getRemoteTrackingId(Object metaData) {
        if (metadataGetMethod != null && traceKey != null) {
            try {
                Object trackingId = metadataGetMethod.invoke(metaData, traceKey);
                if (trackingId == null) {
                    return null;
                }
                return String.valueOf(trackingId);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a new Metadata that merges in oldMetaData's entries and adds the tracking id under
     * the shared key, so the passed object is not written here. A null oldMetaData gives metadata
     * holding only the id. Missing handles or any failure return oldMetaData unchanged.
     */
    @Override
    public Object injectRemoteId(Object oldMetaData, String trackingId) {
        if (metadataConstructor != null && metadataMergeMethod != null && metadataPutMethod != null && traceKey != null) {
            try {
                Object copy = metadataConstructor.newInstance();
                if (oldMetaData != null) {
                    metadataMergeMethod.invoke(copy, oldMetaData);
                }
                metadataPutMethod.invoke(copy, traceKey, trackingId);
                return copy;
            } catch (Throwable t) {
                ProbeHandler.handleThrowable(t);
            }
        }
        return oldMetaData;
    }

    /**
     * Builds a label from a PendingCall: its method descriptor's full name, prefixed by the
     * enclosing RealChannel's authority when that can be read. Any other object type yields null.
     */
    @Override
    public String getClientTrackingId(Object instance)
    {
        if (instance == null || pendingCallClass == null || pendingCallMethodField == null || methodFullNameMethod == null) {
            return null;
        }
        try {
            // The field handles were resolved against PendingCall, so other types are rejected
            // here before the field read could fail.
            if (!pendingCallClass.isInstance(instance)) {
                return null;
            }

            Object methodDescriptor = pendingCallMethodField.get(instance);
            if (methodDescriptor == null)
            {
                return null;
            }
            String methodFullName = (String)methodFullNameMethod.invoke(methodDescriptor);
            Object channel = null;
            String currentAuthority = null;
            // The authority is optional; without the outer-field or authority handles, the label
            // is just the method name.
            if (pendingCallOuterField != null && authorityMethod != null) {
                channel = pendingCallOuterField.get(instance); // ManagedChannelImpl.RealChannel
                if (channel != null) {
                    currentAuthority = (String)authorityMethod.invoke(channel);
                }
            }
            // Example: authority svc:8080 and method pkg.Greeter/SayHello give
            // svc:8080/pkg.Greeter/SayHello. An authority already ending in / is joined without
            // adding another, and a null or empty authority leaves the bare method name.
            if (currentAuthority == null || currentAuthority.isEmpty()) {
                return methodFullName;
            }
            else if (currentAuthority.endsWith("/")) {
                return currentAuthority + methodFullName;
            }
            return currentAuthority + "/" + methodFullName;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * @param instance Should be an instance of ClientCallImpl type!
     * @return the full method name, prefixed with the channel authority if one is known
     */
    @Override
    public String getServerTrackingId(Object instance)
    {
        // Only the method descriptor handles are required; the authority prefix additionally needs
        // all four provider handles checked below.
        if (instance == null || clientCallMethodField == null || methodFullNameMethod == null) {
            return null;
        }
        try {
            Object methodDescriptor = clientCallMethodField.get(instance);
            if (methodDescriptor == null)
            {
                return null;
            }
            String methodFullName = (String)methodFullNameMethod.invoke(methodDescriptor);
            Object channel = null;
            String currentAuthority = null;
            if (clientStreamProviderField != null && channelProviderClass != null && providerOuterField != null && authorityMethod != null) {
                channel = clientStreamProviderField.get(instance);
                // Exact class match: the provider is unwrapped only when it is the class resolved
                // at startup. Any other provider type, a subclass included, leaves the authority
                // null, so the label is the bare method name.
                if (channel != null && channel.getClass() == channelProviderClass) {
                    channel = providerOuterField.get(channel); // ManagedChannelImpl
                    if (channel != null) {
                        currentAuthority = (String)authorityMethod.invoke(channel);
                    }
                }
            }
            if (currentAuthority == null || currentAuthority.isEmpty()) {
                return methodFullName;
            }
            else if (currentAuthority.endsWith("/")) {
                return currentAuthority + methodFullName;
            }
            return currentAuthority + "/" + methodFullName;
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        return null;
    }

    /**
     * return error description
     * @param status a gRPC Status object
     * @return null if the status is OK, otherwise code and description
     */
    @Override
    public String getErrorMessage(Object status)
    {
        if (statusIsOkMethod != null && statusDescriptionMethod != null && statusCodeMethod != null)
        {
            try
            {
                Object isOk = statusIsOkMethod.invoke(status);
                // Only a Boolean TRUE counts as success; false or any other value falls through
                // and is reported as an error.
                if (Boolean.TRUE.equals(isOk))
                {
                    return null;
                }
                Object code = statusCodeMethod.invoke(status);
                Object description = statusDescriptionMethod.invoke(status);
                // Examples: code NOT_FOUND with description "no user" gives "NOT_FOUND: no user";
                // a code alone gives "NOT_FOUND"; both null give "UNKNOWN". A null status makes
                // the first invoke throw, which is reported and yields null.
                if (code == null && description == null)
                {
                    return "UNKNOWN";
                }
                else if (description == null)
                {
                    return String.valueOf(code);
                }
                else if (code == null)
                {
                    return String.valueOf(description);
                }
                return code + ": " + description;
            }
            catch (Throwable t)
            {
                ProbeHandler.handleThrowable(t);
            }
        }
        return null;
    }
}
