// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.generator.blueprint;

public interface ModelBlueprint {
    String getName();
}
