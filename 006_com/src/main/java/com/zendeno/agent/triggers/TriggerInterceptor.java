/*
 * Routes method interception events to the action chains registered for the intercepted method,
 * serving as the one shared probe for all method triggers. Triggers are built while configuration
 * is read, into a staging map keyed by method identity, and finishTriggerCreation swaps that map
 * in as the live one. Callbacks therefore see either the old set of chains or the complete new
 * one. Each callback looks up the chains for the class, method name and descriptor and passes the
 * event to every chain in registration order. The first entry callback loads the trigger
 * configuration if that has not happened yet.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.interception.BaseProbe;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.AgentConfig;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TriggerInterceptor extends BaseProbe
{
    /**
     * Eagerly created singleton, shared by TriggerManager and the instrumentation callbacks.
     */
    private static TriggerInterceptor instance = new TriggerInterceptor();
    
    public static TriggerInterceptor getInstance() {
        return instance;
    }

    /**
     * Live map from method identity to an array of chains, read on every intercepted call.
     */
    private HashMap methodToActionChains;
    /**
     * Staging map filled by createTrigger and published by finishTriggerCreation.
     */
    private HashMap newMethodToActionChains;
    private boolean configInitialized;
    /**
     * One key object per thread is refilled with init before each lookup, so no key is allocated
     * per call; it is never stored in a map, so lookups rely on value equality with the stored
     * keys.
     */
    private ThreadLocal lookupMethodIdentifier;

    private TriggerInterceptor() {
        methodToActionChains = new HashMap();
        newMethodToActionChains = new HashMap();
        configInitialized = false;
        // per-thread reusable key for map lookups
        lookupMethodIdentifier = new ThreadLocal() {
            protected Object initialValue() {
                return new MethodIdentifier();
            }
        };
    }

    /**
     * Drops all chains and clears the initialized flag, so the next entry callback loads the
     * configuration again; TriggerManager.updateConfig calls this before rereading.
     */
    public void reset() {
        methodToActionChains = new HashMap();
        newMethodToActionChains = new HashMap();
        configInitialized = false;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(InterceptorContext ctx, Object obj, Class clazz, String className, String methodName, 
            String s, Object[] params) {
        // Configuration is loaded lazily on the first entry callback; TriggerManager.initialize is
        // synchronized and does its work once, so two threads racing here at most repeat a call
        // that returns the cached result.
        if (!configInitialized) {
            TriggerManager.initialize();
            configInitialized = true;
        }
        MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
        methodIdentifier.init(className, methodName, s);
        InterceptionActionChain[] actionChains = (InterceptionActionChain[])methodToActionChains.get(methodIdentifier);
        if (actionChains != null) {
            InterceptionActionChain[] chains = actionChains;
            for (int i = 0; i < chains.length; i++) {
                InterceptionActionChain actionChain = chains[i];
                actionChain.interceptionEnter(ctx, obj, clazz, className, methodName, s, params);
            } 
        }
    }
    
    public void interceptionExit(InterceptorContext interceptorContext, Object obj, Class clazz, String className, 
            String methodName, String descriptor, Object returnValue) {
        // Exit callbacks do not start initialization; with no chains loaded, the lookup simply
        // finds nothing.
        MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
        methodIdentifier.init(className, methodName, descriptor);
        InterceptionActionChain[] actionChains = (InterceptionActionChain[])methodToActionChains.get(methodIdentifier);
        if (actionChains != null) {
            InterceptionActionChain[] chains = actionChains;
            for (int i = 0; i < chains.length; i++) {
                InterceptionActionChain actionChain = chains[i];
                actionChain.interceptionExit(interceptorContext, obj, clazz, className, methodName, descriptor, 
                    returnValue);
            } 
        }
    }
    
    public void interceptionExceptionExit(InterceptorContext ctx, Object obj, Class theClass, String className, 
            String quittingMethodName, String descriptor, Throwable throwable) {
        MethodIdentifier methodIdentifier = (MethodIdentifier)lookupMethodIdentifier.get();
        methodIdentifier.init(className, quittingMethodName, descriptor);
        InterceptionActionChain[] actionChains = (InterceptionActionChain[])methodToActionChains.get(methodIdentifier);
        if (actionChains != null) {
            InterceptionActionChain[] chains = actionChains;
            for (int i = 0; i < chains.length; i++) {
                InterceptionActionChain actionChain = chains[i];
                actionChain.interceptionExceptionExit(ctx, obj, theClass, className, quittingMethodName, 
                    descriptor, throwable);
            } 
        }
    }
    
    /**
     * Creates one MethodTrigger from a methodInvocation element and appends its single chain to
     * the list of every method named under the methods child.
     */
    public RuntimeTrigger createTrigger(XMLElement methodInvocationTag) throws IOException {
        MethodTrigger trigger = new MethodTrigger(methodInvocationTag);
        Vector methods = AgentConfig.getChildElement(methodInvocationTag, "methods").getChildren();
        for (int i = 0; i < methods.size(); i++) {
            XMLElement methodElement = (XMLElement)methods.get(i);
            MethodIdentifier methodIdentifier = new MethodIdentifier(methodElement);
            InterceptionActionChain[] chains = (InterceptionActionChain[])newMethodToActionChains.get(methodIdentifier);
            // Arrays are never grown in place: each append copies into a new array one longer,
            // e.g. a method with 2 chains gets a new 3-element array holding them at 0 and 1 and
            // the new chain at 2.
            InterceptionActionChain[] array = new InterceptionActionChain[(chains == null) ? 1 : (chains.length + 1)];
            if (chains == null) {
                array[0] = trigger.getActionChain();
            } else {
                System.arraycopy(chains, 0, array, 0, chains.length);
                array[chains.length] = trigger.getActionChain();
            }
            newMethodToActionChains.put(methodIdentifier, array);
        }
        return trigger;
    }
    
    public RuntimeTrigger createTrigger(Collection methods, boolean excludeRecursiveInvocations, 
        InterceptorContextImpl ctx) throws IOException {
        // One chain with no actions wraps the interceptor context, and that same chain is appended
        // to every method in the collection, whose elements must be MethodIdentifier objects.
        InterceptionActionChain actionChain = new InterceptionActionChain(
            ctx, excludeRecursiveInvocations);
        Iterator iter = methods.iterator();
        while (iter.hasNext()) {
            MethodIdentifier methodIdentifier = (MethodIdentifier)iter.next();
            InterceptionActionChain[] chains = (InterceptionActionChain[])newMethodToActionChains.get(methodIdentifier);
            InterceptionActionChain[] array = new InterceptionActionChain[(chains == null) ? 1 : (chains.length + 1)];
            if (chains == null) {
                array[0] = actionChain;
            } else {
                System.arraycopy(chains, 0, array, 0, chains.length);
                array[chains.length] = actionChain;
            }
            newMethodToActionChains.put(methodIdentifier, array);
        }
        return new MethodTrigger(actionChain);
    }

    /**
     * Must run after every createTrigger call of one configuration pass; chains created afterwards
     * go into the fresh staging map and stay inactive until the next call.
     */
    public void finishTriggerCreation() {
        methodToActionChains = newMethodToActionChains;
        newMethodToActionChains = new HashMap();
    }
}
