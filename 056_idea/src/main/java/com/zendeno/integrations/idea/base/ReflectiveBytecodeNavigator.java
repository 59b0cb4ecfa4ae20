/*
 * Forwards bytecode navigation requests to a handler object via a reflected Method. A request
 * proceeds only if its id maps to a registered session; the handler then receives the session's
 * project plus the request's class name, method name and signature.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.project.Project;
import com.zendeno.integrations.protocol.BytecodeNavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import java.lang.reflect.Method;

class ReflectiveBytecodeNavigator implements BytecodeNavigationHandler
{
    private final SessionRegistry registry;
    private Object handler;
    private Method handlerMethod;

    ReflectiveBytecodeNavigator(SessionRegistry registry) {
        this.registry = registry;
    }

    boolean isReady() {
        return handler != null && handlerMethod != null;
    }

    @Override
    public boolean navigateToBytecode(NavigationRequest request) {
        ProfilingSession session = registry.getSession(request.getProfilingRequestId());
        return session != null && invokeHandler(session.getProject(), request);
    }

    /**
     * Loads the interface through the candidate's own class loader, so the check uses the type
     * that loader sees; an interface that cannot be loaded means no match.
     */
    private boolean isHandlerType(Class<?> type) {
        Class<?> intf;
        try {
            intf = type.getClassLoader().loadClass(interfaceName);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return intf.isAssignableFrom(type);
    }

    private boolean invokeHandler(Project project, NavigationRequest request) {
        // Keeps '$' in nested names: package "a.b" and class "C$D" give "a.b.C$D", and an empty
        // package leaves "C$D".
        String className = request.getPackageName();
        String nameWithDollars = request.getClassName();
        if (className.length() > 0) {
            className += '.' + nameWithDollars;
        } else {
            className = nameWithDollars;
        }

        // Only Boolean.TRUE counts as success; any exception from the reflective call yields
        // false.
        try {
            Object returnsTrue = handlerMethod.invoke(handler, project, className,
                    request.getMethodName(), request.getMethodSignature());
            return Boolean.TRUE.equals(returnsTrue);
        } catch (Exception e) {
            return false;
        }
    }

    // Name of the interface implemented by the optional navigation handler
    private static final String interfaceName = "".intern();
}
