/*
 * Describes a request with a scope, merge configuration, location pairs, a boolean flag and a
 * filter set. The type parameter lets setFlag, setMergeConfig and setFilterSet return the concrete
 * request for chaining, while setScope and setPairs return nothing.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.core.calltree.request.ProfileFilters;
import com.zendeno.core.model.ObjectLocation;

import java.util.List;

public interface RequestSpec<T extends RequestSpec> extends ClassFilter {
    
    ProfileScope getScope();
    
    void setScope(ProfileScope scope);
    
    T setMergeConfig(MergeConfig mergeConfig);
    
    MergeConfig getMergeConfig();
    
    void setPairs(List<ObjectLocation> pairs);
    
    T setFlag(boolean flag);
    
    boolean isFlag();
    
    List<ObjectLocation> getPairs();
    
    ProfileFilters getFilterSet();
    
    T setFilterSet(ProfileFilters filterSet);
}
