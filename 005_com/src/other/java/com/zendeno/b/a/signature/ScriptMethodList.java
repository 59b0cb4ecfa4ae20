/*
 * List of script-backed method entries that compiles each entry's script against a signature built
 * from its method, and compares two lists for changes. emitScripts walks the entries in order,
 * builds each signature through compileScript with a new EvalScriptWriter, and hands the result to
 * that entry's script. EvalScriptWriter writes the Java source of two enter methods that forward
 * to eval with typed arguments.
 */
package com.zendeno.b.a.signature;

import com.welneria.codegen.CodegenException;
import com.welneria.codegen.SourceGenerator;
import com.welneria.shared.codegen.SourceWriter;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.agent.config.ChangeKind;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.settings.SessionSettings;
import com.zendeno.classpath.ClassTypeResolver;
import com.zendeno.classpath.CompileContext;
import com.zendeno.classpath.MethodParameter;
import com.zendeno.classpath.MutableMethodParameter;
import com.zendeno.settings.classpath.ScriptSignature;
import com.zendeno.classpath.TypeParseException;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public abstract class ScriptMethodList<T extends ScriptMethod> extends AbstractMethodList<T>
{
  /**
   * Interface that the generated script class implements, reported through
   * EvalScriptWriter.getInterfaces.
   */
  protected abstract Class<?> getScriptClass();

  protected abstract TypeRef getSignatureFactory();

  public void emitScripts(CompileContext ctx) throws IOException, CodegenException
  {
    SessionSettings settings = ctx.getSourceHelper();

    for (ScriptMethod script : getMethods())
    {
      // A new writer is made for each entry; a null result, from a missing signature or a parse
      // error, is still passed on to compile.
      ScriptSignature scriptMethod = compileScript(script,
          ctx,
          settings,
          settings,
          getSignatureFactory(),
          new EvalScriptWriter(getScriptClass()));

      script.getScript().compile(scriptMethod, ctx);
    }
  }

  public static ScriptSignature compileScript(ScriptMethod script,
                                              ClassPathSource classPathSource,
                                              EnumSelector<JdkMode> jdkMode,
                                              SettingsHolder<JdkInfo> srcSettings,
                                              TypeRef factory,
                                              SourceGenerator sourceGen)
  {
    // A missing entry or null signature gives null instead of an exception.
    if (script == null || script.getSignature() == null)
    {
      return null;
    }

    ClassTypeResolver typeSource = new ClassTypeResolver(classPathSource, jdkMode, srcSettings);
    try
    {
      ScriptSignature scriptMethod = typeSource.parseMethod(script.getSignature());
      List<MethodParameter> params = new ArrayList<>();
      // The leading parameters are fixed: expanded script context, class, then the receiver
      // resolved from the entry's class name and renamed to the current-object name, followed by
      // the method's own parameters. EvalScriptWriter relies on this order, reading the receiver
      // at index 2 and user arguments from index 3.
      params.add(MethodParameter.SCRIPT_CONTEXT_PARAM.asExpanded());
      params.add(MethodParameter.CLASS_PARAM);
      MutableMethodParameter instParam = typeSource.resolveClass(script.getClassName());
      instParam.setUniqueName(MethodParameter.CURRENT_OBJECT_PARAM.getName());
      instParam.setExpandedFlag(true);
      params.add(instParam.cloneParam());
      params.addAll(scriptMethod.getMethodParameters());

      return new ScriptSignature(factory, params, classPathSource)
          .setExpansion(sourceGen)
          .uniquifyNames();
    }
    catch (TypeParseException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Returns true as soon as one entry's script is enabled; an empty list gives false.
   */
  public boolean isAnyEnabled()
  {
    for (ScriptMethod scriptMethod : getMethods())
    {
      if (scriptMethod.getScript().isEnabled())
      {
        return true;
      }
    }

    return false;
  }

  public static <T extends ScriptMethod> EnumSet<ChangeKind> compareScriptLists(ChangeKind category, ScriptMethodList<T> l1, ScriptMethodList<T> l2)
  {
    List<? extends ScriptMethod> methods1 = l1.getMethods();
    List<? extends ScriptMethod> methods2 = l2.getMethods();
    if (methods1.size() != methods2.size())
    {
      // different number of script methods - no need to compare further
      return EnumSet.of(category);
    }
    // Collects the change kinds of every index pair; lists with identical entries give an empty
    // set.
    EnumSet<ChangeKind> res = EnumSet.noneOf(ChangeKind.class);
    // Lists are compared by position, so the same entries in a different order count as changed.
    for (int i = 0; i < methods1.size(); i++)
    {
      ScriptMethod m1 = methods1.get(i);
      ScriptMethod m2 = methods2.get(i);
      EnumSet<ChangeKind> aspects = ScriptMethod.collectChangedFlags(category, m1, m2);
      res.addAll(aspects);
    }

    return res;
  }

  public static class EvalScriptWriter implements SourceGenerator
  {
    /**
     * Index of the first user argument in params, after context, class and receiver.
     */
    private final static int FIRST_ARG_INDEX = 3;
    /**
     * The fixed-arity enter has five slots, p0 to p4, so with three leading parameters at most
     * eight params fit; a longer list makes that overload throw.
     */
    private final static int MAX_PARAMS = 8;
    private final Class<?> scriptClass;

    public EvalScriptWriter(Class<?> scriptClass)
    {
      this.scriptClass = scriptClass;
    }

    @Override
    public void appendSource(StringBuilder sb, String methodName, TypeRef retType, List<TypeRef> params)
    {
      sb.append("  public ").append(retType.getSourceName()).append(" enter(ScriptContext scriptContext, Class clazz, Object object, Object[] parameters) throws Exception {\n");
      writeEvalHeader(sb, params);
      // A comma is written only when user arguments follow, so a list of size 3 closes right after
      // the object argument.
      if (params.size() - FIRST_ARG_INDEX > 0)
      {
        sb.append(", ");
      }
      SourceWriter.writeTypes(sb, params.subList(FIRST_ARG_INDEX, params.size()));
      sb.append(");\n");
      sb.append("  }\n");
      sb.append("\n");

      // In this overload, user argument i is passed from slot p(i-3); e.g. params of size 5 use p0
      // and p1 and leave p2 to p4 unused.
      sb.append("  public ").append(retType.getSourceName()).append(" enter(ScriptContext scriptContext, Class clazz, Object object, Object p0, Object p1, Object p2, Object p3, Object p4) throws Exception {\n");
      if (params.size() > MAX_PARAMS)
      {
        sb.append("    throw new UnsupportedOperationException();\n");
      }
      else
      {
        writeEvalHeader(sb, params);
        for (int i = FIRST_ARG_INDEX; i < params.size(); i++)
        {
          sb.append(", ");
          SourceWriter.writeTypedName(sb, params.get(i), "p" + (i - FIRST_ARG_INDEX));
        }
        sb.append(");\n");
      }
      sb.append("  }\n");
    }

    private void writeEvalHeader(StringBuilder sb, List<TypeRef> params)
    {
      sb.append("    return eval(scriptContext, clazz, ");
      // params must hold at least three entries, since index 2 is read for the receiver.
      SourceWriter.writeTypedName(sb, params.get(2), "object");
    }

    @Override
    public Class[] getInterfaces()
    {
      return new Class[]{scriptClass};
    }

    @Override
    public boolean isVarArgs()
    {
      return true;
    }
  }
}
