package com.zendeno.core.request;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.core.model.IdLineNumberPair;

import java.util.List;

/**
 * Common contract for scoped requests; the setters return T so calls can be chained.
 */
public interface RequestSpec<T extends RequestSpec> extends ClassFilter {
    
    ProfileScope getScope();
    
    void setScope(ProfileScope scope);
    
    T setMergeConfig(MergeConfig mergeConfig);
    
    MergeConfig getMergeConfig();
    
    void setPairs(List<IdLineNumberPair> pairs);
    
    T setFlag(boolean flag);
    
    boolean isFlag();
    
    List<IdLineNumberPair> getPairs();
    
    ProfileFilterSet getFilterSet();
    
    T setFilterSet(ProfileFilterSet filterSet);
}
