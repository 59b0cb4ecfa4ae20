package com.welneria.framework.lazy;

import com.welneria.framework.listener.Lazy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A value that is created by a factory the first time it is requested.
 * Listeners can be registered that run once the value has been created.
 * Use hasValue() or ifPresent() to look at the value without creating it.
 */
public class LazyValue<T> implements Lazy<T> {
	/**
	 * Use this priority when adding an active listener to this LazyValue.
	 * Listeners with this priority are called before normal-priority listeners.
	 */
	public static final int PRIORITY_HIGH = 100;

	/**
	 * Use this priority when adding an active listener to this LazyValue.  This
	 * is the default priority when you use {@link #addListener(Consumer)}
	 */
	public static final int PRIORITY_NORMAL = 0;

	/**
	 * Use this priority when adding an active listener to this LazyValue.
	 * This listener gets added and is called after PRIORITY_NORMAL listeners.
	 */
	public static final int PRIORITY_LOW = -100;

	
	/** When -Dejt.debugLazyStacktrace=true, all LazyValue instances log debug output and a stacktrace by default */
	private final static boolean DEBUG_STACKTRACE = Boolean.getBoolean( "ejt.debugLazyStacktrace" );
	
	/** When -Dejt.debugLazy=true, all LazyValue instances log debug to System.err by default */
	private final static boolean DEBUG_LAZY = DEBUG_STACKTRACE || Boolean.getBoolean( "ejt.debugLazy" );
	
	/** When -Dejt.disableLazy=true, all LazyValue instances are instantiated on construction */
	private final static boolean DISABLE_LAZY = Boolean.getBoolean( "ejt.disableLazy" );
	
	/** The factory that builds the value on demand. */
	private Factory<T> factory;
	/** The instantiated value, or null until the first instantiation. */
	private T value;
	
	/**
	 * Wraps an iterator source as an iterable that asks the source for a new iterator on each call.
	 */
	private static <T> Iterable<T> iterableOf( IteratorSource<T> source ) {
		// Each call to iterator() asks the source again, so every iteration sees the current
		// state.
		return source::create;
	}
	
	/**
	 * Performs the given action for each entry in the set where this
	 * LazyValue is instantiated and has a value.
	 * If the action throws an exception, it is relayed to the caller.
	 */
	public static <T> void forEachValue( Collection<? extends LazyValue<? extends T>> values, Consumer<T> action ) {
		for ( T t : valuesOf( values ) ) {
			action.accept( t );
		}
	}
	
	
	/** Add the given consumer as a listener to each of the given LazyValues */
	public static <T> void forEachAddListener( Collection<? extends LazyValue<T>> values, Consumer<T> action ) {
		for ( LazyValue<T> value : values ) {
			value.addListener( action );
		}
	}

	
	/**
	 * Returns an iterable over the instantiated values for this set of lazy objects.
	 * This will not trigger instantiation on any of the lazy objects, so
	 * only currently instantiated items with values will appear in the return iterable.
	 * Each new iterator reflects the values that are instantiated at the time it is created.
	 */
	public static <T> Iterable<? extends T> valuesOf( Collection<? extends LazyValue<? extends T>> values ) {
		// Only entries that already have a value are included. instantiate() on them returns the
		// stored value without running the factory.
		return iterableOf( ()->{
			return values.stream()
				.filter( LazyValue::hasValue )
				.map( LazyValue::instantiate )
				.iterator();
		});
	}
	
	
	/**
	 * Builds a LazyValue initialized with the given factory.
	 * The value is not built until it is requested, unless lazy instantiation is disabled.
	 */
	public LazyValue( Factory<T> factory ) {
		this.factory = factory;
		// With lazy mode disabled, the factory runs in the constructor. setFactory called
		// afterwards has no effect on the stored value.
		if ( DISABLE_LAZY ) {
			this.instantiate();
		}
	}

	
	/**
	 * Read from the field initializers at the end of the class, so subclasses can override the
	 * per-instance default.
	 */
	protected boolean defaultDebugLog()		{ return DEBUG_LAZY; }
	protected boolean defaultDebugStack()	{ return DEBUG_STACKTRACE; }
	

	/**
	 * Sets the factory that will instantiate this LazyValue.
	 * There is no guarantee what will happen if you change the factory
	 * after this object has been instantiated, or if you change it while
	 * it is in the process of being instantiated.
	 */
	protected void setFactory( Factory<T> factory ) {
		this.factory = factory;
	}
	
	
	/**
	 * Returns true if this LazyValue has been instantiated.
	 */
	@Override public boolean isCreated() {
		return this.hasValue();
	}

	

	/** Returns the value, instantiating it if necessary. */
	@Override public T get() {
		return this.instantiate();
	}


	/**
	 * Sets this LazyValue to log debug messages to System.err during instantiation
	 */
	public LazyValue<T> withDebugLog() {
		debugLog = true;
		return this;
	}

	/**
	 * Sets this LazyValue to log stacktrace debug messages to System.err during instantiation
	 */
	public LazyValue<T> withDebugStack() {
		debugStack = true;
		debugLog = true;
		return this;
	}


	/**
	 * True to log all instantiation events to System.err
	 */
	protected boolean isDebugLog() 				{ return debugLog; }
	/**
	 * True to log stack traces for all instantiation traces
	 */
	protected boolean isDebugStack()			{ return debugStack; }
	
	
	
	/**
	 * Returns true if this LazyValue has a non-null value.
	 * The value is null before it has been instantiated.
	 */
	public boolean hasValue() {
		// A factory that returns null leaves this false, so "instantiated" and "has a non-null
		// value" are the same state.
		return value != null;
	}
	
	
	/**
	 * Raw value accessor, without instantiating the value first.
	 */
	protected T peekValue() {
		return value;
	}


	/**
	 * Instantiates the value if it has not been created yet and then applies
	 * the pending listeners. If the factory returns null, instantiation is
	 * attempted again on the next call.
	 * 
	 * @return The value, or null if initialization failed.
	 */
	public T instantiate() {
		// This unlocked check is only a fast path. instantiateOnce rechecks under the lock, and
		// only the thread that actually stored the value runs the listeners.
		if ( value == null ) {
			long start = System.currentTimeMillis();
			if ( instantiateOnce() ) {
				// Listeners run outside the lock, after the value is visible.
				applyPendingListeners();
				if ( isDebugLog() ) {
					System.err.println( describe() + " in " + (System.currentTimeMillis() - start) + " ms" );
					if ( isDebugStack() ) {
						Thread.dumpStack();
					}
				}
			}
		}
		return value;
	}

	/**
	 * Builds an instantiation debug message, used by instantiate().
	 */
	protected String describe() {
		return "instantiated " + className();
	}

	/**
	 * Returns the class name of the instantiated value.
	 */
	protected String className() {
		// Called only after a successful instantiation, so value is non-null here.
		return value.getClass().getName();
	}
	

	/**
	 * Instantiates the object while holding this object's lock. Does nothing 
	 * if the object was already instantiated.
 	 * Returns true if the object was instantiated by a call to this method.
	 * You may override this method, but you must be careful that the original
	 * value field is left null if an error occurs during instantiation.
	 */
	protected boolean instantiateOnce() {
		// The lock guards only creation. Listener registration and the listeners list are not
		// synchronized.
		synchronized (this) {
			return tryInstantiate();
		}
	}
	

	/**
	 * Creates and stores the value unless one is already present, without locking.
	 */
	protected boolean tryInstantiate() {
		if ( hasValue() ) {
			return false;
		}
		else {
			// A null result is stored as null and reports false. The next instantiate() call runs
			// the factory again.
			return setValue(createValue());
		}
	}

	protected T createValue() {
		return factory.create();
	}

	
	protected boolean setValue(T newValue) {
		value = newValue;
		return newValue != null;
	}


	/**
	 * Applies all the pending listeners, highest priority first.
	 */
	protected void applyPendingListeners() {
		// Sorting in reverse order puts higher priority numbers first, so HIGH (100) runs before
		// NORMAL (0), which runs before LOW (-100). The list is kept after running, so removers
		// still work.
		listeners.sort(Comparator.reverseOrder());
		for ( ConsumerEntry<T> entry : listeners ) {
			ifPresent( entry.consumer );
		}
	}


	/**
	 * If the value of the object has already been instantiated, then calling
	 * it with an action consumes the value immediately, otherwise discards the
	 * action entirely.  This does not trigger the initial instantiation, so
	 * the action will not be executed unless {@link #instantiate()} has already
	 * been called.
	 * <p>
	 * Return true of the action was executed.
	 * </p>
	 */
	public boolean ifPresent( Consumer<? super T> action ) {
		if ( hasValue() ) {
			// instantiate() only returns the stored value here, because hasValue() was true.
			action.accept( instantiate() );
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * If the value of the object has been instantiated
	 * then this function applies the given function to the value and returns
	 * the result. Otherwise it returns the {@code notInstantiated} argument.
	 * This does not trigger instantiation of the object.
	 * @param notInstantiated argument to return if the value is not instantiated
	 * @param action value mapping to apply if the value is present
	 * @return The result of the mapping, or the not found argument
	 */
	public <R> R mapOr( R notInstantiated, Function<T,R> action ) {
		if ( hasValue() ) {
			return action.apply( instantiate() );
		}
		else {
			return notInstantiated;
		}
	}


	/**
	 * Add a new listener to this object.  This listener is executed when:
	 * <ul>
	 *   <li>The listener is originally added, if this LazyValue has already been instantiated.</li>
	 *   <li>This is the first time the LazyValue is instantiated, immediately after the instantiation.</li>
	 * </ul>
	 * <p>
	 * The listener will remain registered until it is removed by the remover returned.
	 * If the listener executes immediately because it is added after this LazyValue is instantiated,
	 * then this method will return null and the listener is not stored and will not be executed again.
	 * </p>
	 */
	public Remover addListener( Consumer<? super T> action ) {
		return addListenerWithPriority( LazyValue.PRIORITY_NORMAL, action );
	}

	/**
	 * Same as {@link #addListener(Consumer)}, except that it also takes a priority.
	 * When the LazyValue is instantiated, then we start with the listener with the highest priority.
	 * If in doubt, use PRIORITY_NORMAL.
	 */
	public Remover addListenerWithPriority( int priority, Consumer<? super T> action ) {
		// If the value already exists, the action runs right away and is never stored. Callers
		// must accept a null remover.
		if ( ifPresent( action ) ) {
			return null;
		}
		else {
			// Raw construction. The wildcard consumer type is accepted without a generic check.
			ConsumerEntry<T> entry = new ConsumerEntry(priority, action);
			listeners.add(entry);
			// Removes the entry by identity. Calling it twice, or after the listeners have run, is
			// harmless.
			return () -> listeners.remove( entry );
		}
	}

	
	
	
	public static interface Factory<T> {
		public T create();
	}

	/**
	 * Returned by addListener to remove the listener.
	 * After calling the remover, this listener will no longer be called, and can be GC'd.
	 */
	public static interface Remover  {
		public void remove();
	}
	
	/**
	 * A private consumer that wraps a Consumer<T> listener and has a priority.
	 * We pair them together so that when we sort them as a pair, the priority
	 * and action remain attached together.
	 */
	private static class ConsumerEntry<T> implements Comparable {
		private int priority;
		private Consumer<? super T> consumer;
		
		public ConsumerEntry( int priority, Consumer<? super T> consumer ) {
			this.priority = priority;
			this.consumer = consumer;
		}
		
		/**
		 * Compares by priority only. Entries with equal priority keep their insertion order,
		 * because List.sort is stable.
		 */
		public int comparePriority( ConsumerEntry<T> other ) {
			return Integer.compare( priority, other.priority );
		}
		
		@Override
		public int compareTo(Object obj) {
			return comparePriority( (ConsumerEntry<T>) obj );
		}
	}
	
	/**
	 * A source that creates a new iterator on each call.
	 */
	@FunctionalInterface
	private static interface IteratorSource<T> {
		public Iterator<T> create();
	}
	
	/** If true, this lazy value logs to System.err on instantiation */
	private boolean debugLog = defaultDebugLog();
	/** If true and debugLog is true, this lazy value logs a stacktrace at instantiation */
	private boolean debugStack = defaultDebugStack();
	/** All the listeners that will be applied when this object is instantiated. */
	private List<ConsumerEntry<T>> listeners = new ArrayList<>();
}
