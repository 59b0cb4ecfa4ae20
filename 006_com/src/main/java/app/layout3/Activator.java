package app.layout3;

/**
 * Activation callback of a ToolContext configuration.
 */
public interface Activator {
	/**
	 * Activates the given context.
	 */
	void activate(ToolContext context);
}
