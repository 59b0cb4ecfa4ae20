/*
 * Method signature with no added state or behaviour; its constructors forward unchanged to
 * MethodSignature.
 */
package com.zendeno.viewfilter.method;

import com.zendeno.core.data.MethodInfo;

public class PlainMethod extends MethodSignature {

    public PlainMethod() {
    }

    public PlainMethod(String className, String methodName, String signature) {
        super(className, methodName, signature);
    }

    public PlainMethod(MethodInfo methodInfo) {
        super(methodInfo);
    }

}
