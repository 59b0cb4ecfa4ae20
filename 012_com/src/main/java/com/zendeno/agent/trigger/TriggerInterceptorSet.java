/*
 * Single agent interceptor that routes method events to the trigger chains configured for each
 * exact method. register builds one CompositeInterceptor per method-invocation trigger and appends
 * it to the chain array of each listed class, method and signature. The callbacks look up the key
 * in a HashMap and forward the event to every chain for that method in registration order. The
 * first entry or getInterceptors call runs TriggerInitializer.ensureConfigured, which calls
 * register, so the map is filled before the first lookup.
 */
package com.zendeno.agent.trigger;

import com.zendeno.agent.BaseInterceptor;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TriggerInterceptorSet extends BaseInterceptor {
    
    /**
     * Class names from config are stored with slashes in place of dots, e.g. a.b.C becomes a/b/C,
     * and then compared as-is with the className the callbacks pass in.
     */
    static class MethodKey {
        
        public MethodKey(ConfigElement config) {
            this.className = config.getString(ConfigKeys.KEY_CLASS_NAME).replace('.', '/');
            this.methodName = config.getString(ConfigKeys.KEY_METHOD_NAME);
            this.signature = config.getString(ConfigKeys.KEY_SIGNATURE);
        }

        public MethodKey() {
        }

        private String className;
        private String methodName;
        private String signature;

        public void set(String className, String methodName, String signature) {
            this.className = className;
            this.methodName = methodName;
            this.signature = signature;
        }

        /**
         * Compares all three strings; className may be null, but methodName and signature must be
         * set. hashCode mixes the same fields, so equal keys hash alike.
         */
        public boolean equals(Object obj) {
            MethodKey other = (MethodKey) obj;
            if (className != null ? !className.equals(other.className) : other.className != null) return false;
            if (!methodName.equals(other.methodName)) return false;
            if (!signature.equals(other.signature)) return false;
            return true;
        }

        public int hashCode() {
            int result;
            result = (className != null ? className.hashCode() : 0);
            result = 31 * result + methodName.hashCode();
            result = 31 * result + signature.hashCode();
            return result;
        }
    }

    public static TriggerInterceptorSet getInstance() {
        return instance;
    }

    private HashMap interceptorsByMethod = new HashMap();
    private List chains = new ArrayList();
    private boolean initialized = false;
    private static TriggerInterceptorSet instance = new TriggerInterceptorSet();
    // reused per thread as lookup key to avoid allocations on each call
    private ThreadLocal currentMethod = new ThreadLocal() {
        protected Object initialValue() {
            return new MethodKey();
        }
    };

    private TriggerInterceptorSet() {
    }

    public short getOrder() {
        return -7;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(Object instance, String className, String methodName, String methodDesc, Object[] arguments) {
        // Configuration loads on the first intercepted entry and blocks that thread until the
        // agent supplies its config.
        if (!initialized) {
            TriggerInitializer.ensureConfigured();
            initialized = true;
        }
        MethodKey methodKey = (MethodKey) currentMethod.get();
        // The shared key is overwritten before every lookup, so it is only ever used for get;
        // register stores fresh keys.
        methodKey.set(className, methodName, methodDesc);
        CompositeInterceptor[] interceptors = (CompositeInterceptor[]) interceptorsByMethod.get(methodKey);
        for (int i = 0; i < interceptors.length; i++) {
            interceptors[i].interceptionEnter(instance, className, methodName, methodDesc, arguments);
        }
    }

    /**
     * Exit callbacks skip the initialization check and rely on an earlier entry having run it.
     */
    public void interceptionExit(Object instance, String className, String methodName, String methodDesc, Object returnValue) {
        MethodKey methodKey = (MethodKey) currentMethod.get();
        methodKey.set(className, methodName, methodDesc);
        CompositeInterceptor[] interceptors = (CompositeInterceptor[]) interceptorsByMethod.get(methodKey);
        for (int i = 0; i < interceptors.length; i++) {
            interceptors[i].interceptionExit(instance, className, methodName, methodDesc, returnValue);
        }
    }

    public void interceptionExceptionExit(Object instance, String className, String methodName, String methodDesc, Throwable throwable) {
        MethodKey methodKey = (MethodKey) currentMethod.get();
        methodKey.set(className, methodName, methodDesc);
        CompositeInterceptor[] interceptors = (CompositeInterceptor[]) interceptorsByMethod.get(methodKey);
        for (int i = 0; i < interceptors.length; i++) {
            interceptors[i].interceptionExceptionExit(instance, className, methodName, methodDesc, throwable);
        }
    }

    /**
     * One CompositeInterceptor is shared by all methods of the trigger, so its recursion counter
     * spans them: with ignoreRecursiveCalls, a listed method called from another listed method on
     * the same thread does not fire again. The ignoreRecursiveCalls attribute is parsed with
     * Boolean.valueOf, so a missing attribute gives false.
     */
    public void register(ConfigElement config, List actions) throws IOException {
        CompositeInterceptor interceptor = new CompositeInterceptor(actions, Boolean.valueOf(config.getString(ConfigKeys.KEY_IGNORE_RECURSIVE_CALLS)).booleanValue());
        chains.add(interceptor);
        Vector v = TriggerInitializer.getChildElement(config, ConfigKeys.KEY_METHODS).getChildren();
        for (int i = 0; i < v.size(); i++) {
            ConfigElement method = (ConfigElement) v.get(i);
            MethodKey methodKey = new MethodKey(method);
            CompositeInterceptor[] array = (CompositeInterceptor[]) interceptorsByMethod.get(methodKey);
            if (array == null) {
                array = new CompositeInterceptor[] {
                     interceptor
                };
            } else {
                // Grows the chain array by one, e.g. a second trigger on the same method yields
                // [first, second].
                CompositeInterceptor[] newArray = new CompositeInterceptor[array.length + 1];
                System.arraycopy(array, 0, newArray, 0, array.length);
                newArray[array.length] = interceptor;
                array = newArray;
            }
            interceptorsByMethod.put(methodKey, array);
        }
    }

    /**
     * Flattens the nested interceptors of every chain in registration order, after making sure
     * configuration has run.
     */
    public List getInterceptors() {
        if (!initialized) {
            TriggerInitializer.ensureConfigured();
            initialized = true;
        }
        List interceptors = new ArrayList();
        for (int i = 0; i < chains.size(); i++) {
            CompositeInterceptor chain = (CompositeInterceptor) chains.get(i);
            Interceptor[] ints = chain.getInterceptors();
            for (int j = 0; j < ints.length; j++) {
                interceptors.add(ints[j]);
            }
        }
        return interceptors;
    }

}
