package com.zendeno.core.comm.connection;

import com.zendeno.api.platform.data.InterceptorsInfo;

import java.util.Map;
import java.util.Set;

/**
 * The interceptors the agent reported, as ids per descriptor kind. The map is held by reference.
 */
public class InterceptorsInfoImpl implements InterceptorsInfo {
    private final Map<?, Set<Long>> interceptors;

    public InterceptorsInfoImpl(Map<?, Set<Long>> interceptors) {
        this.interceptors = interceptors;
    }
}
