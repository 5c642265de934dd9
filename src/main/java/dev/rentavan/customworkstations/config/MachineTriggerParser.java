/*
 * Reads the required trigger section of a machine file into a MachineTrigger made of a type, a
 * provider and a runtime id. The type and the id are parsed separately, so problems in both are
 * reported in one pass. Their combination is then checked: the provider must support the type, and
 * CustomModelData ids are allowed only with the item type. Ids with a modelengine: or bettermodel:
 * prefix follow a simple pattern rule; any other id goes through ItemReference with the file's
 * default provider. Any problem makes the result null, and the details are recorded through
 * MachineConfigValues.
 */
package dev.rentavan.customworkstations.config;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;

final class MachineTriggerParser {
    private static final String MODELENGINE_PREFIX = "modelengine:";
    private static final String BETTERMODEL_PREFIX = "bettermodel:";
    /**
     * Lowercase segments separated by colons; the first segment may not contain a slash.
     */
    private static final Pattern MODEL_ID =
            Pattern.compile("[a-z0-9_.-]+(?::[a-z0-9_./-]+)*");
    private static final Set<String> TRIGGER_KEYS = Set.of("type", "id");

    private final MachineConfigValues values;

    MachineTriggerParser(Path file, List<ConfigurationProblem> problems) {
        this.values = new MachineConfigValues(file, problems);
    }

    MachineTrigger parse(ConfigurationSection root, ProviderId defaultProvider) {
        ConfigurationSection trigger = root.getConfigurationSection("trigger");
        // Unlike sounds, the trigger section is required, so a missing section is an error too.
        if (trigger == null) {
            values.problem("trigger", "must be a YAML section");
            return null;
        }
        for (String key : trigger.getKeys(false)) {
            if (!TRIGGER_KEYS.contains(key)) {
                values.problem("trigger." + key, "unknown trigger setting");
            }
        }

        String typeName = values.requiredString(trigger, "type", "trigger.type");
        TriggerType type = typeName == null
                ? null
                : TriggerType.fromConfig(typeName).orElse(null);
        // Checked only when a name came back, so an absent type is not also reported as unknown.
        if (typeName != null && type == null) {
            values.problem(
                    "trigger.type",
                    "unknown trigger type '%s'; expected block, furniture, entity or item"
                            .formatted(typeName));
        }

        // Read even when the type failed, so id problems surface in the same pass.
        String configuredId = values.requiredString(trigger, "id", "trigger.id");
        ParsedTriggerId parsedId = readId(configuredId, defaultProvider);

        if (type != null && parsedId != null && !parsedId.provider().supports(type)) {
            values.problem(
                    "trigger.type",
                    "trigger provider '%s' does not support type '%s'; supported types: %s"
                            .formatted(
                                    parsedId.provider().configId(),
                                    type.configId(),
                                    supportedTypeNames(parsedId.provider())));
            // Clearing the type makes the final result null while still letting the
            // CustomModelData check below be skipped.
            type = null;
        }
        if (type != null && parsedId != null
                && parsedId.customModelData() && type != TriggerType.ITEM) {
            values.problem(
                    "trigger.id", "CustomModelData triggers can only use type 'item'");
            // Only item triggers can use CustomModelData; for example a block trigger whose id
            // carries CustomModelData is rejected here.
            parsedId = null;
        }

        return type == null || parsedId == null
                ? null
                : new MachineTrigger(type, parsedId.provider(), parsedId.runtimeId());
    }

    private ParsedTriggerId readId(String configuredId, ProviderId defaultProvider) {
        if (configuredId == null) {
            return null;
        }
        // Model prefixes are checked before ItemReference parsing, so "modelengine:forge" becomes
        // provider MODELENGINE with id "forge" and never goes through item rules.
        if (configuredId.startsWith(MODELENGINE_PREFIX)) {
            return readModelId(configuredId, MODELENGINE_PREFIX,
                    TriggerProviderId.MODELENGINE, "ModelEngine");
        }
        if (configuredId.startsWith(BETTERMODEL_PREFIX)) {
            return readModelId(configuredId, BETTERMODEL_PREFIX,
                    TriggerProviderId.BETTERMODEL, "BetterModel");
        }
        // Errors from parsing or from validation against the default provider become problems with
        // the exception's own message.
        try {
            ItemReference reference = ItemReference.parse(configuredId);
            reference.validateFor(defaultProvider);
            ProviderId provider = reference.provider(defaultProvider);
            return new ParsedTriggerId(
                    TriggerProviderId.fromItemProvider(provider),
                    reference.runtimeId(),
                    reference.customModelData() != null);
        } catch (IllegalArgumentException exception) {
            values.problem("trigger.id", exception.getMessage());
            return null;
        }
    }

    private ParsedTriggerId readModelId(
            String configuredId,
            String prefix,
            TriggerProviderId provider,
            String providerName) {
        // The prefix is dropped; "bettermodel:" alone leaves an empty id, which fails the pattern
        // below.
        String modelId = configuredId.substring(prefix.length());
        if (!MODEL_ID.matcher(modelId).matches()) {
            values.problem("trigger.id", providerName + " id must be lowercase and non-empty");
            return null;
        }
        return new ParsedTriggerId(provider, modelId, false);
    }

    private String supportedTypeNames(TriggerProviderId provider) {
        // Sorted by config id so the listed types appear in the same order on every run.
        return provider.supportedTypes().stream()
                .sorted(Comparator.comparing(TriggerType::configId))
                .map(TriggerType::configId)
                .collect(Collectors.joining(", "));
    }

    /**
     * Carries whether the id used CustomModelData, so parse can apply the item-only rule.
     */
    private record ParsedTriggerId(
            TriggerProviderId provider, String runtimeId, boolean customModelData) {
    }
}
