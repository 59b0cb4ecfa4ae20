/*
 * Adapts the generic script compiler to this program. It adds the session classpath to the compile
 * classpath, moves compiled script classes from the result directory into a fixed output
 * directory, and puts the origin of each generated class in front of its compiler errors. It also
 * finds the JDK to compile against from the startup settings. compileWithContext and compileSource
 * both build a ScriptSourceGenerator and pass the code to writeAndCompile; only compileWithContext
 * supplies a ScriptClassOrigin and marks its context finished.
 */
package com.zendeno.script;

import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.JreType;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.TextProvider;
import com.welneria.scripting.ScriptException;
import com.welneria.framework.io.FileUtils;
import com.zendeno.session.ClassPathProvider;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.a.option.JdkSource;
import com.zendeno.settings.JavaEditorSettings;
import com.zendeno.settings.JdkConfig;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptCompiler extends com.welneria.scripting.ScriptCompiler {
  public static final String FILE_PREFIX = "__ZendeNo_";
  /**
   * Matches generated source names in compiler output. For example, "__ZendeNo_Filter_3.java"
   * captures "__ZendeNo_Filter_3", the class name built in ScriptConfig.compile.
   */
  private static final Pattern FILE_PATTERN = Pattern.compile("(" + FILE_PREFIX + "\\w+_\\d+)\\.java");
  private static File sharedOutputDir;
  private ClassPathProvider classpathProvider;
  private File outputDir;

  public static void setSharedOutputDir(File outputDir) {
    sharedOutputDir = outputDir;
  }

  public ScriptCompiler(ClassPathProvider classpathProvider, File tempDir) {
    this.classpathProvider = classpathProvider;
    this.outputDir = tempDir;
  }

  public ClassPathProvider getClasspathProvider() {
    return classpathProvider;
  }

  public void copyOutputTo(File dir) {
    configure(dir, sharedOutputDir);
  }

  /**
   * Tries the JDK named by the setting and falls back to the default JDK; it can still return null
   * when neither mode selects a JDK.
   */
  public static JdkConfig resolveClass(EnumSetting setting, SettingsHolder sh) {
    JdkConfig result = findJdkClass(setting, sh);
    if (result != null) return result;
    return findDefaultJdkClass();
  }

  public static JdkConfig findJdkClass(EnumSetting setting, SettingsHolder sh) {
    JavaEditorSettings jes = ConfigStore.getInstance().getOptionsStore().getStartupSettings();
    // A JDK is looked up only for JdkSource.JDK, by the holder's text provider name and title; any
    // other source gives null so that resolveClass falls back.
    if ((JdkSource)setting.getValue() == JdkSource.JDK) {
      TextProvider provider = sh.getTextProvider();
      return jes.findJdk(provider.getName(), provider.getTitle());
    }
    else {
      return null;
    }
  }

  public static JdkConfig findDefaultJdkClass() {
    JavaEditorSettings jes = ConfigStore.getInstance().getOptionsStore().getStartupSettings();
    if (jes.getDefaultJdkMode() == JreType.JDK) {
      return jes.findJdk(jes.getName(), jes.getTitle());
    }
    else {
      return null;
    }
  }

  /**
   * The class name comes from the context, while generalOrigin becomes the ScriptClassOrigin's
   * class name; ScriptConfig.compile passes its compiled class name here. The context is marked
   * finished only if writeAndCompile returns without throwing.
   */
  public void compileWithContext(String code, String generalOrigin, ScriptMethod method, CompileContext compileContext) throws IOException, ScriptException {
    ScriptSourceGenerator gen = new ScriptSourceGenerator(generalOrigin, method);
    writeAndCompile(code, null, gen, generalOrigin, new ScriptClassOrigin(generalOrigin, compileContext.describeOrigins()), compileContext.getClassName());
    compileContext.markFinished();
  }

  public void compileSource(String code, String generalOrigin, ScriptMethod method, String className) throws IOException, ScriptException {
    ScriptSourceGenerator gen = new ScriptSourceGenerator(generalOrigin, method);
    writeAndCompile(code, null, gen, generalOrigin, null, className);
  }

  @Override
  protected void extendClasspath(StringBuffer buf) {
    super.extendClasspath(buf);
    for (Iterator iterator = classpathProvider.getClassPath().iterator(); iterator.hasNext();) {
      String path = (String)iterator.next();
      buf.append(File.pathSeparatorChar);
      buf.append(SessionConfigBase.resolveFile(path).getPath());
    }
  }

  @Override
  protected void collectResults(File resultDir) throws IOException {
    super.collectResults(resultDir);
    if (outputDir != null) {
      cleanStaleFiles();
      moveGeneratedClasses(resultDir);
    }
  }

  // removes previously compiled class files of the classes that were just compiled
  private void cleanStaleFiles() {
    // Files whose base name is one of the getCompiledClasses keys are deleted, inner-class files
    // included.
    Set staleFiles = getCompiledClasses().keySet();
    File[] existingFiles = outputDir.listFiles();
    if (existingFiles != null) {
      for (int i = 0; i < existingFiles.length; i++) {
        File existingFile = existingFiles[i];
        if (existingFile.isFile()) {
          String baseName = baseName(existingFile);
          if (staleFiles.contains(baseName)) {
            existingFile.delete();
          }
        }
      }
    }
  }

  /**
   * Strips the inner-class suffix and the extension. For example, "__ZendeNo_X_1$1.class"
   * becomes "__ZendeNo_X_1".
   */
  private String baseName(File existingFile) {
    String name = existingFile.getName();
    int index = name.indexOf('$');
    if (index > -1) {
      return name.substring(0, index);
    }
    index = name.indexOf('.');
    if (index > -1) {
      return name.substring(0, index);
    }
    else {
      return name;
    }
  }

  /**
   * Moves each plain file from resultDir's package directory into outputDir, replacing a file of
   * the same name; when the rename fails, for example across file systems, it copies the file and
   * leaves the source in place.
   */
  private void moveGeneratedClasses(File resultDir) throws IOException {
    File src = new File(resultDir, ScriptSourceGenerator.PACKAGE_PATH);
    File[] files = src.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isFile()) {
          File target = new File(outputDir, file.getName());
          target.delete();
          if (!file.renameTo(target)) FileUtils.copyFile(file, target);
        }
      }
    }
  }

  // prefixes error lines that refer to a generated script class with the origin of that script
  @Override
  protected String processErrors(String errors, LinkedHashMap fileMap) {
    // Reads line by line and writes each line back with "\n". Example: an error line naming
    // __ZendeNo_Filter_3.java gets that class's origin description and a colon line in front of
    // it, if fileMap has an entry for the class; otherwise the line is copied unchanged.
    Scanner sc = new Scanner(errors);
    sc.useDelimiter("\n");
    StringBuilder buf = new StringBuilder();
    Matcher m = FILE_PATTERN.matcher("");
    while (sc.hasNextLine()) {
      String line = sc.nextLine();
      m.reset(line);
      if (m.find()) {
        String className = m.group(1);
        ScriptClassOrigin result = (ScriptClassOrigin)fileMap.get(className);
        if (result != null) {
          buf.append(result.getOriginDescription());
          buf.append(":\n");
        }
      }
      buf.append(line);
      buf.append('\n');
    }
    return buf.toString();
  }
}
