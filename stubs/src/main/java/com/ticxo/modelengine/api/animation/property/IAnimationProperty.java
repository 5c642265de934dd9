// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.animation.property.IAnimationProperty (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.animation.property;

public interface IAnimationProperty {
}
