package dev.rentavan.customworkstations.provider;

import dev.rentavan.customworkstations.config.ProviderId;
import dev.rentavan.customworkstations.config.TriggerProviderId;

/**
 * Callbacks raised when an integration's item provider reloads or is disabled, or when its trigger
 * provider reloads.
 */
public interface IntegrationEvents {
    void itemRefreshed(ProviderId provider);

    void itemDisabled(ProviderId provider);

    void triggerRefreshed(TriggerProviderId triggerProvider);
}
