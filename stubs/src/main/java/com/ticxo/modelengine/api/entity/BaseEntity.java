// Stand-in for ModelEngine's API type com.ticxo.modelengine.api.entity.BaseEntity (not ModelEngine's code): only what CustomWorkstations calls.
package com.ticxo.modelengine.api.entity;

import java.util.UUID;

import org.bukkit.Location;

public interface BaseEntity<T> {
    T getOriginal();

    UUID getUUID();

    Location getLocation();
}
