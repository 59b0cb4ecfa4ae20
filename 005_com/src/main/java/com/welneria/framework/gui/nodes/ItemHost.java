/*
 * Node that also lazily supplies a hosted value, which TreeBase.unwrap returns in its place.
 */
package com.welneria.framework.gui.nodes;

import com.welneria.framework.listener.Lazy;

public interface ItemHost<T> extends Node2, Lazy<T> {}
