// Stand-in server code (not BetterModel's code): builds implementations of BetterModel's published platform
// interfaces as proxies. Named methods answer through the given functions; every other method runs its default body
// or answers an empty value (0, false, "", empty collection/stream/Optional, the type's DEFAULT constant, or a
// further such proxy for an interface type): the packet and rendering services of a real server, which the stand-in
// world, having no clients, does not need.
package dev.rentavan.standin.providers;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

final class DefaultAnswers {
    private DefaultAnswers() {
    }

    /** A proxy of the interface; answers maps method names to functions of the call's arguments. */
    static <T> T of(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(DefaultAnswers.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> type.getSimpleName() + "@stand-in";
                        };
                    }
                    Function<Object[], Object> answer = answers.get(method.getName());
                    if (answer != null) {
                        return answer.apply(args == null ? new Object[0] : args);
                    }
                    return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : empty(method);
                }));
    }

    private static Object empty(Method method) {
        Class<?> type = method.getReturnType();
        if (type == void.class) {
            return null;
        }
        if (type.isPrimitive()) {
            return Array.get(Array.newInstance(type, 1), 0);
        }
        if (type == String.class) {
            return "";
        }
        if (type == Optional.class) {
            return Optional.empty();
        }
        if (type == Stream.class) {
            return Stream.empty();
        }
        if (type == List.class || type == Collection.class) {
            return List.of();
        }
        if (type == Set.class) {
            return Set.of();
        }
        if (type == Map.class) {
            return Map.of();
        }
        try {
            Object constant = type.getField("DEFAULT").get(null);
            if (type.isInstance(constant)) {
                return constant;
            }
        } catch (ReflectiveOperationException exception) {
            // no DEFAULT constant
        }
        return type.isInterface() ? of(type, Map.of()) : null;
    }
}
