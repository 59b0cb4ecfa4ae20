// Stand-in for the IDE's message bus, which only the IntelliJ IDEA host supplies.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBus {
    private final Map<Topic<?>, List<Object>> subscribers = new HashMap<>();

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    public MessageBusConnection connect(Disposable parentDisposable) {
        return new MessageBusConnection(this);
    }

    synchronized <L> void subscribe(Topic<L> topic, L handler) {
        subscribers.computeIfAbsent(topic, t -> new ArrayList<>()).add(handler);
    }

    /** The handlers subscribed to the topic (the host delivers messages through a publisher instead). */
    public synchronized <L> List<L> getSubscribers(Topic<L> topic) {
        List<L> result = new ArrayList<>();
        for (Object handler : subscribers.getOrDefault(topic, new ArrayList<>())) {
            result.add(topic.getListenerClass().cast(handler));
        }
        return result;
    }
}
