/*
 * Locates the source of a class, either as a file under a directory or as an entry in a zip or jar
 * archive, and reads class files with jclasslib. findSource tries three searches in order: the
 * exact package path under each class path root, then the file name from the class's SourceFile
 * attribute, then a looser search that drops leading package directories. A root such as
 * "name.jar!prefix" points inside an archive, and createLocation splits it into the archive path
 * and an entry prefix. A directory hit records the File it found; an archive hit records only the
 * root and prefix, so readers rebuild the entry name.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.util.ClassNameUtil;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.attributes.SourceFileAttribute;

public class SourceLocation {

    /**
     * A directory path or an archive path, without any "!prefix" part.
     */
    private String root;
    /**
     * Either "" or a path inside the archive ending in "/", placed before the package path when
     * entry names are built.
     */
    private String entryPrefix;
    private boolean archive;
    private String packageName;
    private String className;
    private File file;
    private List classPath;
    private List sourcePath;

    public static SourceLocation findSource(String packageName, String className,
                                            List classPath, List sourcePath,
                                            ClassFile classFile) {

        SourceLocation result = findInClassPath(packageName, className, classPath, sourcePath, false);
        if (result == null) {
            result = findBySourceFileAttribute(packageName, className, classPath, sourcePath, classFile);
        }
        if (result == null) {
            result = findInClassPath(packageName, className, classPath, sourcePath, true);
        }

        return result;
    }

    /**
     * Covers classes whose source file has another name, such as a second top-level class in a
     * file. Example: "Helper.java" gives "Helper", which is searched exactly and then loosely.
     * Returns null when the attribute is missing, does not contain ".java", or names the same
     * class, since findSource's first search already tried that name.
     */
    public static SourceLocation findBySourceFileAttribute(String packageName, String className,
                                                           List classPath, List sourcePath, ClassFile classFile) {
        if (classFile == null) {
            classFile = readClassFile(packageName, className, sourcePath, null);
        }
        if (classFile == null) {
            return null;
        }
        SourceFileAttribute sourceFileAttribute = (SourceFileAttribute)classFile.findAttribute(SourceFileAttribute.class);
        if (sourceFileAttribute == null) {
            return null;
        }

        try {
            String sourceFileName =
                classFile.getConstantPoolEntryName(sourceFileAttribute.getSourcefileIndex());
            int dotJavaIndex = sourceFileName.lastIndexOf(".java");
            if (dotJavaIndex < 0) {
                return null;
            }
            sourceFileName = sourceFileName.substring(0, dotJavaIndex);
            if (sourceFileName.equals(className)) {
                return null;
            }
            SourceLocation sourceLocation = findInClassPath(packageName, sourceFileName, classPath, sourcePath, false);
            if (sourceLocation == null) {
                sourceLocation = findInClassPath(packageName, sourceFileName, classPath, sourcePath, true);
            }
            return sourceLocation;
        } catch (InvalidByteCodeException err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Checks roots in class path order and returns the first hit. With matchPackage set, leading
     * directories are dropped one at a time: a/b/C.java, then b/C.java, then C.java.
     */
    public static SourceLocation findInClassPath(String packageName, String className, List classPath,
                                                 List sourcePathJava, boolean matchPackage) {

        String packageDir = packageName.replace('.', File.separatorChar) + File.separator;
        String sourceFileName = className + ".java";
        String sourceFilePath = packageDir + sourceFileName;

        for (Iterator it = classPath.iterator(); it.hasNext(); ) {
            String root = (String)it.next();
            SourceLocation location = createLocation(root, packageName, className, classPath, sourcePathJava);

            // Uses the location's root, which has any "!prefix" part removed from the raw entry.
            File rootFile = new File(location.getRoot());
            if (rootFile.isDirectory()) {
                String path = sourceFilePath;
                while (path != null) {
                    File file = new File(rootFile, path);
                    if (file.exists()) {
                        location.setFile(file);
                        return location;
                    }
                    if (matchPackage) {
                        int index = path.indexOf(File.separatorChar);
                        if (index > 0) {
                            path = path.substring(index + 1);
                        }
                        else {
                            path = null;
                        }
                    }
                    else {
                        path = null;
                    }
                }
            }
            else if (location.isArchive()) {
                ZipFile archiveFile = null;
                try {
                    archiveFile = new ZipFile(rootFile);
                    ZipEntry zipEntry = archiveFile.getEntry(location.getEntryPrefix() + packageName.replace('.', '/') +
                                                             (packageName.length() == 0 ? "" : "/") + className + ".java");
                    // The archive is closed before the check; archive locations carry no File, so
                    // getFile stays null for them.
                    archiveFile.close();
                    if (zipEntry != null) {
                        return location;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // try the next element in the class path
                }
            }
        }

        return null;
    }

    /**
     * Matching is case-insensitive. Example: "lib/src.jar!java" gives root "lib/src.jar" and
     * prefix "java/", since +5 skips ".jar!" and +4 keeps ".jar". "lib/src.zip" gives an empty
     * prefix with archive true, and a directory gives archive false.
     */
    public static SourceLocation createLocation(String root, String packageName, String className,
                                                List classPath, List sourcePath) {
        String lowerRoot = root.toLowerCase();
        int zipIndex = lowerRoot.indexOf(".zip!");
        if (zipIndex < 0) {
            zipIndex = lowerRoot.indexOf(".jar!");
        }
        String entryPrefix = "";
        if (zipIndex > 0) {
            entryPrefix = root.substring(zipIndex + 5) + "/";
            root = root.substring(0, zipIndex + 4);
            lowerRoot = root.toLowerCase();
        }
        boolean archive = lowerRoot.endsWith(".zip") || lowerRoot.endsWith(".jar");
        return new SourceLocation(root, entryPrefix, archive, packageName, className, classPath, sourcePath);
    }

    /**
     * Returns null when reading fails; a message dialog appears only when owner is non-null, so
     * lookups passed a null owner fail silently.
     */
    public static ClassFile readClassFile(String pkg, String className, List classPath, Window owner) {
        ClassFile classFile = null;
        String fullyQualifiedClass = ClassNameUtil.getQualifiedName(pkg, className);
        try {
            classFile = ClassFileReader.readFromClassPath((String[])classPath.toArray(new String[classPath.size()]),
                                                          pkg, className);

        } catch (InvalidByteCodeException e) {
            if (owner != null) {
                FrontendUtil.showMessage(owner, "An error occurred while reading the class file for \n" +
                                         fullyQualifiedClass + "\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
            return null;
        } catch (IOException e) {
            if (owner != null) {
                FrontendUtil.showMessage(owner, "The class file for " + fullyQualifiedClass +
                                         " is invalid.\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
            return null;
        }
        return classFile;
    }

    public SourceLocation(String root, String entryPrefix,
                          boolean archive, String packageName, String className,
                          List classPath, List sourcePath) {
        this.sourcePath = sourcePath;
        this.root = root;
        this.entryPrefix = entryPrefix;
        this.archive = archive;
        this.packageName = packageName;
        this.className = className;
        this.classPath = classPath;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getRoot() {
        return root;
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

    public List getClassPath() {
        return classPath;
    }

    public List getSourcePath() {
        return sourcePath;
    }

    @Override
    public String toString() {
        return root;
    }

}
