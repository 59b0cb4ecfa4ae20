/*
 * Class chooser dialog listing the classes on the wizard's class path that derive from
 * Interceptor. The class path is scanned again only when nothing has been found yet or the path
 * differs from the last one scanned; otherwise the previous result is reused. A Refresh button
 * beside the standard buttons reloads the list, and an empty result shows a warning instead of a
 * list.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.FrontendUtil;
import com.common.gui.chooser.ArchiveEntry;
import com.common.gui.chooser.ClassFilter;
import com.common.gui.chooser.ClassPath;
import com.common.gui.chooser.DirectoryEntry;
import com.selmevel.ui.chooser.FoundClassesDialog;
import com.common.gui.chooser.Icons;
import com.common.gui.chooser.Model;
import com.common.gui.chooser.ModelFilter;
import com.common.gui.chooser.SearchResult;
import com.app.ui.BaseDialog;
import com.zendeno.api.agent.interceptor.Interceptor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class InterceptorPage extends FoundClassesDialog
{
	private static final String WIZARD_KEY = "zendeno.sessions.triggers.wizard";

	private ActionsMenu wizardContext;

	/**
	 * Copy of the path used for the last scan, compared with the wizard's current path to decide
	 * whether to scan again.
	 */
	private List<String> classPath;
	private JButton refreshButton;

	private ClassFilter classTree;

	public InterceptorPage(ActionsMenu wizardContext)
	{
		super((BaseDialog)wizardContext.getContext().getWizard().getOwnerDialog());

		this.wizardContext = wizardContext;

		// Filter that matches classes derived from Interceptor; every search uses it.
		classTree = new ModelFilter(this, Arrays.asList(new Model[] { new Model(Interceptor.class, Model.Mode.DERIVED) } ));
	}

	protected String getHelpKey()
	{
		return WIZARD_KEY;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == refreshButton)
			reload();
		else
			super.actionPerformed(e);
	}

	public SearchResult buildClassTree()
	{
		List<String> newPath = wizardContext.getContext().getWizard().getClassPath();

		// Search again only if nothing was found yet or the class path has changed
		if (getListModel().getSize() == 0 || !newPath.equals(classPath))
		{
			// Copied, so later changes to the wizard's list cannot alter the value kept for
			// comparison.
			classPath = new ArrayList<String>(newPath);

			ClassPath cp = new ClassPath();

			for (String entry : newPath)
			{
				File currentDir;

				try
				{
					// An entry whose canonical path cannot be resolved is skipped and does not
					// fail the search.
					currentDir = new File(entry).getCanonicalFile();
				}
				catch (IOException ioexc)
				{
					continue;
				}

				// Anything that is not a directory, including a path that does not exist, is added
				// as an archive; for example "lib/a.jar" becomes an ArchiveEntry and an existing
				// "classes" folder becomes a DirectoryEntry.
				if (currentDir.isDirectory())
				{
					DirectoryEntry folderCP = new DirectoryEntry();

					folderCP.setPath(currentDir.getPath());

					cp.addEntry(folderCP);
				}
				else
				{
					ArchiveEntry jar = new ArchiveEntry();

					jar.setPath(currentDir.getPath());

					cp.addEntry(jar);
				}
			}

			return super.search(cp, classTree, "Select an interceptor class from your class path", "Classes derived from " + Interceptor.class.getName() + ":", false);
		}
		else
			return shouldShowResult() ? getLastResult() : null;
	}

	protected void createButtons()
	{
		super.createButtons();

		refreshButton = new JButton("Refresh", Icons.REFRESH_ICON);
	}

	protected void addListeners()
	{
		super.addListeners();

		// Must run after createButtons, because refreshButton is assigned there.
		refreshButton.addActionListener(this);
	}

	protected JComponent createExtraComponent()
	{
		return refreshButton;
	}

	protected boolean shouldShowResult()
	{
		// When the list is empty, shows the warning and returns false, so buildClassTree returns
		// no result.
		if (getListModel().getSize() == 0)
		{
			Window parent = getParentWindow();

			FrontendUtil.showMessage(parent,
											"<html>Your classpath does not contain any classes that are derived from<br><br><b>" +
											Interceptor.class.getName() +
											"</b><br><br>" +
											"Please check your class path.",
											JOptionPane.WARNING_MESSAGE);

			return false;
		}

		return true;
	}
}
