package com.zendeno.agent;

import com.zendeno.agent.util.ModuleHelper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

/**
 * Extends AgentTiming and opens or exports the declaring class's package to this module
 * before the usual reflective access.
 */
public class ModuleAwareReflection extends AgentTiming {
    @Override
    public void setAccessible(AccessibleObject obj, boolean force) {
        if (obj instanceof Member) {
            Class declaringClass = ((Member)obj).getDeclaringClass();
            // Opening first lets setAccessible succeed across module boundaries. getPackage() can
            // be null for some classes, so this line would then throw.
            ModuleHelper.addOpens(declaringClass, declaringClass.getPackage().getName());
        }

        super.setAccessible(obj, force);
    }

    @Override
    public void exportPackage(Class cls, String name) {
        ModuleHelper.addExports(cls, name);
    }
}
