/*
 * Final step of the JVM search wizard. It shows the found JVMs in a nested JvmListPanel built
 * without edit or search, and on merge folds them into the owning panel's list. Matching is by
 * path: an existing entry with the same path takes the found data but keeps its own name, while
 * new paths are appended. The search text then picks a name for the owner's filter before the
 * merged list is written back with setJvms.
 */
package com.zendeno.frontend.jvmsettings.dialogs;

import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmsettings.JvmListPanel;
import com.zendeno.frontend.jvmsettings.JvmWizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FoundJvmsDialog extends AbstractJvmDialog
{
    private static final String className = FoundJvmsDialog.class.getName();

    private JvmListPanel jvmList;
    /**
     * Starts empty and is replaced, not copied, by setResults.
     */
    private List<JvmInfo> foundJvms;
    private String searchText;
    private JvmListPanel owner;

    public FoundJvmsDialog(JvmWizard jvmWizard, JvmListPanel owner)
    {
        super(jvmWizard, className);
        this.owner = owner;
        foundJvms = new ArrayList<>();
        init();
    }

    public void setResults(List<JvmInfo> foundJvms, String searchText)
    {
        this.foundJvms = foundJvms;
        this.searchText = searchText;
        jvmList.setJvms(this.foundJvms);
    }

    /**
     * Merges the JVMs in this dialog's list into the owner's list of JVMs and updates the
     * owner's filter for the search text.
     */
    public void mergeFoundJvms()
    {
        // getJvms builds a new list, so entries appended by mergeJvm reach the owner only through
        // the setJvms call at the end.
        List<JvmInfo> originalJvms = this.owner.getJvms();
        List<JvmInfo> resultingJvms = jvmList.getJvms();

        for (JvmInfo foundJvm : resultingJvms)
        {
            mergeJvm(foundJvm, originalJvms);
        }

        // A null search text also enters this branch but matches no name, so the filter stays
        // unchanged.
        if (!"".equals(searchText))
        {
            // Example: the owner has "MyJDK" at path P, and the search found "jdk17" at P.
            // Searching "jdk17" misses the owner's names and hits the found list, and resolveName
            // maps P back to "MyJDK", since the merge kept that name.
            JvmInfo result = findByName(searchText, originalJvms);
            if (result != null)
            {
                String selectionText = resolveName(result, originalJvms);
                this.owner.setFilter(selectionText);
            }
            else
            {
                result = findByName(searchText, resultingJvms);
                if (result != null)
                {
                    String selectionText = resolveName(result, originalJvms);
                    this.owner.setFilter(selectionText);
                }
            }
        }
        this.owner.setJvms(originalJvms);
    }

    private String resolveName(JvmInfo jvmInfo, Collection<JvmInfo> jvms)
    {
        String name = findNameByPath(jvmInfo.getPath(), jvms);
        // Prefers the owner's name for the same path and falls back to the entry's own name.
        return name != null ? name : jvmInfo.getName();
    }

    private String findNameByPath(String searchString, Collection<JvmInfo> jvms)
    {
        for (JvmInfo jvm : jvms)
        {
            if (jvm.getPath().equals(searchString))
            {
                return jvm.getName();
            }
        }
        return null;
    }

    private JvmInfo findByName(String searchString, List<JvmInfo> jvms)
    {
        for (JvmInfo jvm : jvms)
        {
            if (jvm.getName().equals(searchString))
            {
                return jvm;
            }
        }
        return null;
    }

    private void mergeJvm(JvmInfo jvmInfo, List<JvmInfo> resultingJvms)
    {
        for (JvmInfo info : resultingJvms)
        {
            if (info.getPath().equals(jvmInfo.getPath()))
            {
                // The existing name is saved before copyFrom and restored after it, so names
                // already in the owner survive a merge.
                String originalName = info.getName();
                ((JreInstall)info).copyFrom((JreInstall)jvmInfo);
                ((JreInstall)info).setName(originalName);
                return;
            }
        }
        // Paths not yet known are appended, putting the found object itself into the owner's list.
        resultingJvms.add(jvmInfo);
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("check.found.jvms.label");
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        jvmList = new JvmListPanel(getWizardPanel(), false, false);

        // Last step: no way back, no next step, only finish.
        backButton.setVisible(false);
        nextButton.setEnabled(false);
        finishButton.setEnabled(true);
    }

    @Override
    protected JPanel createContentPanel()
    {
        JPanel contentPanel = new JPanel(new MigLayout(
                "insets 0, wrap",
                "[grow]",
                "[]para[grow]"
        ));

        contentPanel.add(new HtmlTextPane(FrontendMessages.getText("jvm.search.result",
                "Please check the found JVMs which are displayed below and name them appropriately. " +
                        "On finishing the dialog they will be merged into the existing list of JVMs.")),
                "growx"
        );

        contentPanel.add(jvmList, "grow");
        return contentPanel;
    }
}
