/*
 * Holds the outcome of loading the language file: a usable config, a list of validation problems,
 * or a single failure with its cause.
 */
package dev.rentavan.customworkstations.config;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record LanguageConfigLoadResult(
        Optional<LanguageConfig> config,
        List<ConfigurationProblem> problems,
        Optional<LanguageConfigLoadResult.Failure> failure) {

    public LanguageConfigLoadResult {
        config = Objects.requireNonNull(config, "config");
        // Copies the list, so later changes to the caller's list don't show here; a null list or
        // null element throws.
        problems = List.copyOf(problems);
        failure = Objects.requireNonNull(failure, "failure");
        // A present config must come with no problems and no failure; the three factories below
        // each build one of the allowed shapes.
        if (config.isPresent() && (!problems.isEmpty() || failure.isPresent())) {
            throw new IllegalArgumentException("A loaded language configuration cannot contain errors");
        }
    }

    static LanguageConfigLoadResult loaded(LanguageConfig config) {
        return new LanguageConfigLoadResult(Optional.of(config), List.of(), Optional.empty());
    }

    static LanguageConfigLoadResult invalid(List<ConfigurationProblem> problems) {
        return new LanguageConfigLoadResult(Optional.empty(), problems, Optional.empty());
    }

    static LanguageConfigLoadResult failed(String message, Throwable cause) {
        return new LanguageConfigLoadResult(Optional.empty(), List.of(), Optional.of(new Failure(message, cause)));
    }

    public record Failure(String message, Throwable cause) {

        public Failure {
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(cause, "cause");
        }
    }
}
