/*
 * Combines the EdgeCursor and NodeCursor contracts without adding members.
 */
package app.linked;

interface EdgeNodeCursor extends EdgeCursor, NodeCursor {
}
