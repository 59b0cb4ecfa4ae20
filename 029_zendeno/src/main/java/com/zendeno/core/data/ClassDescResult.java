/*
 * Result holding a list of class statistics and an enabled flag, or a failure cause.
 */
package com.zendeno.core.data;

import com.zendeno.core.heap2.ClassStats;

import java.util.ArrayList;
import java.util.List;

public class ClassDescResult extends FailedData {

    private List<ClassStats> list;

    private boolean enabled;


    public ClassDescResult(boolean enabled) {
        this.enabled = enabled;
        list = new ArrayList<ClassStats>();
    }


    /**
     * With a failure cause the list stays null and enabled stays false.
     */
    public ClassDescResult(Throwable cause) {
        super(cause);
    }


    public List<ClassStats> getList() {
        return list;
    }


    public boolean isEnabled() {
        return enabled;
    }
}
