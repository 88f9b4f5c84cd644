/*
 * Keeps a static map from topic to listeners, so subscriptions last as long as the class; post
 * calls each listener of the topic in turn on the caller's thread, and does nothing for a topic
 * that has none.
 */
package com.fennerix.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Hands each message posted to a topic to every subscriber of that topic.
 */
public class Messaging {

    private static final Map<String, List<BiConsumer<String, String>>> subscribers = new ConcurrentHashMap<>();

    public static void subscribe(String topic, BiConsumer<String, String> listener) {
        // A post that is already iterating keeps its snapshot of the list, so a listener added
        // meanwhile misses that message.
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void post(String topic, String key, String value) {
        List<BiConsumer<String, String>> listeners = subscribers.get(topic);
        if (listeners != null) {
            for (BiConsumer<String, String> listener : listeners) {
                listener.accept(key, value);
            }
        }
    }
}
