package com.zendeno.agent.util.reflect;

/**
 * Provides the sentinel members that mark reflective references which are not resolved yet.
 */
class Placeholder {
    /**
     * Sentinel target for field references, looked up by its name.
     */
    public Object a;

    /**
     * Declared public so that getConstructor in HttpConstants finds it as the sentinel
     * constructor.
     */
    public Placeholder() {}

    /**
     * Sentinel target for method references, looked up by its name.
     */
    public void a() {}
}
