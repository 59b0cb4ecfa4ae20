package app.job;

import app.canvas.DrawingView;
import app.canvas.Overlay;
import app.canvas.ToolOwner;
import app.filter.Config;
import app.filter.ConfigReader;
import app.util.ItemList;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

/**
 * The
 * abstract
 * class for a task performed on a
 * context.
 */
public abstract class Job {
	// *****************************************************************************
	// STATE
	public final static short STATE_READY = 0;
	public final static short STATE_RUNNING = 1;
	public final static short STATE_DONE = 2;

	/** Module name */
	private String name;
	private String description;
	private String group;
	private ItemList items = new ItemList();
	/** the context this Job runs in. */
	private Overlay context;
	/** initialization configuration */
	private Config config;
	private short state;
	protected final ListenerList listeners;
	private boolean ready;
	public static boolean debugging = false;

	// *****************************************************************************
	// METHODS
	public Job(String name, String description, String group) {
		this.name = name;
		this.description = description;
		this.group = group;
		listeners = new ListenerList(this);
		ready = true;
	}

	public Job(String name) {
		this(name, "", "");
	}

	// **************************************** CONFIG
	/**
	 * Return the module name, e.g. for generating menu items.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getGroup() {
		return group;
	}

	protected ItemList getItems() {
		return items;
	}

	// **************************************** JOB
	/**
	 * Set/get the job context.
	 */
	protected Overlay getContext() {
		return context;
	}

	public void setContext(Overlay context) {
		this.context = context;
	}

	// **************************************** LISTENERS
	public void addListener(ModuleListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ModuleListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Return listeners that are registered for events.
	 */
	public ModuleListener[] getListeners() {
		return listeners.getListeners();
	}

	// **************************************** HOST
	/**
	 * Return the tool owner of the current context.
	 */
	protected ToolOwner getHost() {
		ToolOwner host = getContext().getToolOwner();
		return host;
	}

	protected DrawingView getEditor() {
		ToolOwner host = getContext().getToolOwner();
		if (host instanceof DrawingView)
			return (DrawingView) host;
		else
			return null;
	}

	
	protected void flushEditor() {
		ToolOwner host = getContext().getToolOwner();
		if(host instanceof DrawingView)
		 ((DrawingView)host).flush();
	}


	// **************************************** CONFIG
	/**
	 * return a config object if the Job supports configuration (return null if
	 * no configuration is supported). A config that has no source yet is
	 * initialized from the resource bundle first.
	 */
	public Config getConfig() {
		if (config == null) {
			config = createConfig();
		}
		// A config with no source is loaded on every call until loading sets one, including
		// configs passed to setConfig.
		if(config != null && config.getSource() == null)
		    initConfig(config);
		return config;
	}

	/**
	 * Loads the configuration from the resource bundle of the nearest class in
	 * the hierarchy of this Job that has one.
	 */
	protected void initConfig(Config config) {
		ConfigReader reader = new ConfigReader();
		Class<?> aClass = getClass();
		// Walks up the class chain; the first class whose bundle loads wins, and if none has a
		// bundle the config is left as is.
		while (aClass != null) {
			try {
				reader.setBundle(aClass.getName());
				config.load(reader);
				return;
			} catch (MissingResourceException ex) {
				aClass = aClass.getSuperclass();
			}
		}
	}

	/**
	 * This method is invoked by getConfig() when no config is set. By default
	 * the method will return null. It must be overriden by Jobs with an
	 * associated config table.
	 */
	protected Config createConfig() {
		return null;
	}

	/** Set a new configuration. */
	public void setConfig(Config config) {
		this.config = config;
	}

	// **************************************** START
	/**
	 * Start this Job in the given context on the calling thread.
	 */
	public void start(Overlay ctx) {
		runInContext(ctx, false);
	}

	/**
	 * Start this Job in the given context. This call is asynchronous and
	 * returns immediately while the job execution is started on another
	 * thread.
	 */
	public void startAsync(Overlay ctx) {
		runInContext(ctx, true);
	}

	/**
	 * Sets the context and runs the job in it. The context is prepared only
	 * if this Job is ready.
	 * 
	 * @param ctx
	 *            The context.
	 * @param async
	 *            run the job on a new thread.
	 */
	private void runInContext(Overlay ctx, boolean async) {
		// save settings
		setContext(ctx);
		state = STATE_READY;
		if (async) {
			// The ready flag is passed as the runner's async argument, so a job that is not ready
			// skips beginUpdate/prepare and endUpdate entirely on the worker thread.
			newThread(new ContextRunner(isReady(), SwingUtilities.isEventDispatchThread())).start();
			// Returning here keeps the context update from running twice; with debugging set, the
			// job also runs on this thread after the worker starts.
			if (!debugging)
				return;
		}
		// **************************************** CALL STATE TIME PHASES
		final Overlay c = getContext();
		// beginUpdate and endUpdate are paired through finally so the context is closed even when
		// runJob rethrows.
		c.beginUpdate();
		try {
			// start job, execute() is implemented in module
			if (isReady())
				c.prepare();
			runJob();
		} finally {
			c.endUpdate();
		}
	}

	/**
	 * Create a new thread for a runnable.
	 */
	protected Thread newThread(Runnable run) {
		// The thread is named after the job and runs at minimum priority.
		Thread t = new Thread(run, getName());
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

	/**
	 * This a callback for the GUI to tell whether or not the start will be
	 * asynchronous.
	 */
	public boolean isAsync() {
		return false;
	}

	// **************************************** STATE
	public short getState() {
		return state;
	}

	protected void setState(short state) {
		this.state = state;
	}

	// **************************************** EXECUTE
	protected void onStart() {

	}

	protected abstract void execute();

	protected void onFinish() {

	}

	/**
	 * Listeners see starting, executing, executed, then finished; finished fires even if onFinish
	 * throws, but not if execute throws.
	 */
	protected void runJob() {
		try {
			listeners.fireStarting();
			onStart();
			listeners.fireExecuting();
			execute();
			listeners.fireExecuted();
			try {
				Job.this.onFinish();
			} finally {
				listeners.fireFinished();
			}
		} catch (RuntimeException ex) {
			if (handleError(ex))
				throw ex;
		} catch (Error err) {
			if (handleError(err))
				throw err;
		} catch (Throwable ex) {
			handleError(ex);
		}
	}

	/**
	 * Fires error and returns true if no one has vetoed this
	 */
	protected boolean handleError(Throwable ex) {
		listeners.fireError(ex);
		return !listeners.isVetoed();
	}

	// *****************************************************************************
	// INNER CLASSES
	class ContextRunner implements Runnable {
		private final boolean async;
		private final boolean waitForCompletion;
		private final Overlay context;
		private final Job owner;

		public ContextRunner(boolean async, boolean waitForCompletion) {
			this.owner = Job.this;
			this.async = async;
			this.waitForCompletion = waitForCompletion;
			this.context = getContext();
		}

		public void run() {
			boolean debug = debugging;
			// Context updates are wrapped only when async (the ready flag) is true; otherwise
			// runJob runs with no beginUpdate/endUpdate around it.
			if (async) {
				// When started from the event dispatch thread, context calls are handed back to it
				// with invokeAndWait and the worker blocks until they finish.
				if (waitForCompletion) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								context.beginUpdate();
								context.prepare();
							}
						});
					} catch (Exception ex) {
						if (debug) {
							context.beginUpdate();
							context.prepare();
						}
					}
				} else {
					context.beginUpdate();
					context.prepare();
				}
			}
			try {
				owner.runJob();
			} finally {
				if (async) {
					if (waitForCompletion) {
						try {
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									context.endUpdate();
								}
							});
						} catch (Exception ex) {
							if (debug) {
								context.endUpdate();
							}
						}
					} else {
						context.endUpdate();
					}
				}
			}
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean f) {
		ready = f;
	}
}
