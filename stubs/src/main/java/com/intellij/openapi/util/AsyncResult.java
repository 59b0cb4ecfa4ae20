// Stand-in for the IDE's asynchronous result, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;

public class AsyncResult<T> {
    private final List<Handler<T>> handlers = new ArrayList<>();
    private boolean done;
    private T result;

    public interface Handler<T> {
        void run(T t);
    }

    public AsyncResult<T> setDone(T result) {
        this.result = result;
        done = true;
        for (Handler<T> handler : handlers) {
            handler.run(result);
        }
        handlers.clear();
        return this;
    }

    public AsyncResult<T> doWhenDone(Handler<T> handler) {
        if (done) {
            handler.run(result);
        } else {
            handlers.add(handler);
        }
        return this;
    }
}
