package com.zendeno.core.comm.responses;

import com.zendeno.core.comm.descriptions.DescriptionBuilder;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.response.tree.ClassRootNode;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.List;

/**
 * The class and method descriptions a call tree is read against: the call tree transforms map
 * the method ids of the nodes to their methods, classes and packages through it.
 */
public interface MethodMappingProvider {
    ClassInfo[] getAllClassDescs();

    /**
     * Root of the package tree of the plain classes.
     */
    ClassRootNode getPackageRootNode();

    /**
     * Root of the package tree of the array classes.
     */
    ClassRootNode getArrayRootNode();

    /**
     * Class descriptions keyed by the id of a method of the class.
     */
    Long2ObjectMap<ClassInfo> getClassMethodDescIdToClassDesc();

    MethodDescriptor2[] getAllMethodDescs();

    /**
     * Which classes count as unprofiled.
     */
    FilterLevel getClassCategory();

    List<Object> getMatchingEntries(String methodName);

    String describeMethod(String methodName, DescriptionBuilder descriptionBuilder);

    Long2ObjectMap<ClassInfo> getClassIdToClassDesc();

    Long2ObjectMap<ExecutionSiteDescriptor> getSiteIdToExecutionSiteDescriptor();

    Long2ObjectMap<MethodDescriptor2> getMethodIdToMethodDesc();

    Long2ObjectMap<MethodDescriptor2> getCallSiteMethodIdToMethodDesc();
}
