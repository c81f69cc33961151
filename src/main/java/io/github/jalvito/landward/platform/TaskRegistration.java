/*
 * Lets cancel and bind happen in either order on different threads. The bound canceller runs at
 * most once, and only after both have happened.
 */
package io.github.jalvito.landward.platform;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TaskRegistration {
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean delivered = new AtomicBoolean();
    private final AtomicReference<Runnable> cancellation = new AtomicReference<>();

    public void bind(Runnable action) {
        if (!cancellation.compareAndSet(null, action)) {
            // Only one canceller may ever be bound; a second bind throws.
            throw new IllegalStateException("Task already bound");
        }
        // When cancel came first, bind delivers the cancellation right away.
        deliver();
    }

    public void cancel() {
        if (cancelled.compareAndSet(false, true)) {
            deliver();
        }
    }

    private void deliver() {
        Runnable action = cancellation.get();
        // The delivered flag ensures that if cancel and bind both reach this point on different
        // threads, the action still runs once.
        if (cancelled.get() && action != null && delivered.compareAndSet(false, true)) {
            action.run();
        }
    }

    public boolean cancelled() {
        return cancelled.get();
    }
}
