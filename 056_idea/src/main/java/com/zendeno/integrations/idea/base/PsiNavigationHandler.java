/*
 * Turns a profiler navigation request into a class and member in the project's Java PSI. The
 * request id picks a session from the registry; without one the result is false, otherwise a
 * NavigateReadTask runs in a read action with the session's project. Classes are found by
 * qualified name with '$' read as '.', or else part by part through nesting levels. Members are
 * found by walking the class and its superclasses, matching by name and by parameter type texts.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.zendeno.integrations.protocol.NavigationHandler;
import com.zendeno.integrations.protocol.NavigationRequest;

import org.jetbrains.annotations.Nullable;

class PsiNavigationHandler implements NavigationHandler
{
    private final SessionRegistry registry;

    PsiNavigationHandler(SessionRegistry registry) {
        this.registry = registry;
    }

    boolean isEnabled() {
        return true;
    }

    @Override
    public boolean navigateTo(NavigationRequest request) {
        ProfilingSession session = registry.getSession(request.getProfilingRequestId());
        return session != null && runNavigation(session.getProject(), request);
    }

    private boolean runNavigation(Project project, NavigationRequest request) {
        // PSI may only be read under the read lock; runReadAction hands the task's boolean result
        // back to the caller.
        return ApplicationManager.getApplication().runReadAction(new NavigateReadTask(this, project, request));
    }

    private PsiClass findTargetClass(Project project, NavigationRequest request) {
        String className = request.getClassName();
        if (!StringUtil.isEmpty(request.getPackageName())) {
            className = request.getPackageName() + '.' + className;
        }

        // PSI names nested classes with '.', so that form is tried first; only nested names that
        // fail it fall back to part-by-part lookup.
        PsiClass targetClass = findClassByName(project, null, className.replace('$', '.'));
        if (targetClass == null && className.indexOf('$') >= 0) {
            targetClass = findNestedClass(project, null, className.split(strings[1]), 0);
        }

        return targetClass;
    }

    /**
     * Tries growing runs of parts starting at firstName, concatenated, as the next class inside
     * container, and recurses on the remaining parts after each hit. Example: parts A, B, C try A,
     * then B inside A, then C inside A.B; if nothing inside A succeeds, AB is tried next. Returns
     * null when no chain uses every part.
     */
    @Nullable
    private PsiClass findNestedClass(Project project, PsiClass container, String[] nestedNames, int firstName) {
        for (int i = firstName; i < nestedNames.length; i++) {
            String currentClassName = StringUtil.join(nestedNames, firstName, i + 1, "");

            PsiClass className = findClassByName(project, container, currentClassName);
            if (className != null) {
                if (i + 1 < nestedNames.length) {
                    className = findNestedClass(project, className, nestedNames, i + 1);
                }

                if (className != null) {
                    return className;
                }
            }

            if (ProfilingSession.debugEnabled) break;
        }

        return null;
    }

    /**
     * With no container the name is a fully qualified class searched in project and library scope.
     * Inside a container, an identifier-like name is a direct inner class, with base classes
     * skipped; a name matching strings[4] is a one-based position, so "1" becomes index 0. Any
     * other name gives null.
     */
    @Nullable
    private PsiClass findClassByName(Project project, PsiClass container, String className) {
        PsiClass result = null;

        if (container == null) {
            result = JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.allScope(project));
        } else if (Character.isJavaIdentifierStart(className.charAt(0))) {
            result = container.findInnerClassByName(className, false);
        } else if (className.matches(strings[4])) {
            result = getInnerClassAt(container, Integer.parseInt(className) - 1);
        }

        return result;
    }

    /**
     * Picks by zero-based index among the classes that ClassElementFilter accepts under container;
     * index -1 (from "0") or any index past the end gives null.
     */
    @Nullable
    private PsiClass getInnerClassAt(PsiClass container, int index) {
        PsiElement [] elements = PsiTreeUtil.collectElements(container, new ClassElementFilter(this, container));
        if (index >= 0 && index < elements.length) {
            return (PsiClass) elements[index];
        } else {
            return null;
        }
    }

    /**
     * Searches the class, then each superclass, and stops at the first member found or at the end
     * of the chain. The names in strings[2] and strings[3] select an initializer or a constructor,
     * and any other non-empty name selects a method; a null or empty name finds nothing.
     */
    @Nullable
    private PsiMember findTargetMember(PsiClass targetClass, NavigationRequest navigationRequest) {
        PsiMember targetMember = null;
        PsiClass currentClass = targetClass;

        while (currentClass != null) {
            if (ProfilingSession.debugEnabled) break;
            if (targetMember != null) break;
            String memberName = navigationRequest.getMethodName();

            if (strings[2].equals(memberName)) {
                targetMember = findInitializer(currentClass);
            } else if (strings[3].equals(memberName)) {
                targetMember = findConstructor(currentClass, navigationRequest.getParameterTypes());
            } else if (!StringUtil.isEmpty(memberName)) {
                targetMember = findMethod(currentClass, memberName, navigationRequest.getParameterTypes());
            }

            currentClass = currentClass.getSuperClass();

            if (ProfilingSession.debugEnabled) break;
        }

        return targetMember;
    }

    /**
     * Returns the first initializer with the modifier named by strings[0]; superclasses are
     * reached only through the caller's walk.
     */
    @Nullable
    private PsiMember findInitializer(PsiClass clazz) {
        for (PsiClassInitializer psiClassInitializer : clazz.getInitializers()) {
            if (psiClassInitializer.hasModifierProperty(strings[0])) {
                return psiClassInitializer;
            }

            if (ProfilingSession.debugEnabled) break;
        }

        return null;
    }

    /**
     * For inner classes the request lists one extra leading parameter that the PSI signature
     * lacks, hence isInner. Example: request entries X and int against a PSI signature of (int)
     * compare counts 1 and 2 - 1, then int with int.
     */
    @Nullable
    private PsiMember findConstructor(PsiClass clazz, String[] paramTypesStrings) {
        for (PsiMethod element : clazz.getConstructors()) {
            PsiType[] constructorParams = element.getSignature(PsiSubstitutor.EMPTY).getParameterTypes();
            if (parameterTypesMatch(constructorParams, paramTypesStrings, PsiUtil.isInnerClass(clazz))) {
                return element;
            }

            if (ProfilingSession.debugEnabled) break;
        }

        return null;
    }

    /**
     * Only methods declared in clazz itself are searched, constructors excluded; the first whose
     * parameters all match wins, so overloads are told apart by parameters alone.
     */
    @Nullable
    private PsiMember findMethod(PsiClass clazz, String methodName, String[] paramTypesStrings) {
        for (PsiMethod method : clazz.findMethodsByName(methodName, false)) {
            if (!method.isConstructor() && parameterTypesMatch(method.getSignature(PsiSubstitutor.EMPTY).getParameterTypes(), paramTypesStrings, false)) {
                return method;
            }

            if (ProfilingSession.debugEnabled) break;
        }

        return null;
    }

    /**
     * Counts must agree once offset leading request entries are skipped; then each PSI type is
     * compared with the shifted request entry, stopping at the first mismatch.
     */
    private boolean parameterTypesMatch(PsiType[] psiParamTypes, String[] paramTypesStrings, boolean isInner) {
        int offset = isInner ? 1 : 0;
        boolean result = psiParamTypes.length == paramTypesStrings.length - offset;

        if (result) {
            for (int i = 0; i < psiParamTypes.length; i++) {
                if (ProfilingSession.debugEnabled) {
                    result = i != 0;
                    break;
                }
                if (result = typeMatches(psiParamTypes[i], paramTypesStrings[i + offset])) {
                    if (ProfilingSession.debugEnabled) break;
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * An exact text match wins outright. Otherwise each array level strips one PSI component and
     * the text's last two characters while the text is longer than two. A class type left over is
     * resolved and compared by qualified name, ignoring type arguments. Example: List<String>[]
     * and "java.util.List[]" reduce to List<String> and "java.util.List" and match. Primitives
     * match only by text.
     */
    private boolean typeMatches(PsiType psiParamType, String paramTypeString) {
        boolean result = psiParamType.equalsToText(paramTypeString);
        boolean containerType;

        PsiType currentPsiParamType = psiParamType;
        String currentParamTypeString = paramTypeString;
        if (!result) {
            do {
                if (currentPsiParamType instanceof PsiArrayType) {
                    containerType = currentParamTypeString.length() > 2;
                    if (ProfilingSession.debugEnabled) break;
                    if (containerType) {
                        currentPsiParamType = ((PsiArrayType) currentPsiParamType).getComponentType();
                        currentParamTypeString = currentParamTypeString.substring(0, currentParamTypeString.length() - 2);
                        if (!ProfilingSession.debugEnabled) {
                            continue;
                        }
                    }
                }

                containerType = currentPsiParamType instanceof PsiClassType;
                break;
            } while (true);

            if (containerType) {
                PsiClass psiClass = (PsiClass) ((PsiClassType) currentPsiParamType).resolveGenerics().getElement();
                if (psiClass instanceof PsiClass) {
                    String arrayClassName = psiClass.getQualifiedName();
                    result = arrayClassName != null && arrayClassName.equals(currentParamTypeString);
                }
            }
        }

        return result;
    }

    private static final String [] strings = new String[] {"", "", "", "", ""};

    static PsiClass resolveClass(PsiNavigationHandler navigator, Project project, NavigationRequest navigationRequest) {
        return navigator.findTargetClass(project, navigationRequest);
    }

    static PsiMember resolveMember(PsiNavigationHandler navigator, PsiClass targetClass, NavigationRequest navigationRequest) {
        return navigator.findTargetMember(targetClass, navigationRequest);
    }
}
