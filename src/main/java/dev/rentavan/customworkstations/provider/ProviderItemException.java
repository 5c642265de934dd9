/*
 * Checked base exception for provider item failures, with an optional cause; the amount and
 * not-ready exceptions extend it.
 */
package dev.rentavan.customworkstations.provider;

public class ProviderItemException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProviderItemException(String message) {
        super(message);
    }

    public ProviderItemException(String message, Throwable cause) {
        super(message, cause);
    }
}
