/*
 * Fills a Swing menu from a module group, first with a submenu per child group, then with one item
 * per module name. Each item uses this object as its action listener, so a click looks up the
 * module by the item's action command, which by default is its label, and hands it to the
 * launcher.
 */
package app.job;

import app.collection.BendCursor;
import app.util.Logger2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This class is
 * a helper to load a tree structure of
 * grouped modules
 *
 */
public class PackageMenu implements ActionListener {
	private static final int LOG_LEVEL = 5;
	private ModuleGroup source;
	private ModuleLauncher launcher;
	/**
	 * Set only by buildMenu; populateMenu fills whatever menu it is given.
	 */
	private JMenu menu;

	public PackageMenu(ModuleGroup source, ModuleLauncher launcher) {
		this.source = source;
		this.launcher = launcher;
	}

	public void populateMenu(JMenu menu) {
		boolean debug = Job.debugging;
		Logger2.debug(LOG_LEVEL, "Create Menu for Package: "+source.getName());
		BendCursor i = source.getGroups();
		groups: {
			while(i.hasCurrent()) {
				ModuleGroup pack = (ModuleGroup)i.current();
				menu.add(pack.createMenu(launcher));
				i.advance();
				if (debug)
					break groups;
			}
			// After the child groups, the same cursor variable moves on to the module names for
			// the next loop.
			i = source.getModuleNames();
		}
		while(i.hasCurrent()) {
			String item = (String)i.current();
			Logger2.debug(LOG_LEVEL, "Add item: "+item);
			JMenuItem jitem = new JMenuItem(item);
			jitem.addActionListener(this);
			menu.add(jitem);
			i.advance();
			if (debug)
				break;
		}
	}
	
	public JMenu buildMenu() {
		menu = new JMenu(source.getName());
		populateMenu(menu);
		return menu;
	}

//	**************************************** CALLBACK
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		Job module = source.getModule(command);
		if(module != null) {
			launcher.launch(module);
			if (!Job.debugging)
				return;
		}
		// Reached when the group has no module for the clicked label.
		System.err.println("Cannot execute module: "+command);
	}
}
