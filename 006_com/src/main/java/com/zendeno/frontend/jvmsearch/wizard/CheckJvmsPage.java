/*
 * Shows the found JVMs in a non-editable JvmListPanel and, on finish, merges them into the main
 * panel's list. loadFoundJvms fills the table from the search results. mergeIntoJvmList then
 * matches each found JVM by key against the main list, updates matches in place or appends new
 * entries, may update the main panel's search directory value, and writes the combined list back.
 */
package com.zendeno.frontend.jvmsearch.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.jvmsearch.JvmListPanel;
import com.zendeno.frontend.jvmsearch.JvmSearchWizard;
import com.zendeno.export.JreInstall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Final page of the JVM search wizard. Displays a list of found JVMs which can
 * be edited before merging them into the existing JVM list.
 */
public class CheckJvmsPage extends SearchWizardPage
{
    private static final String PAGE_NAME = CheckJvmsPage.class.getName();

    private JvmListPanel foundJvmsPanel;
    private List foundJvms;
    /**
     * Name of the JVM to pick after merging; it stays null until loadFoundJvms runs, and a null
     * value matches no JVM name, so nothing is picked.
     */
    private String jvmNameToSelect;
    private JvmListPanel jvmListPanel;

    public CheckJvmsPage(JvmSearchWizard wizard, JvmListPanel jvmListPanel)
    {
        super(wizard, PAGE_NAME);
        this.jvmListPanel = jvmListPanel;
        this.foundJvms = new ArrayList();

        setupGui();
    }

    public void loadFoundJvms(List jvms, String jvmNameToSelect)
    {
        this.foundJvms = jvms;
        this.jvmNameToSelect = jvmNameToSelect;
        foundJvmsPanel.setJvmList(foundJvms);
    }

    public void mergeIntoJvmList()
    {
        // Reads the main panel's JVMs into a fresh list, merges into it, and writes it back with
        // setJvmList at the end.
        List jvms = jvmListPanel.getJvmList();
        // Reads the rows currently in this page's table.
        for (Iterator i = foundJvmsPanel.getJvmList().iterator(); i.hasNext();)
        {
            JreInstall jvm = (JreInstall) i.next();
            mergeJvm(jvm, jvms);
        }

        // if the current selection is not in the list, select the JVM reported by the search
        if (findJvmByName(jvmListPanel.getSearchDirectory(), jvms) == null && !"".equals(jvmNameToSelect))
        {
            JreInstall selectedJvm = findJvmByName(jvmNameToSelect, jvms);
            if (selectedJvm != null)
            {
                String key = selectedJvm.getKey();
                // Maps the chosen JVM's key back to the first name in the list with that key,
                // falling back to jvmNameToSelect itself.
                String savedJvmName = findNameByKey(key, jvms);
                if (savedJvmName == null)
                    savedJvmName = jvmNameToSelect;
                jvmListPanel.setSearchDirectory(savedJvmName);
            }
        }

        jvmListPanel.setJvmList(jvms);
    }

    /**
     * Returns the first JVM whose name equals the given one, or null; each JVM in the list needs a
     * non-null name.
     */
    private JreInstall findJvmByName(String name, List list)
    {
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            JreInstall jvm = (JreInstall) i.next();
            if (jvm.getName().equals(name)) return jvm;
        }
        return null;
    }

    /**
     * Returns the first name whose key equals the given one, or null.
     */
    public String findNameByKey(String key, List list)
    {
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            JreInstall jvm = (JreInstall) i.next();
            if (jvm.getKey().equals(key)) return jvm.getName();
        }
        return null;
    }

    /**
     * A found JVM whose key is already present overwrites that entry's data but keeps its name.
     * For example, an existing entry named Default with key K and a found jdk-17 with key K yield
     * one entry named Default holding the found data. Only the first matching entry is updated,
     * and a new key is appended.
     */
    private void mergeJvm(JreInstall newJvm, List tgtJvmList)
    {
        for (Iterator i = tgtJvmList.iterator(); i.hasNext();)
        {
            JreInstall oldJvm = (JreInstall) i.next();
            if (oldJvm.getKey().equals(newJvm.getKey()))
            {
                String oldName = oldJvm.getName();
                oldJvm.copyFrom(newJvm);
                oldJvm.setName(oldName);
                return;
            }
        }

        // newJvm not found in the target list
        tgtJvmList.add(newJvm);
    }

    @Override
    protected String getHeading()
    {
        return "Check found Java virtual machines";
    }

    @Override
    protected void initialize()
    {
        super.initialize();

        // Built non-editable and with the search button hidden.
        foundJvmsPanel = new JvmListPanel(getWizard(), false, false);

        // As the last page, it hides back, disables next and enables finish.
        backButton.setVisible(false);
        nextButton.setEnabled(false);
        finishButton.setEnabled(true);
    }

    @Override
    protected JPanel createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
        panel.add(new WrappingTextLabel("Please check the found JVMs which are displayed below and name them appropriately. On finishing the dialog they will be merged into the existing list of JVMs."),
                "growx");
        panel.add(this.foundJvmsPanel, "grow");
        return panel;
    }
}
