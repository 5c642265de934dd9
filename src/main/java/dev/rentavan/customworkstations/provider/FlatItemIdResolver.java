/*
 * Resolves native item ids to portable ids, keeping the first portable id bound to each native id
 * until clear.
 */
package dev.rentavan.customworkstations.provider;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class FlatItemIdResolver {

    private final ConcurrentMap<String, String> aliases = new ConcurrentHashMap<>();

    /**
     * Accepts either the encoded form or the bare path, e.g. mymod:gear gives mymod__gear and
     * gear; encode throws on malformed input.
     */
    public List<String> candidates(final String portableId) {
        final String encoded = FlatItemIdCodec.encode(portableId);
        final String flat = portableId.substring(portableId.indexOf(':') + 1);
        return encoded.equals(flat) ? List.of(encoded) : List.of(encoded, flat);
    }

    public boolean bind(final String portableId, final String nativeId) {
        if (!this.candidates(portableId).contains(nativeId)) {
            return false;
        }
        // First binding wins: a different portable id for an already bound native id gets false,
        // while the same pair again gets true.
        final String existing = this.aliases.putIfAbsent(nativeId, portableId);
        return existing == null || existing.equals(portableId);
    }

    public boolean matches(final String portableId, final String nativeId) {
        return this.candidates(portableId).contains(nativeId) && this.bind(portableId, nativeId);
    }

    public Optional<String> portableId(final String nativeId) {
        final String alias = this.aliases.get(nativeId);
        // An alias takes precedence over decoding, so a bare path like gear resolves only once it
        // has been bound.
        return alias != null ? Optional.of(alias) : FlatItemIdCodec.decode(nativeId);
    }

    public void clear() {
        this.aliases.clear();
    }
}
