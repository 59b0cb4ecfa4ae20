/*
 * Method script whose script entry is named SplitScript and labelled Split Method; MethodScript
 * builds that entry from these constants during its own field initialization.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.core.data.MethodInfo;

public class SplitMethod extends MethodScript {

    public SplitMethod() {
    }

    public SplitMethod(String className, String methodName, String signature) {
        super(className, methodName, signature);
    }

    public SplitMethod(MethodInfo methodInfo) {
        super(methodInfo);
    }

    @Override
    protected String getDisplayName() {
        return "Split Method";
    }

    @Override
    protected String getScriptName() {
        return "SplitScript";
    }

}
