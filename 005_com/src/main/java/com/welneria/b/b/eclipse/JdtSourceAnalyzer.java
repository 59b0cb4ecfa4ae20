/*
 * Serves the editor's diagnostics, code completion and Javadoc link lookups through Eclipse JDT on
 * a workspace project named "i4jdev". ensureProject creates that project with the Java nature.
 * refresh opens two working copies in package "code". Every request overwrites the buffer of
 * Completion.java with the full editor text before reconciling, completing or selecting.
 * CompletionStatic.java is filled and committed only by unregister. Both copies share
 * ownerFactory, so each reconcile reports into the one problemRequestor. writeClasspath needs
 * javaProject from ensureProject, and unregister needs staticUnitCode from refresh, so those must
 * run first.
 */
package com.welneria.b.b.eclipse;

import com.welneria.framework.listener.JavaVersionUtil;
import com.welneria.codegen.ParseContext;
import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.editor.completion.CompletionContext;
import com.welneria.editor.completion.CompletionItem;
import com.welneria.editor.completion.CompletionProvider;
import com.welneria.editor.completion.Diagnostic;
import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IModuleDescription;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

public class JdtSourceAnalyzer implements CompletionProvider {

    /**
     * Working copy of code/Completion.java, null until refresh runs; ensureWorkingCopies triggers
     * refresh lazily on first use.
     */
    private ICompilationUnit unitCode;
    /**
     * Working copy of code/CompletionStatic.java, set by refresh and written only by unregister,
     * which also commits it.
     */
    private ICompilationUnit staticUnitCode;
    /**
     * Shared problem sink: ownerFactory hands it to every working copy, and getDiagnostics reads
     * it right after reconciling unitCode.
     */
    private ProblemCollector problemRequestor = new ProblemCollector();
    private IJavaProject javaProject;
    /**
     * Canonical JDK directory behind the current container entry, null until the first
     * writeClasspath; a later call compares against it to avoid resolving the same JDK again.
     */
    private File vmFile;
    /**
     * Major version of the last resolved JDK, 8 until one is read; appendLocation uses it for
     * non-platform types to choose the module prefix and the anchor style.
     */
    private int javaVersion = 8;

    /**
     * From this link format version on, paths start with the module name when the type lives in a
     * named module.
     */
    private static final int MODULE_SINCE_VERSION = 11;

    /**
     * Passed to getWorkingCopy, reconcile and codeSelect; when JDT asks it for a problem
     * requestor, it returns the shared problemRequestor.
     */
    private WorkingCopyOwner ownerFactory = new WorkingCopyOwner() {
        @Override
        public IProblemRequestor getProblemRequestor(ICompilationUnit cu) {
            return problemRequestor;
        }
    };

    /**
     * Returns an empty list, not an error, when the working copy or its buffer cannot be obtained.
     */
    @Override
    public List<Diagnostic> getDiagnostics(final ParseContext context) throws Exception {
        if (!ensureWorkingCopies()) {
            return Collections.emptyList();
        }
        unitCode.getBuffer().setContents(context.getText());
        // Reconciles without building an AST, with problem detection forced and statement recovery
        // off; the problems arrive in problemRequestor through ownerFactory.
        unitCode.reconcile(ICompilationUnit.NO_AST, true, false, ownerFactory, null);
        List<IProblem> problems = problemRequestor.getProblems();

        if (problems.size() == 0) return Collections.emptyList();
        List<Diagnostic> result = new ArrayList<>(problems.size());
        for (IProblem problem : problems) {
            // ProblemAdapter maps each problem against the context; adapted problems with a
            // negative start position are left out.
            ProblemAdapter delegate = new ProblemAdapter(problem, context);
            if (delegate.getStartPosition() > -1) {
                result.add(delegate);
            }
        }
        return result;
    }

    @Override
    public CompletionContext resolveContextFor(String type) throws Exception {
        // Only the project is needed here, not the working copies, so a missing javaProject is set
        // up without refresh; unknown type names give null.
        if (javaProject == null) ensureProject();
        IType iType = javaProject.findType(type);
        if (iType != null) {
            StringBuilder sb = new StringBuilder();
            appendLocation(sb, iType);
            // Example with javaVersion 8: java.util.Map$Entry gives java/util/Map$Entry.html,
            // which the replace turns into java/util/Map.Entry.html. The flag is true only for
            // types from a classpath container.
            return new JavadocLink(sb.toString().replace('$', '.'), isLibraryType(iType));
        }
        return null;
    }

    @Override
    public CompletionContext resolveAt(ParseContext context, final int offset, final int length) throws Exception {
        if (!ensureWorkingCopies()) return null;
        unitCode.getBuffer().setContents(context.getText());
        // The editor offset is mapped into the unit with toUnitOffset; a selection that does not
        // resolve to exactly one element gives null.
        IJavaElement[] elements = unitCode.codeSelect(context.toUnitOffset(offset), length, ownerFactory);
        if (elements.length == 1) {
            StringBuilder sb = new StringBuilder();
            IType type;
            // Types link to their own page; members link to their declaring type's page plus an
            // anchor; any other element kind gives null.
            if (elements[0] instanceof IType) {
                type = (IType) elements[0];
                appendLocation(sb, type);
            } else if (elements[0] instanceof IMember) {
                IMember member = (IMember) elements[0];
                type = member.getDeclaringType();
                // since is the link format version from appendLocation: 11 for platform packages,
                // otherwise javaVersion.
                int since = appendLocation(sb, type);
                sb.append("#");
                if (member instanceof IMethod) {
                    IMethod method = (IMethod) member;
                    // From format 10 on, constructors use a fixed encoded name; older formats use
                    // the element name, which for a constructor is the simple class name.
                    if (method.isConstructor() && since >= 10) {
                        sb.append("%3Cinit%3E");
                    } else {
                        sb.append(method.getElementName());
                    }
                    // Formats 8 and 9 use dashes around and between parameters, and every other
                    // format uses parentheses. With javaVersion 8, String.format(String,
                    // Object...) gives
                    // java/lang/String.html#format-java.lang.String-java.lang.Object...-. With 11
                    // it gives
                    // java.base/java/lang/String.html#format(java.lang.String,java.lang.Object...)
                    // when the JDK reports that module.
                    if (since == 8 || since == 9) {
                        sb.append("-");
                    } else {
                        sb.append("(");
                    }
                    // For a varargs method the last parameter signature is an array type, and the
                    // loop below prints it as its component type followed by "...".
                    boolean isVarargs = Flags.isVarargs(method.getFlags());
                    String[] parameterTypes = method.getParameterTypes();
                    for (int i = 0; i < parameterTypes.length; i++) {
                        if (i < parameterTypes.length - 1) {
                            // not the last parameter
                            sb.append(Signature.toString(parameterTypes[i]));
                            if (since == 7) {
                                // old style separator
                                sb.append(",%20");

                            } else if (since == 8 || since == 9) {
                                // dash style separator
                                sb.append("-");

                            } else {
                                sb.append(",");
                            }
                        } else {
                            // last parameter
                            if (isVarargs) {
                                // remove []
                                sb.append(Signature.toString(parameterTypes[i].substring(1)));
                                sb.append("...");
                            } else {
                                sb.append(Signature.toString(parameterTypes[i]));
                            }
                        }
                    }
                    if (since == 8 || since == 9) {
                        sb.append("-");
                    } else {
                        sb.append(")");
                    }
                } else {
                    // Fields and other non-method members use their bare name as the anchor.
                    sb.append(member.getElementName());
                }
            } else {
                return null;
            }
            // The $ to . replacement runs on the finished string, so nested type names come out
            // dotted in both the path and the parameter list.
            return new JavadocLink(sb.toString().replace('$', '.'), isLibraryType(type));
        }
        return null;
    }

    /**
     * Resolves the module name of a lazyType or null if it is in an unnamed or automatic module.
     */
    private String getModuleName(IType lazyType) {
        // Walks up the parents to the first package fragment root; a type outside any root also
        // yields null.
        IJavaElement element = lazyType;
        while (element != null) {
            if (element instanceof IPackageFragmentRoot) {
                // unnamed and automatic modules yield no module name
                IModuleDescription descr = ((IPackageFragmentRoot) element).getModuleDescription();
                if (descr == null || descr.isAutoModule()) return null;
                return descr.getElementName();
            }
            element = element.getParent();
        }
        return null;
    }

    /**
     * Appends the javadoc path of the specified lazyType and returns the Java version whose link format applies.
     */
    private int appendLocation(StringBuilder sb, final IType lazyType) {
        // The '$' separator keeps nested types apart from packages during the '.' to '/' step. For
        // example, java.util.Map$Entry at format 11 in module java.base appends
        // java.base/java/util/Map$Entry.html and returns 11.
        String name = lazyType.getFullyQualifiedName('$');
        // Types in platform packages always use the format-11 layout, whatever JDK is configured.
        int since = isPlatformPackage(name) ? 11 : javaVersion;
        if (since >= MODULE_SINCE_VERSION) {
            String module = getModuleName(lazyType);
            if (module != null) {
                sb.append(module);
                sb.append("/");
            }
        }
        sb.append(name.replace('.', '/'));
        sb.append(".html");
        return since;
    }

    /**
     * True for names under a fixed set of vendor package prefixes; null gives false.
     */
    private boolean isPlatformPackage(String name) {
        return name != null && (name.startsWith("com.install4j.")
                || name.startsWith("com.exe4j.") || name.startsWith("com.zendeno.") || name.startsWith("com.welneria.") || name.startsWith("com.perfino."));
    }

    /**
     * Finds the nearest package fragment root and reports whether its raw classpath entry is a
     * container entry. writeClasspath creates such an entry only for the JDK, so jars added as
     * library entries give false.
     */
    private boolean isLibraryType(final IType tlazyType) {
        IJavaElement element = tlazyType;
        while (element != null) {
            if (element instanceof IPackageFragmentRoot) {
                IPackageFragmentRoot packageFragmentRoot = (IPackageFragmentRoot) element;
                try {
                    IClasspathEntry classpathEntry = packageFragmentRoot.getRawClasspathEntry();
                    return classpathEntry != null && classpathEntry.getEntryKind() == IClasspathEntry.CPE_CONTAINER;
                } catch (JavaModelException e) {
                    e.printStackTrace();
                }
            }
            element = element.getParent();
        }
        return false;
    }

    /**
     * Result of Javadoc lookups: getText is the relative page path with its optional anchor, and
     * isComplete carries the library-type flag chosen by the caller.
     */
    private static class JavadocLink implements CompletionContext {
        private final String url;
        private final boolean valid;
        public JavadocLink(String url, boolean valid) {
            this.url = url;
            this.valid = valid;
        }

        @Override
        public String getText() {
            return url;
        }

        @Override
        public boolean isComplete() {
            return valid;
        }
    }

    /**
     * Converts a type signature to readable form, e.g. Ljava.util.List; becomes java.util.List.
     */
    @Override
    public String getSignature(String data) {
        return Signature.toString(data);
    }

    /**
     * Simple name of the readable form, e.g. java.util.List becomes List.
     */
    @Override
    public String getDescription(String data) {
        return Signature.getSimpleName(getSignature(data));
    }

    /**
     * Runs refresh only while unitCode is null and lets its exceptions propagate; returns false if
     * unitCode or its buffer is still missing.
     */
    private boolean ensureWorkingCopies() throws Exception {
        if (unitCode == null) {
            refresh();
        }
        return unitCode != null && unitCode.getBuffer() != null;
    }

    @Override
    public List<CompletionItem> getCompletions(final ParseContext context, final int offset) throws Exception {
        // Stays empty when the working copies are unavailable.
        final List<CompletionItem> items = new ArrayList<>();
        if (ensureWorkingCopies()) {
            unitCode.getBuffer().setContents(context.getText());
            // JDT calls the requestor during codeComplete, and each proposal that
            // isRelevantProposal does not reject becomes an adapter in items.
            unitCode.codeComplete(context.toUnitOffset(offset), new CompletionRequestor() {
                @Override
                public void accept(CompletionProposal proposal) {
                    if (!isRelevantProposal(proposal, context)) items.add(new CompletionProposalAdapter(proposal, context));
                }
            });
        }
        return items;
    }

    /**
     * Returns true for proposals to hide: the synthetic type references, selected members and
     * anonymous class declarations; all other kinds are kept.
     */
    private boolean isRelevantProposal(CompletionProposal proposal, ParseContext context) {
        String signature = proposal.getSignature() != null ? new String(proposal.getSignature()) : null;

        // Type references arrive as JVM signatures, so the two synthetic types are matched in the
        // Lcode.Completion; form.
        if (proposal.getKind() == CompletionProposal.TYPE_REF && signature != null) {
            return signature.equals("Lcode.Completion;") || signature.equals("Lcode.CompletionStatic;");

        } else if (proposal.getKind() == CompletionProposal.FIELD_REF || proposal.getKind() == CompletionProposal.METHOD_REF) {
            try {
                // Dotted declaring type name; proposal kinds without one give null and are kept.
                char[] other = getDeclaringSignature(proposal);
                if (other == null) return false;
                String otherString = new String(other);

                // Members of code.Completion are hidden unless the context asks to show them;
                // members of Script are always hidden.
                if ((!context.showsCompletionMembers() && otherString.equals("code.Completion")) || otherString.equals(Script.class.getName())) {
                    return true;
                }

                if (Arrays.equals(proposal.getName(), "serialVersionUID".toCharArray())) return true;

                // Type arguments are cut off first, e.g. java.util.List<java.lang.String> becomes
                // java.util.List, because findType needs the raw name; an unknown type keeps the
                // proposal.
                IType owner = unitCode.getJavaProject().findType(stripTypeArguments(otherString), (IProgressMonitor) null);
                if (owner == null) return false;
                IMember otherMember;
                if (proposal.getKind() == CompletionProposal.FIELD_REF) {
                    otherMember = owner.getField(new String(proposal.getName()));
                } else {
                    // A method proposal without a signature cannot be matched by parameter types
                    // and is hidden.
                    if (signature == null) return true;
                    // getField and getMethod return handles that may not exist; reading the flags
                    // of a missing member throws, and the inner catch then keeps the proposal.
                    otherMember = owner.getMethod(new String(proposal.getName()), Signature.getParameterTypes(signature));
                }
                if (otherMember.getElementName().equals("class")) return false;
                try {
                    // Non-public members are hidden except those declared in
                    // code.CompletionStatic. A protected library method is therefore hidden, while
                    // a package-private method of CompletionStatic stays.
                    return !Modifier.isPublic(otherMember.getFlags()) && !otherString.equals("code.CompletionStatic");
                } catch (JavaModelException e) {
                    return false;
                }
            } catch (JavaModelException e) {
                // Model errors from findType are printed, and the proposal is kept.
                e.printStackTrace();
            }
            return false;

        } else if (proposal.getKind() == CompletionProposal.ANONYMOUS_CLASS_DECLARATION) {
            return true;

        } else {
            return false;
        }

    }

    /**
     * Cuts at the first '<'; names without type arguments pass through unchanged.
     */
    private String stripTypeArguments(String qualifiedName) {
        if (qualifiedName.contains("<")) {
            return qualifiedName.substring(0, qualifiedName.indexOf('<'));
        }
        return qualifiedName;
    }

    @Override
    public void refresh() throws Exception {
        ensureProject();
        // Creates package code, forced, in the first package fragment root, so the project needs
        // at least one root; each call replaces both working copy fields.
        IPackageFragment packageFragment = javaProject.getAllPackageFragmentRoots()[0].createPackageFragment("code", true, null);
        staticUnitCode = packageFragment.getCompilationUnit("CompletionStatic.java").getWorkingCopy(ownerFactory, null);
        unitCode = packageFragment.getCompilationUnit("Completion.java").getWorkingCopy(ownerFactory, null);
    }

    private void ensureProject() throws CoreException, IOException {
        // Gets or creates the fixed workspace project; repeating it reuses the project and skips
        // the nature once present, while javaProject is reassigned each time.
        final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("i4jdev");

        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        if (!project.hasNature(JavaCore.NATURE_ID)) addNature(project, JavaCore.NATURE_ID, null);
        javaProject = JavaCore.create(project);
        javaProject.open(null);
    }

    @Override
    public void writeClasspath(List<ClasspathEntry> entries, File jdk, String sourceLevel) throws CoreException, IOException {
        // Two fixed slots come first, then one library entry per element of entries, so two jars
        // give an array of four.
        IClasspathEntry[] l = new IClasspathEntry[2 + entries.size()];
        // The first raw entry is carried over unchanged, so the project must already have one.
        l[0] = javaProject.getRawClasspath()[0];
        File canonicalTarget = jdk.getCanonicalFile();
        // Canonical paths let different spellings of one JDK directory match. A match that also
        // has an existing second entry reuses it without resolving the VM, so javaVersion stays as
        // it was.
        if (canonicalTarget.equals(vmFile) && javaProject.getRawClasspath().length > 1) {
            l[1] = javaProject.getRawClasspath()[1];
        } else {
            // A new JDK is remembered and then resolved, which also updates javaVersion.
            vmFile = canonicalTarget;
            l[1] = resolveVmClasspathEntry(vmFile);
        }

        for (int i = 0; i < entries.size(); i++) {
            File s = entries.get(i).getSourceAttachment();
            // Library paths are made absolute; a missing source attachment gives a null source
            // path.
            l[i + 2] = JavaCore.newLibraryEntry(new Path(entries.get(i).getLocation().getAbsoluteFile().toString()), s == null ? null : new Path(s.getAbsoluteFile().toString()), null);
        }
        // Source and compliance level both get sourceLevel, e.g. 1.8, before the classpath is set
        // and the full build runs.
        javaProject.setOption("org.eclipse.jdt.core.compiler.source", sourceLevel);
        javaProject.setOption("org.eclipse.jdt.core.compiler.compliance", sourceLevel);
        javaProject.setRawClasspath(l, null);
        javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
    }

    /**
     * Replaces the content of CompletionStatic.java with code, reconciles it so its problems reach
     * the shared problemRequestor, and commits it with force to the underlying file.
     */
    @Override
    public void unregister(String code) throws Exception {
        staticUnitCode.getBuffer().setContents(code);
        staticUnitCode.reconcile(ICompilationUnit.NO_AST, true, false, ownerFactory, null);
        staticUnitCode.commitWorkingCopy(true, null);
    }

    private IClasspathEntry resolveVmClasspathEntry(File vmInstallDir) throws IOException {
        // On macOS the JDK is addressed through its Home subfolder unless already given, e.g.
        // jdk.jdk becomes jdk.jdk/Home.
        if (Util.isMacOS() && !vmInstallDir.getName().equals("Home")) {
            vmInstallDir = new File(vmInstallDir, "Home");
        }
        Path path = new Path(vmInstallDir.getAbsolutePath());
        // A path with a single segment is replaced by its jre subfolder.
        if (path.segmentCount() == 1) {
            File jreFolder = new File(vmInstallDir, "jre");
            path = new Path(jreFolder.getAbsolutePath());
        }
        // Reuses a VM install already registered for that location.
        IVMInstall vmInstall = JavaRuntime.getVMInstall(path);
        if (vmInstall == null) {
            // Without one, the install type defaults to the first available type, which assumes at
            // least one exists. That default is overridden by the last type whose class name ends
            // with the current platform's suffix.
            IVMInstallType[] vmInstallTypes = JavaRuntime.getVMInstallTypes();
            IVMInstallType vmInstallType = vmInstallTypes[0];
            for (IVMInstallType installType : vmInstallTypes) {
                if ((Util.isMacOS() && installType.getClass().getName().endsWith("MacOSXVMInstallType")) || (!Util.isMacOS() && installType.getClass().getName().endsWith("StandardVMType"))) {
                    vmInstallType = installType;
                }
            }
            // The hidden id comes from uniqueVmName. The visible name is a fixed prefix plus the
            // canonical directory name; while that name is taken, " 1", then " 2" and so on is
            // appended.
            VMStandin newInstall = new VMStandin(vmInstallType, uniqueVmName(vmInstallType));
            File canonicalVmInstallDir = vmInstallDir.getCanonicalFile();
            String vmInstallName = "i4j " + canonicalVmInstallDir.getName();
            int count = 1;
            String name = vmInstallName;
            while (vmInstallType.findVMInstallByName(name) != null) {
                name = vmInstallName + " " + (count++);
            }
            newInstall.setName(name);
            newInstall.setInstallLocation(canonicalVmInstallDir);
            vmInstall = newInstall.convertToRealVM();
        }
        if (vmInstall instanceof AbstractVMInstall) {
            // Only an AbstractVMInstall exposes a version string here; otherwise javaVersion keeps
            // its previous value.
            javaVersion = JavaVersionUtil.parseMajorVersion(((AbstractVMInstall) vmInstall).getJavaVersion());
        }
        // The JRE container entry built here is what isLibraryType later recognizes as a
        // container.
        return JavaCore.newContainerEntry(JavaRuntime.newJREContainerPath(vmInstall));
    }

    /**
     * Uses the current time in milliseconds as the id, reading the clock again while that id is
     * already used in the type.
     */
    private String uniqueVmName(IVMInstallType vmInstallType) {
        String name;
        do {
            name = String.valueOf(System.currentTimeMillis());
        } while (vmInstallType.findVMInstall(name) != null);
        return name;
    }

    private void addNature(IProject project, String nature, IProgressMonitor progressMonitor)
            throws CoreException {
        // Appends the nature without checking for duplicates; ensureProject checks hasNature
        // before calling.
        final IProjectDescription description = project.getDescription();
        final String[] prevNatures = description.getNatureIds();
        final String[] newNatures = new String[prevNatures.length + 1];
        System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
        newNatures[prevNatures.length] = nature;
        description.setNatureIds(newNatures);
        try {
            // Failures are printed, not thrown, so ensureProject goes on to create the Java
            // project even if the nature was not stored.
            project.setDescription(description, IResource.FORCE, progressMonitor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // declaring type of the proposal, depending on the proposal kind
    private static char[] getDeclaringSignature(CompletionProposal proposal) {
        // Kinds in the first group return the declaration signature as a dotted name, or
        // java.lang.Object when there is none. The listed null kinds and any unlisted kind give
        // null, which isRelevantProposal treats as keep.
        switch (proposal.getKind()) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17: {
                char[] sig = proposal.getDeclarationSignature();
                if (sig == null) {
                    return "java.lang.Object".toCharArray();
                }
                return Signature.toCharArray(sig);
            }
            case 3:
            case 4:
            case 5:
            case 10:
            case 18:
            case 19:
            case 20:
                return null;
            case 8:
                // Kind 8 returns the declaration signature unconverted.
                return proposal.getDeclarationSignature();
            case 9:
            case 16:
                // Kinds 9 and 16 convert the proposal's own signature to a dotted name.
                return Signature.toCharArray(proposal.getSignature());
            default:
                return null;
        }
    }
}
