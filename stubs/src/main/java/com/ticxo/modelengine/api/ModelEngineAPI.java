// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.ModelEngineAPI (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import dev.rentavan.standin.providers.ModelEngineStandIn;

import org.bukkit.entity.Entity;

public final class ModelEngineAPI {
    private ModelEngineAPI() {
    }

    /** The loaded blueprint of that name, or null. */
    public static ModelBlueprint getBlueprint(String name) {
        return ModelEngineStandIn.current().blueprint(name);
    }

    /** The modeled entity of that base entity, created and registered when it has none yet. */
    public static ModeledEntity createModeledEntity(Entity entity) {
        return ModelEngineStandIn.current().modeled(entity, true);
    }

    /** A new active model of that blueprint, not yet attached; unknown names are rejected. */
    public static ActiveModel createActiveModel(String name) {
        return ModelEngineStandIn.current().createModel(name);
    }
}
