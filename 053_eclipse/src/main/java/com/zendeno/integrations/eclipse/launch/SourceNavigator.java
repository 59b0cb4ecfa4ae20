/*
 * Opens the source for a class, an anonymous class or a method named by a NavigationCommand in the
 * Eclipse editor, and lists package prefixes of its projects. navigate resolves the outer type by
 * searching the given projects, then their required projects, then the whole workspace. Numeric
 * "$N" suffixes are stripped into indexes that walk down through anonymous types. A method is
 * matched against source signatures; when none matches, navigate falls back to a line read from
 * the compiled class file. The editor is opened asynchronously on the display thread.
 */
package com.zendeno.integrations.eclipse.launch;

import com.zendeno.integrations.commands.NavigationCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.PackagePrefixesKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.texteditor.ITextEditor;

public class SourceNavigator {
    /**
     * Searched first when resolving types; null entries are skipped everywhere.
     */
    private IJavaProject[] projects;

    public SourceNavigator(IJavaProject[] projects) {
        this.projects = projects;
    }

    /**
     * Returns false only if no type is found or an exception escapes. Otherwise it schedules the
     * editor and returns true, even when the nested type or method lookup fails and an enclosing
     * element is shown instead.
     */
    public boolean navigate(NavigationCommand navigation) {
        try {
            List<Integer> innerClassIndexes = new ArrayList<Integer>();

            IType type = resolveType(navigation, innerClassIndexes);
            if (type == null) {
                return false;
            }

            IJavaElement javaElement = type;
            IType nestedType = type;
            // An index of -1 marks a suffix that could not be parsed. Then nestedType stays null,
            // so no source method search runs and the line comes from the compiled class.
            if (!innerClassIndexes.isEmpty()) {
                nestedType = null;
                try {
                    if (!innerClassIndexes.contains(-1)) {
                        nestedType = resolveNestedType(innerClassIndexes, type);
                        if (nestedType != null) {
                            javaElement = nestedType;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int jumpToLine = -1;
            try {
                if (navigation.getMethodName() != null) {
                    IMethod method = null;
                    if (nestedType != null) {
                        method = findMethod(navigation, nestedType);
                    }
                    if (method != null) {
                        javaElement = method;
                    } else {
                        // Used when the method is not found in source. The class file is looked up
                        // from the outer type's compilation unit but by the full command class
                        // name, so "Outer$1" still finds Outer$1.class.
                        jumpToLine = findLineNumber(navigation, type);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            openInEditor(javaElement, jumpToLine);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks JDT for the resources generated from the type's compilation unit and reads the class
     * file whose base name equals the command's class name. Returns -1 for a type without a
     * compilation unit, for no matching file, or when LineLocator finds no line.
     */
    private static int findLineNumber(NavigationCommand navigation, final IType type) {
        ICompilationUnit compilationUnit = type.getCompilationUnit();
        if (compilationUnit == null) {
            return -1;
        }

        IRegion region = JavaCore.newRegion();
        region.add(compilationUnit);

        IResource[] resources = JavaCore.getGeneratedResources(region, false);
        for (IResource resource : resources) {
            IPath location = resource.getLocation();
            if (location != null) {
                File file = location.toFile();
                if (file != null) {
                    String name = file.getName();
                    // 6 is the length of ".class", so "Outer$1.class" compares as "Outer$1".
                    if (name.endsWith(".class") && name.substring(0, name.length() - 6).equals(navigation.getClassName())) {
                        return LineLocator.findLine(file, navigation.getMethodName(), navigation.getMethodSignature());
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Makes three passes of decreasing strictness over methods matching by name: normalized
     * parameter types must be equal, then only the parameter count must agree, then any name match
     * wins; null if none. For example, with overloads foo(int) and foo(String) and the signature
     * "(Ljava/lang/String;)V", the first pass picks foo(String).
     */
    private static IMethod findMethod(NavigationCommand navigation, IType nestedType) throws JavaModelException {
        String[] paramTypes = Signature.getParameterTypes(navigation.getMethodSignature());

        IMethod[] methods = nestedType.getMethods();
        for (IMethod method : methods) {
            if (matchesMethod(navigation, nestedType, method)) {
                if (sameParameterTypes(method.getParameterTypes(), paramTypes)) {
                    return method;
                }
            }
        }

        for (IMethod method : methods) {
            if (matchesMethod(navigation, nestedType, method)) {
                if (method.getParameterTypes().length == paramTypes.length) {
                    return method;
                }
            }
        }

        for (IMethod method : methods) {
            if (matchesMethod(navigation, nestedType, method)) {
                return method;
            }
        }

        return null;
    }

    /**
     * For each index in order, replaces type by the index-th (1-based) anonymous type declared
     * under its fields and initializers, followed by those under its methods. Returns null if
     * there are no children or too few candidates. With indexes [2], one field anonymous type and
     * one method anonymous type, the method's is chosen; with [1, 1] the walk descends twice.
     */
    private static IType resolveNestedType(List<Integer> innerClassIndexes, IType type) throws JavaModelException {
        for (Integer indexRef : innerClassIndexes) {
            int index = indexRef;

            IJavaElement[] subElements = type.getChildren();
            if (subElements == null) {
                return null;
            }

            List<IJavaElement> fieldAnonymous = collectAnonymousTypes(Arrays.stream(subElements).filter(e -> {
                int elementType = e.getElementType();
                return elementType == IJavaElement.FIELD || elementType == IJavaElement.INITIALIZER;
            }));

            List<IJavaElement> methodAnonymous = collectAnonymousTypes(Arrays.stream(subElements).filter(e -> e.getElementType() == IJavaElement.METHOD));

            List<IJavaElement> mixedElements = new ArrayList<IJavaElement>(fieldAnonymous);
            mixedElements.addAll(methodAnonymous);

            if (mixedElements.size() < index) {
                return null;
            }

            type = (IType) mixedElements.get(index - 1);
        }

        return type;
    }

    /**
     * Flattens the children of each member and keeps only anonymous types. JavaModelException is
     * rethrown unchecked because the lambdas cannot throw checked exceptions; navigate's catch
     * then falls back to the enclosing element.
     */
    private static List<IJavaElement> collectAnonymousTypes(Stream<IJavaElement> stream) {
        return stream
            .map(m -> {
                try {
                    return ((IMember) m).getChildren();
                } catch (JavaModelException e) {
                    throw new RuntimeException(e);
                }
            })
            .filter(Objects::nonNull)
            .flatMap(Arrays::stream)
            .filter(e -> {
                try {
                    return e instanceof IType && ((IType) e).isAnonymous();
                } catch (JavaModelException e1) {
                    throw new RuntimeException(e1);
                }
            })
            .collect(Collectors.toList());
    }

    /**
     * "<init>" denotes a constructor, which in source carries the type's own name, so it is
     * compared against nestedType's name instead.
     */
    private static boolean matchesMethod(NavigationCommand navigation, IType nestedType, IMethod method) {
        return method.getElementName().equals(navigation.getMethodName())
            || "<init>".equals(navigation.getMethodName()) && method.getElementName().equals(nestedType.getElementName());
    }

    /**
     * Peels trailing "$" segments that start with a digit and sit after the last '.', inserting
     * each at the front so indexes end up outermost first. "a.Outer$1$2" gives [1, 2] and returns
     * "a.Outer". A segment like "$Inner" stops the loop, and one like "$1Local" fails parseInt and
     * records -1.
     */
    private static String stripInnerIndexes(String className, List<Integer> indexes) {
        int lastDotIndex = className.lastIndexOf(".");
        int dollarIndex = className.lastIndexOf('$');
        // Requiring a character after the '$' stops on a trailing '$'.
        while (dollarIndex > lastDotIndex && dollarIndex + 1 < className.length()) {
            if (!Character.isDigit(className.charAt(dollarIndex + 1))) {
                break;
            } else {
                try {
                    indexes.add(0, Integer.parseInt(className.substring(dollarIndex + 1)));
                } catch (Exception e) {
                    indexes.add(0, -1);
                }
            }
            className = className.substring(0, dollarIndex);
            dollarIndex = className.lastIndexOf('$');
        }
        return className;
    }

    private static String qualifiedClassName(NavigationCommand navigation) {
        String packageName = navigation.getPackageName();
        String className = navigation.getClassName();
        String qualifiedClassName;
        // An empty package gives the bare class name, with no leading dot.
        if (packageName.length() == 0) {
            qualifiedClassName = className;
        } else {
            qualifiedClassName = packageName + "." + className;
        }
        return qualifiedClassName;
    }

    private IType resolveType(NavigationCommand navigation, List<Integer> indexes) throws JavaModelException {
        String qualifiedClassName = qualifiedClassName(navigation);
        String className = stripInnerIndexes(qualifiedClassName, indexes);
        // Any '$' left marks a named member type, and findType expects dots there, so
        // "a.Outer$Inner" becomes "a.Outer.Inner".
        className = className.replace('$', '.');

        for (IJavaProject javaProject : projects) {
            if (javaProject != null) {
                IType type = javaProject.findType(className);
                if (type != null) {
                    return type;
                }
            }
        }

        // Required projects are fetched by name through the workspace model, since only names are
        // available for them.
        IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());

        for (IJavaProject javaProject : projects) {
            if (javaProject != null) {
                String[] requiredProjectNames = javaProject.getRequiredProjectNames();
                if (requiredProjectNames != null) {
                    for (String name : requiredProjectNames) {
                        IType type = javaModel.getJavaProject(name).findType(className);
                        if (type != null) {
                            return type;
                        }
                    }
                }
            }
        }

        // Last resort: every Java project in the workspace, in the order the model returns them.
        for (IJavaProject javaProject : javaModel.getJavaProjects()) {
            IType type = javaProject.findType(className);
            if (type != null) {
                return type;
            }
        }

        return null;
    }

    /**
     * Arrays of different lengths never match; otherwise each position is compared after
     * normalization.
     */
    private static boolean sameParameterTypes(String[] types, String[] otherTypes) {
        if (types.length != otherTypes.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            String type1 = normalizeType(types[i]);
            String type2 = normalizeType(otherTypes[i]);
            if (!type1.equals(type2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Brings binary signatures ("L...;" with '/') and source signatures ("Q...;") to one
     * comparable form. Base types and anything not a class type come back unchanged; class types
     * become "Q" plus the simple name, and the array brackets are re-added. "[Ljava/lang/String;"
     * gives "[QString;", the same as the source form "[QString;".
     */
    private static String normalizeType(String type) {
        type = type.replace('/', '.');
        int arrayDimensions = Signature.getArrayCount(type);
        String elementType = Signature.getElementType(type);
        if (Signature.getTypeSignatureKind(elementType) == Signature.BASE_TYPE_SIGNATURE) {
            return type;
        }

        String erasure = Signature.getTypeErasure(elementType);
        if (!erasure.startsWith("Q") && !erasure.startsWith("L")) {
            return type;
        }

        if (!erasure.endsWith(";")) {
            return type;
        }

        String unqualifiedClassName = Signature.getSimpleName(erasure.substring(1));

        // keep only the simple class name, without qualifier or enclosing type
        int paramTypeIndex = unqualifiedClassName.lastIndexOf('$');
        if (paramTypeIndex > -1 && (paramTypeIndex < (unqualifiedClassName.length() - 1))) {
            unqualifiedClassName = unqualifiedClassName.substring(paramTypeIndex + 1);
        }
        String normalized = "Q" + unqualifiedClassName;

        for (int i = 0; i < arrayDimensions; i++) {
            normalized = "[" + normalized;
        }

        return normalized;
    }

    private void openInEditor(IJavaElement javaElement, int jumpToLine) {
        // The editor work runs later on the display thread, so navigate returns before the editor
        // opens and exceptions here are only printed.
        EclipsePlugin.getDefault().getDisplay().asyncExec(() -> {
            try {
                IEditorPart part = JavaUI.openInEditor(javaElement);
                if (jumpToLine > 0) {
                    if (part instanceof ITextEditor) {
                        ITextEditor textEditor = (ITextEditor) part;
                        IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                        try {
                            // jumpToLine is 1-based while document lines are 0-based. A line
                            // outside the document throws BadLocationException and leaves the
                            // editor at its default position.
                            int lineOffset = document.getLineOffset(jumpToLine - 1);
                            textEditor.selectAndReveal(lineOffset, 0);
                            IWorkbenchPage page = textEditor.getSite().getPage();
                            page.activate(textEditor);
                        } catch (BadLocationException e) {
                            // ignore a line outside the document
                        }
                    }
                } else {
                    // Without a usable line, the element itself is revealed: a method, nested type
                    // or type.
                    JavaUI.revealInEditor(part, javaElement);
                }
                EclipsePlugin.getDefault().showMainWindow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Collects the names of packages that contain at least one compilation unit and are not
     * excluded, with the set removing duplicates across projects. The names are then reduced by
     * findPackagePrefixes. A failing project is printed and skipped, and the remaining projects
     * still contribute.
     */
    public List<String> listPackageNames() {
        Set<String> result = new HashSet<String>();
        for (IJavaProject javaProject : projects) {
            if (javaProject != null) {
                try {
                    for (IPackageFragment packageFragment : javaProject.getPackageFragments()) {
                        String packageName = packageFragment.getElementName();
                        if (packageFragment.getCompilationUnits().length > 0 && !PackagePrefixesKt.isExcludedPackage(packageName)) {
                            result.add(packageName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return PackagePrefixesKt.findPackagePrefixes(result);
    }
}
