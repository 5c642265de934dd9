/*
 * Converts portable ids of the form namespace:path to a flat namespace__path form and back, e.g.
 * mymod:iron_plate becomes mymod__iron_plate. encode validates strictly and throws
 * IllegalArgumentException, while decode never throws and returns empty for anything it cannot
 * split or validate.
 */
package dev.rentavan.customworkstations.provider;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

public final class FlatItemIdCodec {

    private static final String SEPARATOR = "__";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");

    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private FlatItemIdCodec() {
    }

    public static String encode(final String portableId) {
        Objects.requireNonNull(portableId, "portableId");
        final int separator = portableId.indexOf(':');
        // Rejects a missing or leading colon (index -1 or 0), a trailing colon that would leave an
        // empty path, and any second colon.
        if (separator <= 0 || separator == portableId.length() - 1 || portableId.indexOf(':', separator + 1) >= 0) {
            throw new IllegalArgumentException("must use '<namespace>:<id>'");
        } else {
            final String namespace = portableId.substring(0, separator);
            final String path = portableId.substring(separator + 1);
            if (FlatItemIdCodec.NAMESPACE.matcher(namespace).matches() && FlatItemIdCodec.PATH.matcher(path).matches()) {
                // decode splits at the first "__", so a namespace holding "__" or ending in "_"
                // would split early: a_:b would encode as a___b and decode as a:_b.
                if (namespace.contains(SEPARATOR) || namespace.endsWith("_")) {
                    throw new IllegalArgumentException("namespace must not contain '__' or end with '_'");
                } else {
                    return namespace + SEPARATOR + path;
                }
            } else {
                throw new IllegalArgumentException("contains invalid item id characters");
            }
        }
    }

    public static Optional<String> decode(final String nativeId) {
        if (nativeId == null) {
            return Optional.empty();
        } else {
            final int separator = nativeId.indexOf(SEPARATOR);
            // Index 0 means an empty namespace and -1 means no separator; the second test rejects
            // a trailing "__" that would leave an empty path.
            if (separator > 0 && separator != nativeId.length() - SEPARATOR.length()) {
                final String namespace = nativeId.substring(0, separator);
                final String path = nativeId.substring(separator + SEPARATOR.length());
                return FlatItemIdCodec.NAMESPACE.matcher(namespace).matches() && FlatItemIdCodec.PATH.matcher(path).matches() ? Optional.of(namespace + ':' + path) : Optional.empty();
            } else {
                return Optional.empty();
            }
        }
    }
}
