package lib.tools.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's event bus. A registered object hears, through its methods marked with
 * {@link Subscribe}, each value posted under the tag they name; the value is handed over on the
 * poster's thread.
 */
public class EventBusUtils {
    private static final Set<Object> subscribers = new LinkedHashSet<>();

    /**
     * Marks a one-argument method that receives the values posted under the tag.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscribe {
        String value();
    }

    public static synchronized void register(Object subscriber) {
        subscribers.add(subscriber);
    }

    public static synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public static void post(String tag, Object value) {
        List<Object> targets;
        synchronized (EventBusUtils.class) {
            targets = new ArrayList<>(subscribers);
        }
        for (Object subscriber : targets) {
            for (Method method : subscriber.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || !subscribe.value().equals(tag)) {
                    continue;
                }
                try {
                    method.invoke(subscriber, value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(tag + " -> " + method, e);
                }
            }
        }
    }
}
