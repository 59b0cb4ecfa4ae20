/*
 * Compiles script method bodies into Java classes on top of the base source compiler. Each script
 * is wrapped as a ScriptSource and compiled; when an output directory is set, class files left
 * from earlier origins are deleted there, and the new class files are moved out of the package
 * subdirectory of the compile output. When a source is added, its line layout is recorded on its
 * ScriptClassOrigin, so that compiler messages can be rewritten to script lines and headed by the
 * script's origin description. Static helpers pick the JDK configuration for compiling.
 */
package com.zendeno.script;

import com.welneria.codeeditor.compiler.CompilationException;
import com.welneria.codeeditor.compiler.SourceCompiler;
import com.welneria.codeeditor.compiler.SourceUnit;
import com.welneria.codeeditor.config.JdkSelection;
import com.welneria.codeeditor.config.JdkSpec;
import com.welneria.codeeditor.config.JdkType;
import com.welneria.codeeditor.config.LanguageLevel;
import com.welneria.codeeditor.config.OptionValue;
import com.welneria.framework.io.StreamUtil;
import com.welneria.framework.util.StringUtils;
import com.zendeno.model.ClassPathProvider;
import com.zendeno.model.Configuration;
import com.zendeno.model.jdk.JdkConfiguration;
import com.zendeno.model.jdk.JdkSettings;
import com.zendeno.profiling.options.SessionJdkMode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptCompiler extends SourceCompiler<ScriptClassOrigin> {
    public static final LanguageLevel JAVA_LEVEL = LanguageLevel.JAVA_1_8;

    /**
     * Group 1 is the class name; the line number sits in group 2 for the file:line form, or in
     * group 3 for the "(at line N)" form, which rewriteLine tells apart.
     */
    private static final Pattern ERROR_LINE_PATTERN = Pattern.compile("(__ZendeNo_\\w+_\\d+|Completion)\\.java(?::(\\d+)|\\s+\\(at line (\\d+)\\))");

    public static final String CLASS_PREFIX = "__ZendeNo_";

    private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("(__JProfiler_\\w+_\\d+)\\.java");
    /**
     * Static and shared by all instances; compileFile passes whatever value was set last, or null
     * if it was never set.
     */
    private static File tempDirectory;

    public static void setTempDirectory(File tempDirectory) {
        ScriptCompiler.tempDirectory = tempDirectory;
    }

    /**
     * The name is inserted unquoted, so dots match any character; group 1 is the class and group 2
     * the line, so for Foo the pattern matches "Foo.java:12)".
     */
    public static Pattern buildLinePattern(String className) {
        return Pattern.compile("(" + className + ")\\.java:(\\d+)\\)");
    }

    private ClassPathProvider classPathProvider;

    /**
     * Final destination for class files; when it is null, processOutput leaves them where the base
     * compiler wrote them.
     */
    private File outputDirectory;

    public ScriptCompiler(ClassPathProvider classPathProvider, File outputDirectory) {
        this.classPathProvider = classPathProvider;
        this.outputDirectory = outputDirectory;
    }

    public ClassPathProvider getClassPathProvider() {
        return classPathProvider;
    }

    public void compileFile(File outputDirectory) {
        compileAll(outputDirectory, tempDirectory);
    }

    public static JdkConfiguration resolveSource(OptionValue<SessionJdkMode> jdk,
                                           JdkSelection<JdkConfiguration> jdkChecker) {
        // The session's JDK choice wins; otherwise the general settings decide, and the result is
        // null when neither names a JDK.
        JdkConfiguration jdkSource = ScriptCompiler.resolveJdkSource(jdk, jdkChecker);
        if (jdkSource != null) {
            return jdkSource;
        } else {
            return defaultSource();
        }
    }

    public static JdkConfiguration resolveJdkSource(OptionValue<SessionJdkMode> jdk,
                                              JdkSelection<JdkConfiguration> jdkChecker) {
        JdkSettings provider =
            Configuration.getInstance().getGeneralSettings().getJdkSettings();
        if (jdk.getValue() == SessionJdkMode.JDK) {
            JdkSpec result = jdkChecker.getSelection();
            return provider.findJdk(result.getJdkName(), result.getJdkVersion());
        } else {
            return null;
        }
    }

    public static JdkConfiguration defaultSource() {
        JdkSettings provider =
            Configuration.getInstance().getGeneralSettings().getJdkSettings();
        if (provider.getJdkType() == JdkType.JDK) {
            return provider.findJdk(provider.getJdkName(), provider.getJdkVersion());
        } else {
            return null;
        }
    }

    @Override
    public void compileForCompletion(String code, SourceUnit completionContext,
                                       LanguageLevel languageLevel)
        throws IOException, CompilationException {
        // Completions compile under the fixed name code.Completion, which findOrigin also reaches
        // from the bare name Completion.
        compileSource(code, null, completionContext, "code.Completion",
          new ScriptClassOrigin("Completion", "script"), languageLevel);
    }

    public void compileScript(String sourcePath, String packageName,
                              ScriptSettings classSettings, ScriptCompileContext context)
        throws IOException, CompilationException {
        // The context's name path becomes the origin description shown above translated errors,
        // and the context is marked finished only when compileSource returns without throwing.
        compileSource(sourcePath, null,
          new ScriptSource(packageName, classSettings,
                           true), packageName,
          new ScriptClassOrigin(packageName, context.getNamePath()), context.getLanguageLevel());
        context.markFinished();
    }

    public void compileScript(String sourcePath, String packageName,
                              ScriptSettings classSettings, LanguageLevel languageLevel, ScriptClassOrigin classOrigin)
        throws IOException, CompilationException {
        compileSource(sourcePath, null,
          new ScriptSource(packageName, classSettings,
                           true), packageName,
          classOrigin, languageLevel);
    }

    @Override
    protected void sourceAdded(ScriptClassOrigin classOrigin, SourceUnit info) {
        super.sourceAdded(classOrigin, info);
        if (classOrigin != null) {
            String script = info.getCode();
            // The line count is the number of newlines plus one, so the script "a\nb" records 2.
            classOrigin.setLineInfo(info.getPrefixLines(), info.getHeaderLines(), StringUtils.countOccurrences('\n', script) + 1);
        }
    }

    @Override
    protected void appendClassPath(StringBuffer cpBuf) {
        super.appendClassPath(cpBuf);
        for (File cpEntry : classPathProvider.getResolvedClassPath()) {
            // Each resolved entry follows a path separator, such as ':' on Unix, after whatever
            // the base class wrote.
            cpBuf.append(File.pathSeparatorChar);
            cpBuf.append(cpEntry.getPath());
        }
    }

    @Override
    protected LanguageLevel getDefaultLanguageLevel() {
        return JAVA_LEVEL;
    }

    @Override
    protected void processOutput(File outputDirectory) throws IOException {
        super.processOutput(outputDirectory);
        if (this.outputDirectory != null) {
            // Deletion runs before the move, so classes that are no longer generated, such as old
            // inner classes with the same base name, are not left behind.
            deleteStaleClasses();
            moveGeneratedClasses(outputDirectory);
        }
    }

    private void deleteStaleClasses() {
        // A file is removed when its base name equals a key of getOrigins, so both Foo.class and
        // Foo$1.class go when Foo is a key.
        Set previousClasses = getOrigins().keySet();
        File[] files = this.outputDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String baseName = baseClassName(file);
                    if (previousClasses.contains(baseName)) {
                        file.delete();
                    }
                }
            }
        }
    }

    private String baseClassName(File file) {
        String name = file.getName();
        // A '$' takes precedence over a '.', so Foo$Bar.class gives Foo and Foo.class gives Foo; a
        // name with neither is returned whole.
        int dollarIndex = name.indexOf('$');
        if (dollarIndex > -1) {
            return name.substring(0, dollarIndex);
        }
        int dotIndex = name.indexOf('.');
        if (dotIndex > -1) {
            return name.substring(0, dotIndex);
        }
        return name;
    }

    private void moveGeneratedClasses(File outputDirectory) throws IOException {
        // The target is deleted first because renameTo can fail when it exists; if renaming still
        // fails, the file is copied and the source is left in place.
        File[] files = new File(outputDirectory, ScriptSource.PACKAGE_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    File targetFile = new File(this.outputDirectory, file.getName());
                    targetFile.delete();
                    if (!file.renameTo(targetFile)) {
                        StreamUtil.copyFile(file, targetFile);
                    }
                }
            }
        }
    }

    @Override
    protected String translateMessage(String message, LinkedHashMap<String, ScriptClassOrigin> fileToClassMapping) {
        // Works line by line: when a line names a generated class with a known origin, the origin
        // description and a colon line are inserted before it. Every line then passes through
        // rewriteLine and ends in '\n', the last one included.
        Scanner scanner = new Scanner(message);
        scanner.useDelimiter("\n");
        StringBuilder result = new StringBuilder();
        Matcher matcher = CLASS_NAME_PATTERN.matcher("");
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            matcher.reset(line);
            if (matcher.find()) {
                ScriptClassOrigin origin = findOrigin(matcher.group(1), fileToClassMapping);
                if (origin != null) {
                    result.append(origin.getOriginDescription());
                    result.append(":\n");
                }
            }
            result.append(rewriteLine(line, fileToClassMapping, ERROR_LINE_PATTERN));
            result.append('\n');
        }
        return result.toString();
    }

    private static ScriptClassOrigin findOrigin(String className, Map<String, ScriptClassOrigin> fileToClassMapping) {
        String canonicalName;
        // Qualified names are looked up as given, Completion as code.Completion, and other bare
        // names under the agent package; if that key is missing, the bare name itself is tried.
        if (className.contains(".")) {
            canonicalName = className;
        } else if (className.equals("Completion")) {
            canonicalName = "code." + className;
        } else {
            canonicalName = "com.zendeno.agent." + className;
        }
        ScriptClassOrigin origin = fileToClassMapping.get(canonicalName);
        if (origin == null) {
            origin = fileToClassMapping.get(className);
        }
        return origin;
    }

    // Maps a line number in a generated class back to the script line; lines outside the script get a '*' prefix
    public static String rewriteLine(String line, Map<String, ScriptClassOrigin> fileToClassMapping, Pattern linePattern) {
        Matcher matcher = linePattern.matcher(line);
        if (matcher.find()) {
            ScriptClassOrigin origin = findOrigin(matcher.group(1), fileToClassMapping);
            // The file:line form fills group 2, otherwise group 3 is used; patterns from
            // buildLinePattern always fill group 2.
            int lineNumberGroupIndex = matcher.group(2) != null ? 2 : 3;
            int lineNumber = Integer.parseInt(matcher.group(lineNumberGroupIndex));
            // A line whose class has no known origin is returned unchanged.
            if (origin != null) {
                int packageDepth = origin.getPackageDepth();
                int headerLines = origin.getHeaderLines();
                int trailerLines = origin.getTrailerLines();
                int offset = packageDepth + headerLines + trailerLines;
                if (lineNumber >= offset && lineNumber <= offset + origin.getLineOffset()) {
                    lineNumber -= trailerLines;
                    line = replaceGroup(line, matcher, lineNumberGroupIndex, lineNumber, "");
                } else if (lineNumber > origin.getPackageDepth() && lineNumber <= origin.getPackageDepth() + origin.getHeaderLines()) {
                    lineNumber -= origin.getPackageDepth();
                    line = replaceGroup(line, matcher, lineNumberGroupIndex, lineNumber, "");
                } else {
                    line = replaceGroup(line, matcher, lineNumberGroupIndex, lineNumber, "*");
                }
            }
        }
        return line;
    }

    private static String replaceGroup(String line, Matcher matcher, int groupIndex, int replacementValue, String prefix) {
        // Only the matched group's digits are replaced, and the text around them is kept; an empty
        // prefix leaves the number bare.
        return line.substring(0, matcher.start(groupIndex)) + prefix + replacementValue + line.substring(matcher.end(groupIndex));
    }
}
