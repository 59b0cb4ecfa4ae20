/*
 * Method script whose script entry is named ComplexityScript and labelled Complexity Method; the
 * constructors only forward to MethodScript, which builds that entry from these two constants.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.core.data.MethodInfo;

public class ComplexityMethod extends MethodScript {

    public ComplexityMethod() {
    }

    public ComplexityMethod(String className, String methodName, String signature) {
        super(className, methodName, signature);
    }

    public ComplexityMethod(MethodInfo methodInfo) {
        super(methodInfo);
    }

    @Override
    protected String getDisplayName() {
        return "Complexity Method";
    }

    @Override
    protected String getScriptName() {
        return "ComplexityScript";
    }

}
