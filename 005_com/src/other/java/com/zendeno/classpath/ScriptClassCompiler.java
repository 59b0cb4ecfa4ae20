/*
 * Compiles script code into classes by wrapping each snippet in a ScriptClassGenerator and handing
 * it to JavaSourceCompiler, with the provider's resolved class path appended to the base class
 * path. After output is processed, and only if a target directory was given, older class files for
 * the classes just compiled are deleted there and the new files are moved in. Compiler error text
 * is annotated with the description of the script that each failing generated source belongs to.
 * Static helpers pick the JDK to target from settings and fall back to the global JDK registry.
 */
package com.zendeno.classpath;

import com.welneria.codegen.CodegenException;
import com.welneria.common.codegen.JavaSourceCompiler;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaVersion;
import com.welneria.b.b.settings.JavadocSettings;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.io.FileUtils;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings.jdk.JdkRegistry;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptClassCompiler extends JavaSourceCompiler<ScriptClassDescriptor> {
    /**
     * Every generated script class name starts with this, since ScriptConfig.compile builds names
     * from it plus a prefix and an id.
     */
    public static final String CLASS_PREFIX = "__ZendeNo_";
    /**
     * Matches generated source names such as "__ZendeNo_" + prefix + "_" + id + ".java" in the
     * compiler output, capturing the name without the extension.
     */
    private static final Pattern CLASS_FILE_PATTERN = Pattern.compile("(" + CLASS_PREFIX + "\\w+_\\d+)" + "\\.java");
    public static final JavaVersion DEFAULT_SOURCE_VERSION = JavaVersion.JAVA_1_5;

    /**
     * Shared by all instances and used only by compileFile; setOutputDirectory must run first, or
     * compileFile passes null.
     */
    private static File outputDirectory;

    private ClassPathSource classPathProvider;
    /**
     * May be null, in which case processOutput leaves the compiled classes where the base compiler
     * put them.
     */
    private File targetDir;

    public static void setOutputDirectory(File outputDirectory) {
        ScriptClassCompiler.outputDirectory = outputDirectory;
    }

    public ScriptClassCompiler(ClassPathSource classPathProvider, File byteCodeTargetDir) {
        this.classPathProvider = classPathProvider;
        this.targetDir = byteCodeTargetDir;
    }

    public ClassPathSource getClassPathProvider() {
        return classPathProvider;
    }

    public void compileFile(File clsFile) {
        compileFiles(clsFile, outputDirectory);
    }

    public static JdkInfo resolveTarget(EnumSelector<com.zendeno.settings.options.JdkMode> jdkMode, SettingsHolder<JdkInfo> settingsHolder) {
        // A match from the per-settings JDK mode wins; when that is null the global default is
        // used, and the default can itself be null.
        JdkInfo jdkInfo = resolveJdkTarget(jdkMode, settingsHolder);
        if (jdkInfo != null) {
            return jdkInfo;
        } else {
            return defaultTarget();
        }
    }

    public static JdkInfo resolveJdkTarget(EnumSelector<com.zendeno.settings.options.JdkMode> jdkMode, SettingsHolder<JdkInfo> settingsHolder) {
        JdkRegistry jdkList = ConfigManager.getInstance().getGlobalSettings().getJdkRegistry();
        // Only the JDK mode triggers a lookup, using the javadoc directory and URL of the given
        // settings; any other mode returns null.
        if (jdkMode.getSelected() == com.zendeno.settings.options.JdkMode.JDK) {
            JavadocSettings javadocSettings = settingsHolder.getJavadocSettings();
            return jdkList.findJdk(javadocSettings.getDirectory(), javadocSettings.getUrl());
        } else {
            return null;
        }
    }

    public static JdkInfo defaultTarget() {
        JdkRegistry jdkList = ConfigManager.getInstance().getGlobalSettings().getJdkRegistry();
        // Applies the same rule to the global registry's own mode, directory and URL.
        if (jdkList.getMode() == com.welneria.common.config.settings.JdkMode.JDK) {
            return jdkList.findJdk(jdkList.getDirectory(), jdkList.getUrl());
        } else {
            return null;
        }
    }

    public void compileScript(String code, String className, ScriptMethod scriptMethod, CompileContext compileContext) throws IOException, CodegenException {
        // The descriptor ties the class name to the current name path so that formatErrors can
        // label errors; markFinished runs only if compileSource returns without throwing.
        compileSource(code, null,
                new ScriptClassGenerator(className, scriptMethod, true),
                className, new ScriptClassDescriptor(className, compileContext.getNamePath()),
                compileContext.getSourceVersion());
        compileContext.markFinished();
    }

    public void compileScriptWithVersion(String code, String className, ScriptMethod scriptMethod, JavaVersion sourceVersion) throws IOException, CodegenException {
        // Unlike compileScript, this passes no descriptor, so errors from this class get no label,
        // and no context is marked finished.
        compileSource(code, null,
                new ScriptClassGenerator(className, scriptMethod, true),
                className, null, sourceVersion);
    }

    @Override
    protected void appendClassPath(StringBuffer sourcePath) {
        super.appendClassPath(sourcePath);
        // Each resolved entry is added after the base class path, separated by the platform path
        // separator, for example ':' on Unix.
        for (File file : classPathProvider.getResolvedClassPath()) {
            sourcePath.append(File.pathSeparatorChar);
            sourcePath.append(file.getPath());
        }
    }

    @Override
    protected JavaVersion getDefaultSourceVersion() {
        return DEFAULT_SOURCE_VERSION;
    }

    @Override
    protected void processOutput(File outputDirectory) throws IOException {
        super.processOutput(outputDirectory);
        // Deleting first also removes inner-class files that the new build no longer produces,
        // such as an old "__ZendeNo_x_3$1.class".
        if (targetDir != null) {
            deleteStaleClasses();
            moveGeneratedClasses(outputDirectory);
        }
    }

    private void deleteStaleClasses() {
        Set<String> classNames = getClassDescriptors().keySet();
        File[] children = targetDir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A file is removed when its base name is one of the classes compiled now, so
                // compiling "__ZendeNo_x_3" removes both "__ZendeNo_x_3.class" and
                // "__ZendeNo_x_3$1.class".
                if (child.isFile() && classNames.contains(baseClassName(child))) {
                    child.delete();
                }
            }
        }
    }

    private String baseClassName(File clsFile) {
        String filename = clsFile.getName();
        String baseClassName;
        // Takes the text before the first '$', or else before the first '.', so "A$1.class" and
        // "A.class" both give "A"; a name with neither is returned whole.
        int i = filename.indexOf('$');
        if (i > -1) {
            // anonymous or inner class
            baseClassName = filename.substring(0, i);
        } else {
            int j = filename.indexOf('.');
            if (j > -1) {
                baseClassName = filename.substring(0, j);
            } else {
                baseClassName = filename;
            }
        }
        return baseClassName;
    }

    private void moveGeneratedClasses(File outputDirectory) throws IOException {
        // Generated classes are declared in com.zendeno.agent, so they land in that package
        // subdirectory.
        final File generatedClassesDir = new File(outputDirectory, ScriptClassGenerator.AGENT_PACKAGE_PATH);
        File[] generatedClassFiles = generatedClassesDir.listFiles();
        if (generatedClassFiles != null) {
            for (File generatedClassFile : generatedClassFiles) {
                if (generatedClassFile.isFile()) {
                    final File targetFile = new File(targetDir, generatedClassFile.getName());
                    // The existing target is deleted first because renameTo can fail when the
                    // destination exists; copying covers other failed renames, such as moves
                    // across file systems.
                    targetFile.delete();
                    if (!generatedClassFile.renameTo(targetFile)) {
                        // fall back to copying when the file cannot be renamed
                        FileUtils.copyFile(generatedClassFile, targetFile);
                    }
                }
            }
        }
    }

    @Override
    protected String formatErrors(String errorString, LinkedHashMap<String, ScriptClassDescriptor> errorToClassMap) {
        Scanner scanner = new Scanner(errorString);
        scanner.useDelimiter("\n");
        StringBuilder buf = new StringBuilder();
        Matcher fileMatcher = CLASS_FILE_PATTERN.matcher("");
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Each line is searched for a generated source name such as "__ZendeNo_x_3.java". When
            // the captured name maps to a descriptor, its description and a colon are inserted as
            // a line before the original line, which is always kept; lines without a match are
            // copied unchanged.
            fileMatcher.reset(line);
            if (fileMatcher.find()) {
                String fileName = fileMatcher.group(1);
                ScriptClassDescriptor classDescriptor = errorToClassMap.get(fileName);
                if (classDescriptor != null) {
                    buf.append(classDescriptor.getDescription());
                    buf.append(":\n");
                }
            }
            buf.append(line);
            buf.append('\n');
        }
        return buf.toString();
    }
}
