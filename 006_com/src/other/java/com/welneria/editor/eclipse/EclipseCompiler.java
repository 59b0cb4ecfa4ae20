/*
 * Provides completion, problem reporting and documentation lookup on a JDT project named i4jdev
 * that holds one working copy, Completion.java, in its default package. Each request first writes
 * the script's generated source into that working copy's buffer. It then reconciles,
 * code-completes or code-selects, and translates offsets through the script source. The working
 * copy owner routes reconcile problems into the shared problem collector, and completion proposals
 * pass shouldFilter before they are wrapped. refresh, which ensureInitialized calls lazily, opens
 * the project and creates the working copy. saveItems rewrites the classpath and runs a full
 * build.
 */
package com.welneria.editor.eclipse;

import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.Script;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;

import com.welneria.editor.completion.ClasspathEntry;
import com.welneria.editor.completion.CompletionProvider;
import com.welneria.scripting.ScriptSource;

public class EclipseCompiler implements CompletionProvider {
	/**
	 * Read by WorkingCopyOwnerImpl, which hands it to JDT as the problem requestor. After a
	 * reconcile it holds that reconcile's problems.
	 */
	ProblemCollector problemCollector = new ProblemCollector();
	private ICompilationUnit workingCopy;
	private IJavaProject javaProject;
	/**
	 * Canonical JRE directory behind the current JRE entry. While it is unchanged, saveItems
	 * reuses the existing entry instead of registering another VM.
	 */
	private File lastJreLocation;
	private WorkingCopyOwner owner = new WorkingCopyOwnerImpl(this);

	/**
	 * Reconciles the current script source and returns its problems as problem adapters, dropping
	 * any whose translated start is -1 or less. With no working copy, or no problems, the result
	 * is an empty list.
	 */
	@Override
	public List getAllItems(ScriptSource requestContext) throws Exception {
		if (!ensureInitialized()) return Collections.emptyList();
		workingCopy.getBuffer().setContents(requestContext.buildSource());
		// Reconciling with forced problem detection makes JDT report through the owner's requestor
		// into problemCollector, which is read on the next line.
		workingCopy.reconcile(ICompilationUnit.NO_AST, true, false, owner, null);
		List problems = problemCollector.getProblems();
		if (problems.size() == 0) return Collections.emptyList();
		List adapters = new ArrayList(problems.size());
		for (Iterator it = problems.iterator(); it.hasNext();) {
			ProblemAdapter adapter = new ProblemAdapter((IProblem) it.next(), requestContext);
			//check if this problem is actually in the request range
			if (adapter.getStart() > -1) {
				adapters.add(adapter);
			}
		}
		return adapters;
	}
	
	/**
	 * Maps the element selected in a range to a Javadoc page path. A type such as
	 * java.util.Map$Entry becomes java/util/Map.Entry.html. A method becomes, for example,
	 * java/util/List.html#get(int), and a field gets only its name after the #. Returns null
	 * unless exactly one element is selected and that element is a type or a member.
	 */
	@Override
	public String getReplacement(ScriptSource compiledSource, int start, int length) throws Exception {
		if (!ensureInitialized())
			return null;

		workingCopy.getBuffer().setContents(compiledSource.buildSource());
		// The start is mapped from the original text into the generated source before the
		// selection is made.
		IJavaElement selected[] = workingCopy.codeSelect(compiledSource.toSourceOffset(start), length, owner);
		if (selected.length != 1)
			return null;

		StringBuilder b = new StringBuilder();
		
		if (selected[0] instanceof IType) {
			b.append(((IType) selected[0]).getFullyQualifiedName('$').replace('.', '/'));
			b.append(".html");
		} else if (selected[0] instanceof IMember) {
			IMember member = (IMember) selected[0];
			
			b.append(member.getDeclaringType().getFullyQualifiedName('$').replace('.', '/'));
			b.append(".html#");
			b.append(member.getElementName());
			
			if (member instanceof IMethod) {
				IMethod method = (IMethod) member;
				b.append("(");
				String p[] = method.getParameterTypes();
				for (int i = 0; i < p.length; ++i) {
					b.append(Signature.toString(p[i]));
					if (i < p.length - 1) b.append(", ");
				}
				b.append(")");
			}
		} else {
			return null;
		}
		
		// Nested types were kept with $ so that the dot-to-slash step leaves them alone; this
		// final step turns each $ into a dot.
		return b.toString().replace('$', '.');
	}
	
	/**
	 * Converts a signature to readable form, for example Ljava.lang.String; to java.lang.String.
	 * formatName then keeps only the simple name, String.
	 */
	@Override
	public String resolveName(String name) {
		return Signature.toString(name);
	}

	@Override
	public String formatName(String name) {
		return Signature.getSimpleName(resolveName(name));
	}

	/**
	 * Creates the working copy on first use. Returns true only when a working copy with a buffer
	 * exists; an exception from refresh is passed on to the caller.
	 */
	private boolean ensureInitialized() throws Exception {
		if (workingCopy == null) refresh();
		return workingCopy != null && workingCopy.getBuffer() != null;
	}
	
	/**
	 * Completes at the original offset, mapped into the generated source. The collector filters
	 * the proposals and wraps them into the returned list, which stays empty if initialization
	 * fails.
	 */
	@Override
	public List getItems(ScriptSource requestContext, int offset) throws Exception {
		ArrayList list = new ArrayList();
		if (ensureInitialized()) {
			workingCopy.getBuffer().setContents(requestContext.buildSource());
			workingCopy.codeComplete(requestContext.toSourceOffset(offset), new ProposalCollector(this, list, requestContext));
		}
		return list;
	}
	
	/**
	 * Hides the Completion type itself, fields and methods declared in Completion or in the
	 * imported Script class, non-public fields and methods of other types that can be found, and
	 * every anonymous class declaration. It keeps members named class, members of types that are
	 * not found, proposals without a declaring type, and any proposal whose lookup fails.
	 */
	boolean shouldFilter(CompletionProposal proposal) {
		if (proposal.getKind() == CompletionProposal.TYPE_REF &&
				proposal.getSignature() != null) {
			return new String(proposal.getSignature()).equals("LCompletion;");
		} else if (proposal.getKind() == CompletionProposal.FIELD_REF || proposal.getKind() == CompletionProposal.METHOD_REF) {
			try {
				char declaringTypeName[] = getDeclaringTypeName(proposal);
				if (declaringTypeName == null) return false;
				String n = new String(declaringTypeName);
				if (n.equals("Completion") || n.equals(Script.class.getName()))
					return true;
				// The name from getDeclaringTypeName is dotted. A type outside the project's
				// classpath gives null, and the proposal is kept.
				IType type = workingCopy.getJavaProject().findType(n, (IProgressMonitor)null);
				if (type == null) return false;
				IMember member;
				if (proposal.getKind() == CompletionProposal.FIELD_REF) {
					member = type.getField(new String(proposal.getName()));
				} else {
					// Methods are matched by name and by the parameter types taken from the
					// proposal's signature. If the member's flags cannot be read, the inner catch
					// keeps the proposal.
					member = type.getMethod(new String(proposal.getName()), Signature.getParameterTypes(new String(proposal.getSignature())));
				}
				if (member.getElementName().equals("class"))
					return false;
				try {
					if (Modifier.isPublic(member.getFlags()))
						return false;
					return true;
				}
				catch (JavaModelException e) { return false; }
			} catch (JavaModelException e) {
				e.printStackTrace();
				return false;
			}
		} else if (proposal.getKind() == CompletionProposal.ANONYMOUS_CLASS_DECLARATION) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Opens the project, then creates or reuses the default package in the first package fragment
	 * root and takes a working copy of Completion.java under owner, so its problems reach
	 * problemCollector. The project needs at least one package fragment root. Calling this again
	 * replaces the working copy.
	 */
	@Override
	public void refresh() throws Exception {
		openProject();
		workingCopy = javaProject
				.getAllPackageFragmentRoots()[0]
						.createPackageFragment("", true, null).getCompilationUnit("Completion.java").getWorkingCopy(owner, null);
	}

	/**
	 * Creates the i4jdev project if it is missing, opens it, and adds the Java nature only when it
	 * is absent, so repeated calls reuse the same project.
	 */
	private void openProject() throws CoreException, IOException {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject project = workspaceRoot.getProject("i4jdev");
		if (!project.exists()) project.create(null);
		project.open(null);
		if (!project.hasNature("org.eclipse.jdt.core.javanature")) {
			addNature(project, "org.eclipse.jdt.core.javanature", null);
		}
		javaProject = JavaCore.create(project);
		javaProject.open(null);
	}
	
	/**
	 * Builds the raw classpath from the existing first entry, then a JRE container, then one
	 * library entry per ClasspathEntry with its optional source attachment; two libraries
	 * therefore give four entries. A full build follows. The project must already be open by
	 * refresh, and its raw classpath must have at least one entry.
	 */
	@Override
	public void saveItems(List classpath, File runtimeJRE) throws CoreException, IOException {
		IClasspathEntry entries[] = new IClasspathEntry[2 + classpath.size()];
		entries[0] = javaProject.getRawClasspath()[0];
		runtimeJRE = runtimeJRE.getCanonicalFile();
		// A new JRE entry is made when the canonical directory has changed or the classpath has no
		// second entry yet. Otherwise the old entry is copied over.
		if (!runtimeJRE.equals(lastJreLocation) || javaProject.getRawClasspath().length <= 1) {
			lastJreLocation = runtimeJRE;
			entries[1] = createJreEntry(runtimeJRE);
		} else {
			entries[1] = javaProject.getRawClasspath()[1];
		}

		for (int i = 0; i < classpath.size(); ++i) {
			File src = ((ClasspathEntry) classpath.get(i)).getSourceAttachment();
			entries[i + 2] = JavaCore.newLibraryEntry(
					new Path(((ClasspathEntry) classpath.get(i)).getLocation().getAbsoluteFile().toString()),
					src == null ? null : new Path(src.getAbsoluteFile().toString()),
					null);
		}
		javaProject.setRawClasspath(entries, null);
		javaProject.getProject().build(IncrementalProjectBuilder.FULL_BUILD, null);
	}
	
	/**
	 * Reuses a VM registered for the directory, or registers a new one. The install type is the
	 * macOS type on macOS and the standard type elsewhere; if no type matches, the first type is
	 * used. The new VM gets an unused timestamp id and the name i4j plus the directory name, with
	 * a counter added on a clash, so i4j jdk is followed by i4j jdk 1.
	 */
	private IClasspathEntry createJreEntry(File path) throws IOException {
		if (Util.isMacOS() && !path.getName().equals("Home")) {
			//on macOS the install location is the "Home" subdirectory
			path = new File(path, "Home");
		}
		Path p = new Path(path.getAbsolutePath());
		if (p.segmentCount() == 1) {
			//a single-segment path is resolved to its "jre" subdirectory
			p = new Path(new File(path, "jre").getAbsolutePath());
		}
		IVMInstall jre = JavaRuntime.getVMInstall(p);
		if (jre == null) {
			IVMInstallType types[] = JavaRuntime.getVMInstallTypes();
			IVMInstallType type = types[0];
			for (int i = 0; i < types.length; ++i) {
				if ((Util.isMacOS() && types[i].getClass().getName().endsWith("MacOSXVMInstallType")) || (!Util.isMacOS() && types[i].getClass().getName().endsWith("StandardVMType"))) {
					//prefer MacOSXVMInstallType on macOS
					//and StandardVMType on other platforms
					type = types[i];
				}
			}
			VMStandin vm = new VMStandin(type, uniqueVmName(type));
			File location = path.getCanonicalFile();

			String baseName = "i4j " + location.getName();
			String name = baseName;

			int i = 1;
			while (type.findVMInstallByName(name) != null) name = baseName + " " + (i++);

			vm.setName(name);
			vm.setInstallLocation(location);
			// Turns the standin into a VM install of the chosen type, which the container path
			// below refers to.
			jre = vm.convertToRealVM();
		}
		return JavaCore.newContainerEntry(
				JavaRuntime.newJREContainerPath(jre));
	}
	
	/**
	 * Takes the current time in milliseconds as the id and keeps reading the clock until no VM of
	 * this type has that id.
	 */
	private String uniqueVmName(IVMInstallType type) {
		String name;
		do {
			name = String.valueOf(System.currentTimeMillis());
		} while (type.findVMInstall(name) != null);
		return name;
	}

	
    /**
     * Appends the nature to the project description and writes it back with FORCE. If writing
     * fails, the error is printed and the project stays without the nature.
     */
    private void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
        IProjectDescription description= project.getDescription();
        String[] prevNatures= description.getNatureIds();
        String[] newNatures= new String[prevNatures.length + 1];
        System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
        newNatures[prevNatures.length]= natureId;
        description.setNatureIds(newNatures);

		try {
			project.setDescription(description,
					IResource.FORCE, monitor);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the name of the type where the proposed element is declared,
     * or null if the proposal has none.
     */
    private static char[] getDeclaringTypeName(CompletionProposal proposal) {
        // Member-like kinds convert their declaration signature to a dotted name and fall back to
        // java.lang.Object when it is missing. Package references return the declaration signature
        // unchanged, and type references return their own signature as a dotted name.
        switch (proposal.getKind()) {
            case CompletionProposal.ANONYMOUS_CLASS_DECLARATION:
            case CompletionProposal.FIELD_REF:
            case CompletionProposal.METHOD_REF:
            case CompletionProposal.METHOD_DECLARATION:
            case CompletionProposal.POTENTIAL_METHOD_DECLARATION:
            case CompletionProposal.METHOD_NAME_REFERENCE:
            case CompletionProposal.ANNOTATION_ATTRIBUTE_REF:
            case CompletionProposal.JAVADOC_FIELD_REF:
            case CompletionProposal.JAVADOC_METHOD_REF:
            case CompletionProposal.JAVADOC_VALUE_REF:
            	{
                    char[] name =  proposal.getDeclarationSignature();
                    if (name == null) return "java.lang.Object".toCharArray();
                    return Signature.toCharArray(name);
                }

            case CompletionProposal.KEYWORD:
        	case CompletionProposal.LABEL_REF:
        	case CompletionProposal.LOCAL_VARIABLE_REF:
        	case CompletionProposal.VARIABLE_DECLARATION:
        	case CompletionProposal.JAVADOC_PARAM_REF:
        	case CompletionProposal.JAVADOC_BLOCK_TAG:
        	case CompletionProposal.JAVADOC_INLINE_TAG:
                return null;

            case CompletionProposal.PACKAGE_REF:
                return proposal.getDeclarationSignature();

            case CompletionProposal.TYPE_REF:
            case CompletionProposal.JAVADOC_TYPE_REF:
                return Signature.toCharArray(proposal.getSignature());

            default:
                return null;
        }
    }
}
