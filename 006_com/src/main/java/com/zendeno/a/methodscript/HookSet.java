package com.zendeno.a.methodscript;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.scripting.ClassWrapper;
import com.zendeno.session.script.ScriptParameter;
import com.zendeno.session.script.ScriptSignature;
import com.zendeno.session.script.ScriptSignatureParser;
import com.zendeno.session.script.SignatureParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Script signatures for the entry, exit and exception hooks of one instrumented method.
 */
public class HookSet {
  /**
   * All hooks null; returned for a null signature or one that cannot be parsed.
   */
  public static final HookSet EMPTY = new HookSet(null, null, null);
  
  private ScriptSignature entry;
  
  private ScriptSignature exit;
  
  private ScriptSignature exception;

  public HookSet(ScriptSignature entry, ScriptSignature exit, ScriptSignature exception) {
    this.entry = entry;
    this.exit = exit;
    this.exception = exception;
  }
  
  /**
   * Every hook starts with INSTANCE when includeInstance is set, then STANDARD, then its own
   * hook-specific parameters; all hooks return void.
   */
  public static HookSet create(String sig, boolean includeInstance, List objectImports, EnumSetting allObjectImportNames, SettingsHolder settingsHolder) {
    if (sig == null)
      return EMPTY; 
    ScriptSignatureParser parser = new ScriptSignatureParser(objectImports, allObjectImportNames, settingsHolder);
    try {
      ScriptSignature parsed = parser.parse(sig);
      // entry hook: the method's own parameters
      ArrayList<ScriptParameter> arrayList = new ArrayList();
      if (includeInstance)
        arrayList.add(ScriptParameter.INSTANCE); 
      arrayList.add(ScriptParameter.STANDARD);
      arrayList.addAll(parsed.getParameters());
      ScriptSignature entryHook = new ScriptSignature(ClassWrapper.VOID, arrayList, objectImports);
      // exit hook: the return value, unless the method is void
      arrayList = new ArrayList();
      if (includeInstance)
        arrayList.add(ScriptParameter.INSTANCE); 
      arrayList.add(ScriptParameter.STANDARD);
      ClassWrapper returnType = parsed.getReturnType();
      if (returnType.getType() != void.class)
        arrayList.add(new ScriptParameter(returnType)); 
      ScriptSignature exitHook = new ScriptSignature(ClassWrapper.VOID, arrayList, objectImports);
      // exception hook: the thrown exception
      arrayList = new ArrayList();
      if (includeInstance)
        arrayList.add(ScriptParameter.INSTANCE); 
      arrayList.add(ScriptParameter.STANDARD);
      arrayList.add(ScriptParameter.EXCEPTION);
      ScriptSignature exceptionHook = new ScriptSignature(ClassWrapper.VOID, arrayList, objectImports);
      return new HookSet(entryHook, exitHook, exceptionHook);
    } catch (SignatureParseException e) {
      e.printStackTrace();
      return EMPTY;
    } 
  }
  
  public ScriptSignature getEntry() {
    return this.entry;
  }
  
  public ScriptSignature getExit() {
    return this.exit;
  }
  
  public ScriptSignature getException() {
    return this.exception;
  }
}
