/*
 * Finds the Java source file for a class among a list of roots, each of which may be a directory,
 * a zip or jar archive, or a directory inside an archive written as "lib.jar!dir". It also loads
 * class files from a classpath or, failing that, from a JDK runtime image. findSourceFile first
 * tries the exact package path, then the file name recorded in the class file's SourceFile
 * attribute, then a search that trims leading package directories. Each result is a ClassLocator
 * holding the matching root and its archive entry prefix. Its File is set only when the match was
 * in a directory.
 */
package com.zendeno.frontend.classbrowser;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.welneria.framework.listener.ClassFinder;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.io.JimageKt;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.SourceFileAttribute;

public class ClassLocator
{
    /**
     * Prefix of runtime-image paths, removed so that only the module name and package directories
     * remain.
     */
    private static final String MODULES_PREFIX = "/modules/";

    private String classPath;
    private String entryPrefix;
    private boolean archive;
    private String packageName;
    private String className;
    /**
     * Set by searchRoots only for a directory hit; it stays null when the source was found inside
     * an archive.
     */
    private File file;
    private List<String> sourceRoots;

    /**
     * The order matters. The exact path is tried across all roots first, so a match in any root
     * wins over the SourceFile fallback. The recursive search, which can match a same-named file
     * in another package, runs last. mavenParentPath is passed to searchRoots as the archive entry
     * override, not as a JDK home.
     */
    public static ClassLocator findSourceFile(String packageName, String className,
                                              List<String> classPath, List<String> sourceRoots,
                                              String sourcePath, ClassFile classFile,
                                              String mavenParentPath) {

        ClassLocator location = searchRoots(packageName, className, classPath, sourceRoots, false, mavenParentPath);

        if (location == null) {
            location = findByFileAttribute(packageName, className, classPath, sourceRoots, sourcePath, classFile, mavenParentPath);
        }
        if (location == null) {
            location = searchRoots(packageName, className, classPath, sourceRoots, true, mavenParentPath);
        }

        return location;
    }

    /**
     * Handles classes whose source file has another name, such as a top-level class declared in a
     * different class's file. When the recorded name equals className, it returns null without
     * searching.
     */
    public static ClassLocator findByFileAttribute(String packageName, String className,
                                                   List<String> classPath, List<String> sourceRoots,
                                                   String sourcePath, ClassFile classFile, String entryOverride) {
        if (classFile == null) {
            // With no class file given, sourceRoots and sourcePath are passed on as the classpath
            // and the JDK home for loading.
            classFile = loadClassFile(packageName, className, sourceRoots, sourcePath, null);
        }
        if (classFile == null) return null;

        SourceFileAttribute sourceFileAttribute = (SourceFileAttribute)classFile.findAttribute(SourceFileAttribute.class);
        if (sourceFileAttribute == null) return null;

        try {
            String sourceFileName = classFile.getConstantPoolEntryName(sourceFileAttribute.getSourceFileIndex());
            // Example: "Foo.java" gives "Foo"; a recorded name without ".java" makes the method
            // return null.
            int index = sourceFileName.lastIndexOf(".java");
            if (index < 0) return null;

            sourceFileName = sourceFileName.substring(0, index);

            if (!sourceFileName.equals(className)) {
                ClassLocator location = searchRoots(packageName, sourceFileName, classPath, sourceRoots, false, entryOverride);
                if (location == null) {
                    location = searchRoots(packageName, sourceFileName, classPath, sourceRoots, true, entryOverride);
                }
                return location;
            }
        } catch (InvalidByteCodeException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static ClassLocator searchRoots(String packageName, String className,
                                           List<String> classPath, List<String> sourceRoots,
                                           boolean recursive, String mavenSourcePath) {

        // Uses the platform separator because this path is resolved against directories; archives
        // go through findEntry instead. Example: package "com.x" and class "Y" give "com/x/Y.java"
        // on Unix.
        String path = packageName.replace('.', File.separatorChar) + File.separator + className + ".java";

        for (String classPathEntry : classPath) {

            ClassLocator location = forLocation(classPathEntry, packageName, className, sourceRoots);
            File file = new File(location.getClassPath());

            if (file.isDirectory()) {

                String currentPath = path;
                while (currentPath != null) {
                    File f = new File(file, currentPath);
                    if (f.exists()) {
                        location.setFile(f);
                        return location;
                    }
                    // In recursive mode "com/x/Y.java" is tried, then "x/Y.java", then "Y.java".
                    // The loop ends once no separator remains past index 0. Non-recursive mode
                    // stops after one try.
                    if (recursive) {
                        // drop the leading directory and try again
                        int index = currentPath.indexOf(File.separatorChar);
                        if (index > 0) {
                            currentPath = currentPath.substring(index + 1);
                        } else {
                            currentPath = null;
                        }
                    } else {
                        break;
                    }
                }
            } else if (location.isArchive()) {
                // Archives are checked only for the exact entry; the recursive flag has no effect
                // here. An IOException is printed and the next root is tried.
                try {
                    ZipFile zipFile = new ZipFile(file);
                    ZipEntry entry = findEntry(zipFile, location, packageName, className, mavenSourcePath);
                    // Only the entry's existence matters, so the archive is closed at once and the
                    // returned location carries no File.
                    zipFile.close();
                    if (entry != null) {
                        return location;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static ZipEntry findEntry(ZipFile zipFile, ClassLocator location, String packageName, String className, String mavenSourcePath) {
        // An override replaces both the prefix and the package path and is joined directly to
        // className + ".java". Without one, prefix "src/", package "com.x" and class "Y" give
        // "src/com/x/Y.java", and an empty package gives "src/Y.java". Zip entry names always use
        // "/".
        String path = Objects.requireNonNullElseGet(mavenSourcePath, () -> location.getEntryPrefix() + packageName.replace('.', '/') + (packageName.length() == 0 ? "" : "/")) + className + ".java";
        return zipFile.getEntry(path);
    }

    public static ClassLocator forLocation(String location, String packageName, String className, List<String> sourceRoots) {
        String entryPrefix;
        // Matching on the lowercase copy lets ".JAR!" split too; ".zip!" is checked before
        // ".jar!".
        String lower = location.toLowerCase();
        // an entry like "lib.jar!dir" names a directory inside the archive
        int i = lower.indexOf(".zip!");
        if (i < 0) {
            i = lower.indexOf(".jar!");
        }
        // Example: "lib.jar!src" gives i = 3, entry prefix "src/" and location "lib.jar". Because
        // the test is i > 0, a root that starts with ".jar!" is left unsplit.
        if (i > 0) {
            entryPrefix = location.substring(i + 5) + "/";
            location = location.substring(0, i + 4);
            lower = location.toLowerCase();
        } else {
            entryPrefix = "";
        }

        // Decided after the suffix is stripped, so "lib.jar!src" counts as an archive.
        boolean archive = lower.endsWith(".zip") || lower.endsWith(".jar");

        return new ClassLocator(location, entryPrefix, archive, packageName, className, sourceRoots);
    }

    public static ClassFile loadClassFile(String packageName, String className, List<String> jimagePaths,
                                          String mavenParentPath,
                                          Window window) {

        // Returns null both on a read error and when the class was not found anywhere.
        LoadedClass loadedClass = loadClassResult(packageName, className, jimagePaths, mavenParentPath, window);
        return loadedClass == null ? null : loadedClass.getClassFile();
    }

    public static LoadedClass loadClassResult(String packageName, String className,
                                              List<String> jimagePaths, String mavenParentPath,
                                              Window window) {

        String fullClassName = ClassFinder.joinName(packageName, className);

        try {

            String sourceSubPath = null;
            ClassFile classFile = ClassFileReader.readFromClassPath(jimagePaths.toArray(new String[0]), packageName, className);
            // The runtime image is searched only when the classpath gave nothing and
            // mavenParentPath is a directory containing lib/jrt-fs.jar.
            if (classFile == null && mavenParentPath != null && new File(mavenParentPath, "lib" + File.separator + "jrt-fs.jar").exists()) {
                File jreToolsFile = new File(mavenParentPath);
                Path path = JimageKt.findClassInJrt(fullClassName, jreToolsFile);
                if (path != null) {
                    String pathString = path.toString();
                    // Keeps the class's directory within its module, as produced by
                    // stripModulePrefix.
                    sourceSubPath = stripModulePrefix(pathString);
                    classFile = ClassFileReader.readFromInputStream(JimageKt.getJrtInputStream(pathString, jreToolsFile));
                }
            }

            // Returned even when classFile is still null, so callers must check getClassFile.
            return new LoadedClass(classFile, sourceSubPath);

        } catch (InvalidByteCodeException e) {
            // A dialog is shown only when a window is given; with null, the failure just returns
            // null.
            if (window != null) {
                DialogUtil.showMessage(window, FrontendMessages.getMessage("invalid.class.file.alert"),
                          FrontendMessages.getMessage("invalid.class.file.message", new Object[]{fullClassName}) + '\n' + e.getMessage(),
                          JOptionPane.ERROR_MESSAGE);
            }
            return null;

        } catch (IOException e) {
            if (window != null) {
                DialogUtil.showMessage(window, FrontendMessages.getMessage("error.reading.class.file.alert"),
                          FrontendMessages.getMessage("error.reading.class.file.message", new Object[]{fullClassName}) + '\n' + e.getMessage(),
                          JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
    }

    /**
     * Example: "/modules/java.base/java/lang/String.class" becomes "java.base/java/lang/", keeping
     * the trailing slash. A path without "/" loses only the prefix.
     */
    private static String stripModulePrefix(String path) {
        String modFilePath = path;
        if (modFilePath.startsWith(MODULES_PREFIX)) {
            modFilePath = modFilePath.substring(MODULES_PREFIX.length());
        }
        int idx = modFilePath.lastIndexOf('/');
        if (idx > -1) {
            modFilePath = modFilePath.substring(0, idx + 1);
        }
        return modFilePath;
    }

    public ClassLocator(String classPath, String entryPrefix, boolean archive, String packageName, String className, List<String> sourceRoots) {
        this.sourceRoots = sourceRoots;
        this.classPath = classPath;
        this.entryPrefix = entryPrefix;
        this.archive = archive;
        this.packageName = packageName;
        this.className = className;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getClassPath() {
        return classPath;
    }

    public String getEntryPrefix() {
        return entryPrefix;
    }

    public boolean isArchive() {
        return archive;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public List<String> getSourceRoots() {
        return sourceRoots;
    }

    @Override
    public String toString() {
        return classPath;
    }

    /**
     * Pairs a read class file with the module-relative directory it came from; sourcePath stays
     * null for classes read from the classpath.
     */
    public static class LoadedClass
    {
        private ClassFile classFile;
        private String sourcePath;

        public LoadedClass(ClassFile classFile, String sourcePath) {
            this.classFile = classFile;
            this.sourcePath = sourcePath;
        }

        public ClassFile getClassFile() {
            return classFile;
        }

        public String getSourcePath() {
            return sourcePath;
        }
    }
}
