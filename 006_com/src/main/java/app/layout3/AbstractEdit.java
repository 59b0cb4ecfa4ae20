/*
 * Base for the edits here: it gives Lifecycle an empty start, so subclasses supply only stop and
 * release.
 */
package app.layout3;

import app.linked.Lifecycle;

abstract class AbstractEdit implements Lifecycle {
	public void start() {
	}
}
