/*
 * Carries one main-configuration load outcome in one of three shapes: a loaded config, a list of
 * schema problems, or a single failure with its cause. The constructor enforces that a present
 * config has no problems and no failure, and it stores an immutable copy of the problem list.
 */
package dev.rentavan.customworkstations.config;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The outcome of a complete main-configuration load operation.
 */
public record MainConfigLoadResult(
        Optional<MainConfig> config,
        List<ConfigurationProblem> problems,
        Optional<Failure> failure) {
    public MainConfigLoadResult {
        config = Objects.requireNonNull(config, "config");
        // List.copyOf makes an unmodifiable copy and throws on a null list or null entries.
        problems = List.copyOf(problems);
        failure = Objects.requireNonNull(failure, "failure");
        // Only the loaded shape is checked; an empty config with both problems and a failure still
        // passes.
        if (config.isPresent() && (!problems.isEmpty() || failure.isPresent())) {
            throw new IllegalArgumentException(
                    "A loaded main configuration cannot contain errors");
        }
    }

    static MainConfigLoadResult loaded(MainConfig config) {
        return new MainConfigLoadResult(Optional.of(config), List.of(), Optional.empty());
    }

    static MainConfigLoadResult invalid(List<ConfigurationProblem> problems) {
        return new MainConfigLoadResult(Optional.empty(), problems, Optional.empty());
    }

    static MainConfigLoadResult failed(String message, Throwable cause) {
        return new MainConfigLoadResult(Optional.empty(), List.of(), Optional.of(new Failure(message, cause)));
    }

    /**
     * An I/O or parse failure; it needs both a readable message and the underlying exception.
     */
    public record Failure(String message, Throwable cause) {
        public Failure {
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(cause, "cause");
        }
    }
}
