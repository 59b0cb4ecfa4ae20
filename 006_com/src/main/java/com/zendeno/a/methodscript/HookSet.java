/*
 * Derives the three hook method shapes for a scripted method signature: one for entry, one for
 * normal exit and one for exception exit. create parses the signature and builds a void
 * ScriptMethod for each hook. Each hook's parameters start with the current object, when
 * requested, and the interceptor context, followed by values specific to that hook. EMPTY, with
 * all three hooks null, is returned when there is no signature or when parsing fails.
 */
package com.zendeno.a.methodscript;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.scripting.ClassWrapper;
import com.zendeno.script.MethodParameter;
import com.zendeno.script.MethodSignatureResolver;
import com.zendeno.script.ScriptException;
import com.zendeno.script.ScriptMethod;

import java.util.ArrayList;
import java.util.List;

public class HookSet {
  public static final HookSet EMPTY = new HookSet(null, null, null);
  
  private ScriptMethod entry;
  
  private ScriptMethod exit;
  
  private ScriptMethod exception;

  public HookSet(ScriptMethod entry, ScriptMethod exit, ScriptMethod exception) {
    this.entry = entry;
    this.exit = exit;
    this.exception = exception;
  }
  
  public static HookSet create(String sig, boolean includeInstance, List objectImports, EnumSetting allObjectImportNames, SettingsHolder settingsHolder) {
    // A null signature yields EMPTY, whose three getters all return null.
    if (sig == null)
      return EMPTY; 
    MethodSignatureResolver parser = new MethodSignatureResolver(objectImports, allObjectImportNames, settingsHolder);
    try {
      ScriptMethod parsed = parser.parseMethod(sig);
      // entry hook: the method's own parameters
      ArrayList<MethodParameter> arrayList = new ArrayList();
      // The same leading parameters are rebuilt for each hook in the same order, so all three
      // hooks share a common prefix.
      if (includeInstance)
        arrayList.add(MethodParameter.CURRENT_OBJECT); 
      arrayList.add(MethodParameter.INTERCEPTOR_CONTEXT);
      arrayList.addAll(parsed.getParameters());
      ScriptMethod entryHook = new ScriptMethod(ClassWrapper.VOID, arrayList, objectImports);
      // exit hook: the return value, unless the method is void
      arrayList = new ArrayList();
      if (includeInstance)
        arrayList.add(MethodParameter.CURRENT_OBJECT); 
      arrayList.add(MethodParameter.INTERCEPTOR_CONTEXT);
      ClassWrapper returnType = parsed.getReturnType();
      // Example: for a method returning int with includeInstance true, the exit hook takes the
      // current object, the context and an int; for a void method only the first two remain.
      if (returnType.getType() != void.class)
        arrayList.add(new MethodParameter(returnType)); 
      ScriptMethod exitHook = new ScriptMethod(ClassWrapper.VOID, arrayList, objectImports);
      // exception hook: the thrown exception
      arrayList = new ArrayList();
      if (includeInstance)
        arrayList.add(MethodParameter.CURRENT_OBJECT); 
      arrayList.add(MethodParameter.INTERCEPTOR_CONTEXT);
      // The exception hook ignores the parsed parameters and return type and receives only the
      // thrown value after the leading parameters.
      arrayList.add(MethodParameter.T_PARAM);
      ScriptMethod exceptionHook = new ScriptMethod(ClassWrapper.VOID, arrayList, objectImports);
      return new HookSet(entryHook, exitHook, exceptionHook);
    } catch (ScriptException e) {
      e.printStackTrace();
      return EMPTY;
    } 
  }
  
  public ScriptMethod getEntry() {
    return this.entry;
  }
  
  public ScriptMethod getExit() {
    return this.exit;
  }
  
  public ScriptMethod getException() {
    return this.exception;
  }
}
