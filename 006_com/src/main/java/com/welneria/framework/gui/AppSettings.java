package com.welneria.framework.gui;

/**
 * The settings of an application, as handed out by its application context.
 */
public interface AppSettings {
}
