/*
 * Base for a task that runs a prepare, work and finish sequence against a Graph session, either on
 * the calling thread or on a new low-priority thread driven by TaskRunner. Each run is wrapped in
 * the session's beginUpdate/endUpdate, and when the task is enabled reselectAll is called first.
 * Lifecycle steps and failures are reported to the TaskLifecycle hooks, whose handled flag decides
 * whether a failure is rethrown. Settings are created lazily and given a resource bundle named
 * after the concrete class.
 */
package app.layout.parallel;

import app.layout3.Canvas;
import app.layout3.Element2;
import app.layout3.Graph;
import app.swing.table.BundleResources;
import app.swing.table.CellContext;
import graph.transform.ListenerList;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

public abstract class BackgroundTask
{
	public static final short IDLE = 0;
	public static final short RUNNING = 1;
	public static final short FINISHED = 2;
	
	/**
	 * doExecute resets this to IDLE on every run; other values come only through setState.
	 */
	private short state;
	private String title;
	private String description;
	private String detail;
	/**
	 * Exposed to subclasses only; addListener and removeListener register with hooks, not with
	 * this list.
	 */
	private ListenerList listeners;
	private Graph session;	
	private CellContext settings;
	private boolean enabled;

	protected final TaskLifecycle hooks;
	/**
	 * When true, doExecute does not return after starting the background thread, so the task also
	 * runs on the calling thread; TaskRunner also uses it to decide whether a failed EDT
	 * invocation falls back to calling the session directly.
	 */
	public static boolean synchronous;

	public BackgroundTask(String title, String description, String detail)
	{
		this.listeners = new ListenerList();
		this.title = title;
		this.description = description;
		this.detail = detail;
		this.hooks = new TaskLifecycle(this);
		// Enabled by default, so a run calls reselectAll unless setEnabled(false) was called.
		enabled = true;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDetail()
	{
		return detail;
	}

	protected ListenerList getListeners()
	{
		return listeners;
	}

	public void setSession(Graph session)
	{
		this.session = session;
	}

	protected Graph getSession()
	{
		return session;
	}
	
	public void addListener(TaskListener l)
	{
		hooks.addListener(l);
	}
	
	public void removeListener(TaskListener l)
	{
		hooks.removeListener(l);
	}

	protected Element2 getContent()
	{		
		// Needs a session: before setSession or execute the session is null and this throws
		// NullPointerException.
		Graph g = getSession();
		return g.getActiveLabel();
	}

	protected Canvas getEditableContent()
	{		
		Element2 content = getSession().getActiveLabel();
		// Returns null whenever the active label is not a Canvas, so callers must check.
		if(content != null && content instanceof Canvas)
			return (Canvas) content;
		else
			return null;
	}

	protected void finishContent()
	{		
		Element2 content = getSession().getActiveLabel();
		if(content != null && content instanceof Canvas)
			((Canvas) content).refresh();
	}

	/**
	 * While settings is null createSettings is called again on every call; with the base version
	 * returning null, this method returns null. The bundle is loaded under the concrete class
	 * name, and if it is missing the bundles stay null and loading is retried on the next call.
	 */
	public CellContext getSettings()
	{
		if(settings == null)
			settings = createSettings();

		if(settings != null && settings.getBundles() == null)
		{
			try
			{
				BundleResources b = new BundleResources();
				b.loadBundle(this.getClass().getName());
				settings.setBundles(b);
			}
			catch(MissingResourceException e)
			{
				// don't do anything if bundle not found
			}
		}
		return settings;
	}

	protected CellContext createSettings()
	{
		return null;
	}

	public void setSettings(CellContext settings)
	{
		this.settings = settings;
	}

	public void execute(Graph session)
	{
		doExecute(session, false);
	}
	
	public void executeInBackground(Graph session)
	{
		doExecute(session, true);
	}
	
	private void doExecute(Graph session, boolean background)
	{
		// Must come before the TaskRunner is built, because its constructor reads the session from
		// this task.
		setSession(session);
		state = IDLE;
		if(background)
		{
			// The runner captures the enabled flag and whether the caller is on the event dispatch
			// thread at this moment, so later changes do not affect this run.
			TaskRunner thread = new TaskRunner(this, isEnabled(), SwingUtilities.isEventDispatchThread());
			newThread(thread).start();
			if(!synchronous)
				return;
		}
		getSession().beginUpdate();
		try
		{
			if(isEnabled()) getSession().reselectAll();
			runTask();
		}
		finally
		{
			// In finally, so the update is closed even when runTask rethrows.
			getSession().endUpdate();
		}
	}

	protected Thread newThread(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}

	public boolean isCancelable()
	{
		return false;
	}

	public short getState()
	{
		return state;
	}

	protected void setState(short state)
	{
		this.state = state;
	}

	protected void prepare()
	{
	}

	protected abstract void work();

	protected void finish()
	{
	}

	/**
	 * If prepare or work throws, the finish hooks and finish are skipped; if finish throws,
	 * afterFinish still runs before the failure is handled.
	 */
	protected void runTask()
	{
		try
		{
			// Prepare.
			hooks.beforePrepare();
			prepare();
			hooks.afterPrepare();
			
			// Work.
			work();

			// Finish.
			hooks.beforeFinish();
			try
			{
				finish();
			}
			finally
			{
				hooks.afterFinish();
			}
		}
		catch(RuntimeException e)
		{
			// Runtime exceptions and errors are rethrown unless the hooks mark them handled; other
			// throwables below are reported but never rethrown.
			if(handleFailure(e))
				throw e;
		}
		catch(Error e)
		{
			if(handleFailure(e))
				throw e;
		}
		catch(Throwable e)
		{
			handleFailure(e);
		}
	}

	protected boolean handleFailure(Throwable reason)
	{
		hooks.onFailure(reason);
		
		// True means the failure was not handled, which tells runTask to rethrow it.
		return !hooks.isHandled();
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

}
