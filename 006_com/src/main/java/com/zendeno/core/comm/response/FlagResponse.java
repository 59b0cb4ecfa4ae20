/*
 * Holds one boolean fixed at construction and a list that starts empty. Callers fill the list
 * through getList, which returns the field itself. Not cacheable and not blocking.
 */
package com.zendeno.core.comm.response;

import java.util.ArrayList;

public class FlagResponse extends ProfilingData {
    private ArrayList list;
    private boolean flag;

    public FlagResponse(boolean flag) {
        this.flag = flag;
        this.list = new ArrayList();
    }

    public ArrayList getList() {
        return list;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
