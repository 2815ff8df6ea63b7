package com.pelmelin.support.refresh;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event registry (EventDispatcher posts into it). post() may be called from any
 * thread; each event is delivered later on the main thread to the listeners registered at that
 * moment whose class annotation names its type.
 */
public class RefreshDispatcher {
    private static final RefreshDispatcher instance = new RefreshDispatcher();

    private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();
    private Handler mainHandler;

    public static RefreshDispatcher getInstance() {
        return instance;
    }

    public void register(RefreshListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregister(RefreshListener listener) {
        listeners.remove(listener);
    }

    public void post(int type) {
        post(type, null);
    }

    public void post(final int type, final Object obj) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (RefreshListener listener : listeners) {
                    Integer wanted = eventTypeOf(listener.getClass());
                    if (wanted == null || wanted == type) listener.onEvent(type, obj);
                }
            }
        });
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * The event type named by the class annotation, or null when the class has none.
     */
    private static Integer eventTypeOf(Class<?> c) {
        if (c.isAnnotationPresent(Priority.class)) return c.getAnnotation(Priority.class).value();
        if (c.isAnnotationPresent(RefreshPriority.class)) return c.getAnnotation(RefreshPriority.class).priority();
        if (c.isAnnotationPresent(RefreshType.class)) return c.getAnnotation(RefreshType.class).type();
        if (c.isAnnotationPresent(SupportAnnotation.class)) return c.getAnnotation(SupportAnnotation.class).value();
        if (c.isAnnotationPresent(SupportInfo.class)) return c.getAnnotation(SupportInfo.class).value();
        return null;
    }
}
