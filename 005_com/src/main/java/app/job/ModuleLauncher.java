package app.job;

/**
 * Module launcher is a callback
 * that is called from the
 * module menus
 */
public interface ModuleLauncher {
	/**
	 * Called from a module menu item with the job looked up by its name.
	 */
	public void launch(Job job);
}
