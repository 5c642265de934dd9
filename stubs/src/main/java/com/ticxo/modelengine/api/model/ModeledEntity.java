// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.model.ModeledEntity (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.BaseEntity;

import java.util.Optional;

public interface ModeledEntity {
    /** Adds the model (AddModelEvent, cancellable); the replaced model of the same name, if any. */
    Optional<ActiveModel> addModel(ActiveModel model, boolean overrideHitbox);

    Optional<ActiveModel> getModel(String name);

    /** Removes every model (RemoveModelEvent each) and forgets this modeled entity. */
    void destroy();

    BaseEntity<?> getBase();

    void setBaseEntityVisible(boolean visible);

    void setModelRotationLocked(boolean locked);

    void setSaved(boolean saved);

    void setXHeadRotImmediately(float rotation);

    void setYBodyRotImmediately(float rotation);

    void setYHeadRotImmediately(float rotation);
}
