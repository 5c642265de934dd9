// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.animation.handler.AnimationHandler (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.animation.handler;

import com.ticxo.modelengine.api.animation.property.IAnimationProperty;

public interface AnimationHandler {
    /** Plays the blueprint's animation; null when the blueprint has no such animation. */
    IAnimationProperty playAnimation(String animation, double lerpIn, double lerpOut, double speed, boolean force);
}
