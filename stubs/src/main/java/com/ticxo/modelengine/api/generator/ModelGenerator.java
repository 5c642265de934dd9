// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.generator.ModelGenerator (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.generator;

public final class ModelGenerator {
    private ModelGenerator() {
    }

    public enum Phase {
        FINISHED
    }
}
