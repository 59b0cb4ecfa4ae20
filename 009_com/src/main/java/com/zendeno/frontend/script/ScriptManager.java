/*
 * Compiles user script source into a CompiledScript for the frontend and reports compilation
 * failures in the GUI. An instance holds the current method target, the filter settings built from
 * the profile data, and the last compiled script. compileScript picks a compile target and passes
 * the work to runWithProgress, which runs compileToScript as a background task. Generated classes
 * share one temporary cache directory, created on the first compile and deleted by a shutdown
 * hook.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.codeeditor.config.CompileTarget;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.ErrorReporter;
import com.welneria.framework.io.StreamUtil;
import com.zendeno.core.data.script.compiled.CompiledScript;
import com.zendeno.core.data.source.ProfilingRequest;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProfileConnection;
import com.zendeno.model.ProfileData;
import com.zendeno.script.MethodTarget;
import com.zendeno.script.ScriptClassOrigin;
import com.zendeno.script.ScriptCompiler;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

public class ScriptManager
{
  private static File cacheDirectory;

  /**
   * Stays null until the first compileToScript call creates the directory.
   */
  public static File getCacheDirectory()
  {
    return cacheDirectory;
  }

  /**
   * Synchronized so that concurrent first compiles create only one directory and register only one
   * shutdown hook; later calls find the field set and return at once.
   */
  private static synchronized void ensureCacheDirectory() throws IOException
  {
    if (cacheDirectory == null) {
      cacheDirectory = StreamUtil.createTempDirectory("script", ".classes");
      Runtime.getRuntime().addShutdownHook(new Thread() {
        @Override
        public void run()
        {
          StreamUtil.deleteRecursively(cacheDirectory);
        }
      });
    }
  }

  public static final String VIEW_SCRIPT_NAME = "ViewScript";
  public static int compileCounter = 0;

  // compiled scripts by method target and source code
  private static Map<ScriptKey, CompiledScript> compiledScripts = new HashMap<ScriptKey, CompiledScript>();

  /**
   * Null when the object is built through the two-argument constructor; setContext can change it
   * between compilations.
   */
  private MethodTarget context;

  private CompiledScript script;
  private FrontendFrame frontend;
  private FilterDefinition settings;

  public ScriptManager(ProfileData profileData, FrontendFrame frontend)
  {
    this(null, profileData, frontend);
  }

  public ScriptManager(MethodTarget context, ProfileData profileData, FrontendFrame frontend)
  {
    this.context = context;
    this.frontend = frontend;
    this.settings = new FilterDefinition(profileData);
  }

  public void setContext(MethodTarget context)
  {
    this.context = context;
  }

  /**
   * Returns true when a script for this target and source is available. A compile error or any
   * other exception comes back as null from runWithProgress, so the result is false. The script
   * field is then cleared, and getCompiledScript returns null until a later success.
   */
  public boolean compileScript(final String sourceCode, Window owner)
  {
    ScriptKey scriptKey = new ScriptKey(context, sourceCode);
    script = compiledScripts.get(scriptKey);
    if (script != null) {
      return true;
    }

    script = runWithProgress(new Callable<CompiledScript>() {
      @Override
      public CompiledScript call() throws Exception
      {
        ProfilingRequest request = frontend.getSession().getProfilingRequest();
        CompileTarget editorLocation;

        // A session with a profiling request compiles against that request's target version;
        // otherwise the compile target stored in the filter settings is used.
        if (request != null) {
          editorLocation = CompileTarget.from(request.getTargetVersion());
        }
        else {
          editorLocation = settings.getCompileTarget();
        }

        return compileToScript(sourceCode, settings, settings.getIndexFile(), editorLocation, context);
      }
    }, owner);

    return script != null;
  }

  /**
   * Every call bumps compileCounter, so each compilation gets its own class name in the shared
   * cache directory. For example, the third call generates __ZendeNo_ViewScript_3.
   */
  public static CompiledScript compileToScript(String scriptCode, ProfileConnection settings, File fileIndex,
                                               CompileTarget editorLocation, MethodTarget context)
    throws IOException, CompilationException
  {
    ensureCacheDirectory();
    ScriptCompiler compiler = new ScriptCompiler(settings, cacheDirectory);

    // The index file is compiled through the same compiler and output directory before the script
    // itself.
    compiler.compileFile(fileIndex);

    final String className = "__ZendeNo_ViewScript_" + String.valueOf(++compileCounter);
    ScriptClassOrigin classOrigin = new ScriptClassOrigin(className, "dump script");
    compiler.compile(scriptCode, className, context, editorLocation, classOrigin);

    // rewrites compiler messages that refer to the generated class
    Function<String, String> classNameTranslator = new Function<String, String>() {
      @Override
      public String apply(String errorMessages)
      {
        // Only the class name and origin of this one compilation are mapped, so each
        // CompiledScript translates messages about its own generated class.
        return ScriptCompiler.translateClassNames(
          errorMessages, Collections.singletonMap(className, classOrigin), ScriptCompiler.buildLinePattern(className));
      }
    };

    return new CompiledScript(className, classNameTranslator);
  }

  /**
   * Runs the callable through BackgroundTask with a compiling label and returns its value. A
   * CompilationException opens an ErrorReporter with the compiler message as details and disposes
   * it once setVisible returns; any other Throwable goes to the generic reporter. Both paths
   * return null, which callers treat as failure.
   */
  public static <V> V runWithProgress(final Callable<V> callable, Window owner)
  {
    try {
      return BackgroundTask.execute(callable, FrontendMessages.getMessage("compiling.script.label"), owner);
    }
    catch (CompilationException e) {
      ErrorReporter reporter = new ErrorReporter(owner);
      reporter.setMessageLabel(FrontendMessages.getMessage("script.compilation.errors.messages.label"));
      reporter.setTitle(FrontendMessages.getMessage("script.compilation.error.title"));
      reporter.setDetails(e.getMessage());
      reporter.setVisible(true);
      reporter.dispose();
      return null;
    }
    catch (Throwable e) {
      ErrorReporter.report(e);
      return null;
    }
  }

  public CompiledScript getCompiledScript()
  {
    return script;
  }

  public FilterDefinition getSettings()
  {
    return settings;
  }

  /**
   * Cache key that is equal only when both the source text and the method target are equal, so the
   * same code for another target gets its own entry.
   */
  private static class ScriptKey
  {
    private MethodTarget context;
    private String scriptName;

    private ScriptKey(MethodTarget context, String scriptName)
    {
      this.context = context;
      this.scriptName = scriptName;
    }

    @Override
    public boolean equals(Object oo)
    {
      if (this == oo)
        return true;
      if (oo == null || getClass() != oo.getClass())
        return false;

      ScriptKey other = (ScriptKey) oo;
      if (!scriptName.equals(other.scriptName))
        return false;
      if (!context.equals(other.context))
        return false;

      return true;
    }

    @Override
    public int hashCode()
    {
      int result = context.hashCode();
      result = 31 * result + scriptName.hashCode();
      return result;
    }
  }
}
