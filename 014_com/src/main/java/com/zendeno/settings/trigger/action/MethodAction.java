package com.zendeno.settings.trigger.action;

import com.app.ide.script.CompileException;
import com.zendeno.classpath.ConfigWriter;

import java.io.IOException;

/**
 * An action of a method invocation trigger that is written against the signature of the
 * intercepted methods.
 */
public interface MethodAction {
    void writeTo(String signature, ConfigWriter configWriter) throws IOException, CompileException;
}
