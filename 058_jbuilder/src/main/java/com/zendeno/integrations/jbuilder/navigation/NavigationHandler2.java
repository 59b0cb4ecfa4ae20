/*
 * Opens the source of a class, constructor or method named in a NavigationRequest inside the
 * JBuilder IDE. navigateTo resolves the names through the project's JotPackages, narrowing to a
 * nested class and an overload where it can. It then maps the class to a project node by its file
 * URL and passes everything to revealNode, which activates the node and moves the caret on the
 * Swing event thread. The handler also holds the project, a creation timestamp and a
 * caller-supplied Process for its getters.
 */
package com.zendeno.integrations.jbuilder.navigation;

import com.borland.jbuilder.jot.JotClass;
import com.borland.jbuilder.jot.JotClassSource;
import com.borland.jbuilder.jot.JotInnerClass;
import com.borland.jbuilder.jot.JotMethod;
import com.borland.jbuilder.jot.JotMethodSource;
import com.borland.jbuilder.jot.JotPackages;
import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Node;
import com.borland.primetime.vfs.Url;
import com.borland.primetime.viewer.AbstractTextNodeViewer;
import com.zendeno.integrations.protocol.NavigationRequest;

import javax.swing.SwingUtilities;

public class NavigationHandler2
{
    private JBProject project;
    /**
     * Milliseconds since the epoch at construction, kept as a decimal string.
     */
    private String startTime;
    private Process process;

    public NavigationHandler2(JBProject project)
    {
        this.project = project;
        startTime = String.valueOf(System.currentTimeMillis());
    }

    public String getStartTime()
    {
        return startTime;
    }

    public Process getProcess()
    {
        return process;
    }

    public JBProject getProject()
    {
        return project;
    }

    public void setProcess(Process process)
    {
        this.process = process;
    }

    /**
     * Returns false when the class can't be found or any step throws. True only means the reveal
     * was queued, since revealNode runs later and may still give up.
     */
    public boolean navigateTo(NavigationRequest request)
    {
        try {
            Browser browser = Browser.getActiveBrowser();
            String packageName = request.getPackageName();
            String className = request.getClassName();
            String fullClassName =
                (packageName.length() == 0) ? className : packageName + '.' + className;
            // nested classes are resolved through their top-level class
            String innerClassName = null;
            // For package "a.b" and class "Outer$Inner", innerClassName becomes "a.b.Outer.Inner"
            // and the lookup uses "a.b.Outer". A '$' at index 0 is not treated as nesting.
            if (fullClassName.indexOf('$') > 0) {
                innerClassName = fullClassName.replace('$', '.');
                fullClassName = fullClassName.substring(0, fullClassName.indexOf('$'));
            }
            JotPackages jotPackages = project.getJotPackages();
            JotClass targetClass = jotPackages.getClass(fullClassName, 2);
            if (targetClass == null) {
                return false;
            }
            if (innerClassName != null) {
                JotClass[] innerClasses = targetClass.getInnerClasses();
                if (innerClasses != null) {
                    // There is no break, so the last name match wins; with no match the top-level
                    // class stays the target.
                    for (int i = 0; i < innerClasses.length; i++) {
                        JotClass ic = innerClasses[i];
                        if (ic.getName().equals(innerClassName)) {
                            targetClass = ic;
                        }
                    }
                }
            }
            JotMethod targetMethod = null;
            if (request.getMethodName() != null) {
                String[] parameterTypes = request.getParameterTypes();
                JotClass[] argumentClasses = new JotClass[parameterTypes.length];
                boolean success = true;
                // Every parameter type must resolve; if one doesn't, the method stays null and
                // navigation falls back to the class itself.
                for (int i = 0; i < argumentClasses.length; i++) {
                    argumentClasses[i] = jotPackages.getClass(parameterTypes[i], 1);
                    if (argumentClasses[i] == null) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    targetMethod = lookupMethod(targetClass, request.getMethodName(), argumentClasses);
                }
            }
            Url url;
            // Source classes report their declaring file, while other classes use getFile.
            if (targetClass instanceof JotClassSource) {
                url = ((JotClassSource)targetClass).getDeclaringFile().getUrl();
            } else {
                url = targetClass.getFile().getUrl();
            }
            Node node = project.getNode(url);
            revealNode(browser, node, targetClass, targetMethod);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private JotMethod lookupMethod(JotClass jc, String methodName, JotClass[] argumentClasses)
    {
        JotMethod result = null;

        // "<init>" selects a constructor; ordinary methods are looked up among declared methods
        // first, then through getMethod when none is declared.
        if (methodName.equals("<init>")) {
            result = jc.getDeclaredConstructor(argumentClasses);
        } else {
            result = jc.getDeclaredMethod(methodName, argumentClasses);
            if (result == null) {
                result = jc.getMethod(methodName, argumentClasses);
            }
        }
        return result;
    }

    private void revealNode(final Browser browser, final Node node,
                            final JotClass jotClass, final JotMethod method) throws Exception
    {
        // Deferred to the event dispatch thread because it drives Swing UI; navigateTo has already
        // returned by the time this runs.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run()
                {
                    try {
                        browser.setActiveNode(node, true);
                    } catch (Exception e) {
                        // If the node can't be activated, the caret isn't moved and the browser
                        // isn't raised.
                        return;
                    }
                    // Zero means no target offset. The method's source start wins, else an inner
                    // source class's start; a top-level class leaves the caret where the editor
                    // opens, and a real offset of 0 is skipped too.
                    int gotoPosition = 0;
                    if (method != null && method instanceof JotMethodSource) {
                        JotMethodSource jms = (JotMethodSource)method;
                        gotoPosition = jms.getStartPosition();
                    } else if (jotClass instanceof JotInnerClass && jotClass instanceof JotClassSource) {
                        JotClassSource jcs = (JotClassSource)jotClass;
                        gotoPosition = jcs.getStartPosition();
                    }

                    if (gotoPosition != 0) {
                        AbstractTextNodeViewer viewer =
                            (AbstractTextNodeViewer)browser.getViewerOfType(node, AbstractTextNodeViewer.class);
                        viewer.getEditor().gotoOffset(gotoPosition);
                    }
                    browser.toFront();
                }
            }
        );
    }
}
