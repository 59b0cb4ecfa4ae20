/*
 * Builds three script signatures, for method entry, normal exit and exception exit, from the
 * signature text of an intercepted method, and holds them for the getters. createActions parses
 * that text once and derives each script's parameter list from it. It returns EMPTY, whose three
 * signatures are null, when there is no text or parsing fails.
 */
package com.zendeno.b.a.signature;

import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.agent.scripts.InterceptorActionEnterScript;
import com.zendeno.agent.scripts.InterceptorActionExceptionScript;
import com.zendeno.agent.scripts.InterceptorActionExitScript;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.classpath.ClassTypeResolver;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.settings.classpath.ScriptSignature;
import com.zendeno.classpath.TypeParseException;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.util.ArrayList;
import java.util.List;

public class InterceptorScripts
{
  /**
   * Shared fallback whose getters all return null, so callers must handle null actions.
   */
  public final static InterceptorScripts EMPTY = new InterceptorScripts(null, null, null);

  private ScriptSignature enterScript;
  private ScriptSignature exitScript;
  private ScriptSignature exceptionScript;

  public InterceptorScripts(ScriptSignature enterScript,
                            ScriptSignature exitScript,
                            ScriptSignature exceptionScript)
  {
    this.enterScript = enterScript;
    this.exitScript = exitScript;
    this.exceptionScript = exceptionScript;
  }

  public static InterceptorScripts createActions(String intro, ClassPathSource classPathSource, EnumSelector<JdkMode> jdkMode, SettingsHolder<JdkInfo> srcSettings)
  {
    if (intro == null)
    {
      return EMPTY;
    }
    ClassTypeResolver typeSource = new ClassTypeResolver(classPathSource, jdkMode, srcSettings);
    try
    {
      // Only the parameter list and return type of the parsed signature are used below.
      ScriptSignature parsed = typeSource.parseMethod(intro);
      List<MethodParameter> enterParams = new ArrayList<>();
      // Entry parameters are the script context, then the expanded current object, then the
      // intercepted method's own parameters in order; e.g. a method taking (int, String) yields
      // four parameters.
      enterParams.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
      enterParams.add(MethodParameter.CURRENT_OBJECT_PARAM.asExpanded());
      enterParams.addAll(parsed.getMethodParameters());
      ScriptSignature enterScript = new ScriptSignature(TypeRef.VOID_TYPE, enterParams, classPathSource)
          .withExpansionOf(InterceptorActionEnterScript.class);

      List<MethodParameter> exitParams = new ArrayList<>();
      exitParams.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
      TypeRef returnType = parsed.getReturnType();
      // A void method has no return value to pass, so its exit script gets only the context;
      // otherwise the return value follows the context.
      if (returnType.getRawClass() != void.class)
      {
        exitParams.add(new MethodParameter(returnType));
      }

      ScriptSignature exitScript = new ScriptSignature(TypeRef.VOID_TYPE, exitParams, classPathSource)
          .withExpansionOf(InterceptorActionExitScript.class);

      List<MethodParameter> excParams = new ArrayList<>();
      excParams.add(MethodParameter.SCRIPT_CONTEXT_PARAM);
      // The exception script gets the context and TARGET_PARAM only, not the intercepted method's
      // arguments.
      excParams.add(MethodParameter.TARGET_PARAM);

      ScriptSignature exceptionScript = new ScriptSignature(TypeRef.VOID_TYPE, excParams, classPathSource)
          .withExpansionOf(InterceptorActionExceptionScript.class);

      // Every script returns VOID_TYPE; each signature passes through uniquifyNames before it is
      // stored.
      return new InterceptorScripts(enterScript.uniquifyNames(), exitScript.uniquifyNames(), exceptionScript.uniquifyNames());
    }
    catch (TypeParseException e)
    {
      // A parse failure is only printed; control then falls through to return EMPTY.
      e.printStackTrace();
    }
    return EMPTY;
  }

  public ScriptSignature getEnterAction()
  {
    return enterScript;
  }

  public ScriptSignature getExitAction()
  {
    return exitScript;
  }

  public ScriptSignature getExceptionAction()
  {
    return exceptionScript;
  }
}
