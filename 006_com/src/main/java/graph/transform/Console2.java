package graph.transform;

/**
 * Debug console of the graph classes.
 */
public class Console2 {
	public Console2() {
	}
}
