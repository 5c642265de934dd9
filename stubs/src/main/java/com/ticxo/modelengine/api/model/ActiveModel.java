// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.model.ActiveModel (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.animation.handler.AnimationHandler;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;

public interface ActiveModel {
    AnimationHandler getAnimationHandler();

    ModelBlueprint getBlueprint();

    /** The modeled entity the model was added to (null before). */
    ModeledEntity getModeledEntity();
}
