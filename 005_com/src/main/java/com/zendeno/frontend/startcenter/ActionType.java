/*
 * Kinds of start action a start panel reports through getActionType.
 */
package com.zendeno.frontend.startcenter;

public enum ActionType
{
    TYPE_NONE,
    TYPE_SESSION,
    TYPE_ATTACH,
    TYPE_ATTACH_HPROF,
    TYPE_ATTACH_JFR,
    TYPE_ATTACH_REMOTE,
    TYPE_SNAPSHOT,
    TYPE_COMPARE_SNAPSHOTS,
    TYPE_CANCELED
}
