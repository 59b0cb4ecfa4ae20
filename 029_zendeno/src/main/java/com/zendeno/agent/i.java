/*
 * Module-aware support. setAccessible first opens the declaring class's package through
 * ModuleHelper.addOpens, and exportPackage delegates to ModuleHelper.addExports.
 * ThreadSupportProvider uses this class directly for versions other than 8 that are below 11, and
 * StackWalkerThreadSupport, VirtualThreadSupport and h inherit it.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ModuleHelper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

public class i extends AgentTiming {

    private static String packageOf(Class<?> cls) {
        String name = cls.getName();
        // For example, "java.lang.String" gives "java.lang", and a class in the unnamed package
        // has no dot, so the result is null and no open is attempted.
        int i = name.lastIndexOf('.');
        if (i != -1) {
            return name.substring(0, i);
        }
        return null;
    }

    @Override
    public void setAccessible(AccessibleObject accessibleObject, boolean flag) {
        openAndSetAccessible(accessibleObject, flag);
    }

    @Override
    public void exportPackage(Class moduleMember, String packageName) {
        ModuleHelper.addExports(moduleMember, packageName);
    }

    protected static void openAndSetAccessible(AccessibleObject accessibleObject, boolean flag) {
        // Only a Member (a field, method or constructor) has a declaring class to open; any other
        // AccessibleObject is only made accessible.
        if (accessibleObject instanceof Member) {
            Member member = (Member) accessibleObject;
            Class<?> declaringClass = member.getDeclaringClass();
            String pkg = packageOf(declaringClass);
            if (pkg != null) {
                ModuleHelper.addOpens(declaringClass, pkg);
            }
        }
        accessibleObject.setAccessible(flag);
    }
}
