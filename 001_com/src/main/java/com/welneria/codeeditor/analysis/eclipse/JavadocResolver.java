package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Javadoc2;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IModuleDescription;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.Signature;

/**
 * Finds the Javadoc page of a Java element: its path below the Javadoc root, with the member
 * anchor, and whether the element comes from a library, whose documentation the JDK's Javadoc
 * holds.
 */
class JavadocResolver {

    private JavadocResolver() {
    }

    /** The page of the type with the given qualified name, or null if the project has no such type. */
    static Javadoc2 resolve(String typeName, CompilerProject project) throws Exception {
        IType type = project.getJavaProject().findType(typeName);
        return type == null ? null : pageOf(type);
    }

    /** The page of the element at the offset of the script, or null if there is none. */
    static Javadoc2 resolveAt(int offset, AnalysisRequest request) throws Exception {
        request.refresh();
        IJavaElement element = AstUtils.elementAt(offset, request);
        return element == null ? null : pageOf(element);
    }

    private static Javadoc2 pageOf(IJavaElement element) throws Exception {
        IType type = element instanceof IType t ? t : (IType) element.getAncestor(IJavaElement.TYPE);
        if (type == null) {
            return null;
        }
        String path = type.getPackageFragment().getElementName().replace('.', '/');
        path = (path.isEmpty() ? "" : path + "/") + type.getTypeQualifiedName('.') + ".html";
        IPackageFragmentRoot root = (IPackageFragmentRoot) type.getAncestor(IJavaElement.PACKAGE_FRAGMENT_ROOT);
        IModuleDescription module = root == null ? null : root.getModuleDescription();
        if (module != null) {
            path = module.getElementName() + "/" + path;
        }
        if (element instanceof IMethod method) {
            List<String> parameters = new ArrayList<>();
            for (String parameter : method.getParameterTypes()) {
                parameters.add(Signature.toString(Signature.getTypeErasure(parameter)));
            }
            String name = method.isConstructor() ? "<init>" : method.getElementName();
            path += "#" + name + "(" + String.join(",", parameters) + ")";
        } else if (element instanceof IField field) {
            path += "#" + field.getElementName();
        }
        boolean library = root != null && root.getKind() == IPackageFragmentRoot.K_BINARY;
        return new Page(library, path);
    }

    /** getSymbol: whether the element comes from a library; getReferences: the page path. */
    private record Page(boolean getSymbol, String getReferences) implements Javadoc2 {
    }
}
