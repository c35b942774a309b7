package com.lanvelia.c;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The app's one bus: a(Object) hands a record to every listener that b(listener) added, on the
 * posting thread.
 */
public final class b {
    private static final b BUS = new b();

    private final Set<Consumer<Object>> listeners = new CopyOnWriteArraySet<>();

    public static b a() {
        return BUS;
    }

    public void a(Object record) {
        for (Consumer<Object> listener : listeners) {
            listener.accept(record);
        }
    }

    public void b(Consumer<Object> listener) {
        listeners.add(listener);
    }
}
