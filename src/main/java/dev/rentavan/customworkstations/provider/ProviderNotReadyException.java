/*
 * Message-only subtype of ProviderItemException, with no cause constructor.
 */
package dev.rentavan.customworkstations.provider;

public final class ProviderNotReadyException extends ProviderItemException {

    private static final long serialVersionUID = 1L;

    public ProviderNotReadyException(String message) {
        super(message);
    }
}
