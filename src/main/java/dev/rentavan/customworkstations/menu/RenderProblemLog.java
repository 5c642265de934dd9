/*
 * Logs each warning key at most once per instance, so a problem repeated on every render logs only
 * once. The concurrent key set makes the first add atomic across threads.
 */
package dev.rentavan.customworkstations.menu;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

final class RenderProblemLog {

    private final Set<String> reported = ConcurrentHashMap.newKeySet();
    private final Logger logger;

    RenderProblemLog(Logger logger) {
        this.logger = logger;
    }

    void warning(String key, String message) {
        if (reported.add(key)) {
            logger.warning(message);
        }
    }
}
