package dev.rentavan.customworkstations.provider;

@FunctionalInterface
public interface IntegrationFaultHandler {
    /**
     * Reports a provider integration failure.
     *
     * @param cause the thrown failure
     */
    void failed(Throwable cause);

    /**
     * Reports whether the provider is still safe to call.
     *
     * @return {@code true} when the provider is operational
     */
    default boolean operational() {
        return true;
    }

    /**
     * Runs provider work while the provider is operational, reporting runtime and
     * linkage failures through {@link #failed(Throwable)}.
     *
     * @param action the guarded provider operation
     */
    default void guard(final Runnable action) {
        if (!this.operational()) {
            return;
        }
        try {
            action.run();
        } catch (final RuntimeException | LinkageError exception) {
            this.failed(exception);
        }
    }
}
