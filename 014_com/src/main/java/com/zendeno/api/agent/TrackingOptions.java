/*
 * Holds which kinds of relationship tracking to record, as a chained builder with frozen presets.
 * Each setter checks the frozen flag, sets one switch and returns this; the is-getters read the
 * switches back. All switches start off, so NONE is just a new instance frozen, and each other
 * preset turns on exactly one switch.
 */
package com.zendeno.api.agent;

public class TrackingOptions
{
	/**
	 * Presets are frozen, so a setter called on them throws UnsupportedOperationException; to
	 * combine switches, start from a new instance, e.g. new
	 * TrackingOptions().threadStart(true).executors(true).
	 */
	public final static TrackingOptions NONE = new TrackingOptions().freeze();
	public final static TrackingOptions THREAD_START = new TrackingOptions().threadStart(true).freeze();
	public final static TrackingOptions EXECUTORS = new TrackingOptions().executors(true).freeze();
	public final static TrackingOptions AWT = new TrackingOptions().awt(true).freeze();
	public final static TrackingOptions SWT = new TrackingOptions().swt(true).freeze();
	public final static TrackingOptions RMI = new TrackingOptions().rmi(true).freeze();
	public final static TrackingOptions REMOTE_EJB = new TrackingOptions().remoteEjb(true).freeze();
	public final static TrackingOptions WEB_SERVICES = new TrackingOptions().webServices(true).freeze();

	private boolean threadStart = false;
	private boolean executors = false;
	private boolean awt = false;
	private boolean swt = false;
	private boolean rmi = false;
	private boolean remoteEjb = false;
	private boolean webServices = false;
	/**
	 * These three switches have setters and getters but no preset, so they can only be set on a
	 * new instance.
	 */
	private boolean virtualThread = false;
	private boolean grpc = false;
	private boolean kotlinCoroutines = false;

	private boolean frozen=false;

	public TrackingOptions threadStart(boolean b)
	{
		checkFrozen();
		threadStart = b;
		return this;
	}

	public TrackingOptions executors(boolean b)
	{
		checkFrozen();
		this.executors = b;
		return this;
	}

	public TrackingOptions awt(boolean b)
	{
		checkFrozen();
		this.awt = b;
		return this;
	}

	public TrackingOptions swt(boolean b)
	{
		checkFrozen();
		this.swt = b;
		return this;
	}

	public TrackingOptions rmi(boolean b)
	{
		checkFrozen();
		this.rmi = b;
		return this;
	}

	public TrackingOptions webServices(boolean b)
	{
		checkFrozen();
		this.webServices = b;
		return this;
	}

	public TrackingOptions remoteEjb(boolean b)
	{
		checkFrozen();
		this.remoteEjb = b;
		return this;
	}

	public TrackingOptions virtualThread(boolean b)
	{
		checkFrozen();
		this.virtualThread = b;
		return this;
	}

	public TrackingOptions grpc(boolean b)
	{
		checkFrozen();
		this.grpc = b;
		return this;
	}

	public TrackingOptions kotlinCoroutines(boolean b)
	{
		checkFrozen();
		this.kotlinCoroutines = b;
		return this;
	}

	public boolean isVirtualThread() {
		return virtualThread;
	}

	public boolean isGrpc() {
		return grpc;
	}

	public boolean isKotlinCoroutines() {
		return kotlinCoroutines;
	}

	public boolean isThreadStart()
	{
		return threadStart;
	}

	public boolean isExecutors() {
		return executors;
	}

	public boolean isAwt() {
		return awt;
	}

	public boolean isSwt() {
		return swt;
	}

	public boolean isRemoteEjb() {
		return remoteEjb;
	}

	public boolean isWebServices() {
		return webServices;
	}

	public boolean isRmi() {
		return rmi;
	}

	/**
	 * One-way: no method clears the flag, so the instance stays read-only from then on.
	 */
	public TrackingOptions freeze()
	{
		frozen=true;
		return this;
	}

	/**
	 * Runs first in every setter, so a frozen object throws before any field is changed.
	 */
	private void checkFrozen()
	{
		if( frozen )
			throw new UnsupportedOperationException("parameters are frozen");
	}
}
