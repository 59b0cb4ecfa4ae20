package com.welneria.framework.gui.expansion;

/**
 * Does the expanding for a LevelExpandable tree, which hands each of those calls on to its helper.
 */
public interface ExpansionHelper extends LevelExpandable {
}
