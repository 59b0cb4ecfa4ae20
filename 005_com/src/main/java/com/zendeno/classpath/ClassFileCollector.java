package com.zendeno.classpath;

import com.app.ide.script.CompileException;
import com.welneria.codeeditor.completion.CompletionCompiler;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.JavaVersion;
import com.welneria.codeeditor.config.JdkMode;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.framework.io.FileUtils;
import com.zendeno.export.JdkInstallation;
import com.zendeno.export.JreList;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.ProfilerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Compiles scripts against the JDK set with setOutputFile and the class path of the provider.
 * With a target directory, the compiled script classes are moved there from the output directory.
 */
public class ClassFileCollector extends CompletionCompiler<Object> {
    /**
     * The source level used when the settings name none: the oldest one the compiler knows.
     */
    public static final JavaVersion DEFAULT_SOURCE_LIST = JavaVersion.JAVA_1_8;

    /**
     * Script classes other than the editor's completion class are generated into this package.
     */
    private static final String AGENT_PACKAGE_PATH = "com.zendeno.agent".replace('.', File.separatorChar);

    private final ClassPathProvider classPathProvider;
    private final File targetDir;
    private File javaHome;
    private JavaVersion sourceVersion;

    public ClassFileCollector(ClassPathProvider classPathProvider, File targetDir) {
        this.classPathProvider = classPathProvider;
        this.targetDir = targetDir;
    }

    /**
     * Sources are only written from now on; compile runs the compiler once for all of them.
     */
    public void prepare() {
        disableCompile();
    }

    /**
     * The source level the scripts are compiled at; null means the level of the JDK.
     */
    public void setSourceVersion(JavaVersion sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    /**
     * Writes the source of every script class, keyed by qualified class name, and compiles them in
     * one run; the classes then move to the target directory.
     */
    public void compile(Map<String, ScriptTemplate> sources, File outputDir, boolean keepTempFile) throws IOException, CompileException {
        disableCompile();
        for (Map.Entry<String, ScriptTemplate> source : sources.entrySet()) {
            compileSource(source.getValue().getSource(), outputDir, source.getValue(), source.getKey(), null, sourceVersion);
        }
        compileAndCollect(sourceVersion, outputDir, keepTempFile);
    }

    /**
     * The JDK a script is compiled against: the session's JDK when the session overrides the
     * default JDK, otherwise the JDK chosen in the code editor settings when their mode is JDK.
     * Null means the JRE the profiler runs on.
     */
    public static JdkInstallation resolveInstallation(ModeHolder<JdkOverrideMode> overrideMode, ConfigStore<JdkInstallation> sessionJdks) {
        if (overrideMode.getMode() == JdkOverrideMode.JDK) {
            JdkInstallation jdk = sessionJdks.getContext().getModel();
            if (jdk != null) {
                return jdk;
            }
        }
        JreList defaults = ProfilerConfig.getInstance().getSettingsStore().getStartupOptions();
        return defaults.getMode() == JdkMode.JDK ? defaults.getModel() : null;
    }

    /**
     * Sets the home of the JDK whose class library the script is compiled against.
     */
    public void setOutputFile(File javaHome) {
        this.javaHome = javaHome;
        configure(javaHome, null);
    }

    /**
     * The version of the configured JDK, read from its release file; the running JVM's home stands
     * in when none is set. Without a readable release file the default source level is used.
     */
    @Override
    protected JavaVersion javaVersion() {
        return fromPath(javaHome != null ? javaHome.getPath() : System.getProperty("java.home"));
    }

    /**
     * The version of the JDK in javaHome, read from its release file; without a readable release
     * file the default source level is used.
     */
    public static JavaVersion fromPath(String javaHome) {
        File home = new File(javaHome);
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "release"))) {
            release.load(in);
        } catch (IOException e) {
            return DEFAULT_SOURCE_LIST;
        }
        String version = release.getProperty("JAVA_VERSION");
        if (version == null) {
            return DEFAULT_SOURCE_LIST;
        }
        return JavaVersion.parse(version.replace("\"", ""));
    }

    @Override
    protected void extendClassPath(StringBuffer sb) {
        super.extendClassPath(sb);
        if (classPathProvider == null) {
            return;
        }
        for (File file : classPathProvider.getResolvedClassPath()) {
            sb.append(File.pathSeparatorChar);
            sb.append(file.getPath());
        }
    }

    @Override
    protected void collectCompletions(File outputDir) throws IOException {
        super.collectCompletions(outputDir);
        if (targetDir != null) {
            moveGeneratedClasses(outputDir);
        }
    }

    private void moveGeneratedClasses(File outputDir) throws IOException {
        File[] generatedClassFiles = new File(outputDir, AGENT_PACKAGE_PATH).listFiles();
        if (generatedClassFiles != null) {
            for (File generatedClassFile : generatedClassFiles) {
                if (generatedClassFile.isFile()) {
                    File targetFile = new File(targetDir, generatedClassFile.getName());
                    targetFile.delete();
                    if (!generatedClassFile.renameTo(targetFile)) {
                        FileUtils.copyFile(generatedClassFile, targetFile);
                    }
                }
            }
        }
    }
}
