// Stand-in for the ModelEngine plug-in (not ModelEngine's code): registered as "ModelEngine"; its blueprints come
// from models.yml (format in ModelsFile). Modeled entities are kept by their base entity's uuid. A player's
// right-click on (PlayerInteractEntityEvent) or attack of (EntityDamageByEntityEvent) an entity carrying a model
// fires BaseEntityInteractEvent, as ModelEngine does from its hitboxes. With no clients to render to, it logs each
// model it shows (entity, facing yaw, whether the base entity is hidden).
package dev.rentavan.standin.providers;

import com.ticxo.modelengine.api.animation.handler.AnimationHandler;
import com.ticxo.modelengine.api.animation.property.IAnimationProperty;
import com.ticxo.modelengine.api.entity.BaseEntity;
import com.ticxo.modelengine.api.events.AddModelEvent;
import com.ticxo.modelengine.api.events.BaseEntityInteractEvent;
import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.events.RemoveModelEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.ticxo.modelengine.api.generator.blueprint.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps each blueprint's animation names and, per base entity uuid, the models shown on it,
 * answering the API's static lookups and firing ModelEngine's registration, add, remove and
 * interaction events; models are logged, never rendered.
 */
public final class ModelEngineStandIn extends JavaPlugin implements Listener {
    private static ModelEngineStandIn current;
    private final Map<String, Set<String>> blueprints = new LinkedHashMap<>();
    private final Map<UUID, Modeled> modeled = new HashMap<>();

    public ModelEngineStandIn() {
        current = this;
    }

    /** The stand-in of the running server (the API's static methods read it). */
    public static ModelEngineStandIn current() {
        return current;
    }

    @Override
    public void onEnable() {
        blueprints.putAll(ModelsFile.read(this));
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Registered " + blueprints.size() + " model(s).");
        // Only the FINISHED phase is announced, and only once, while ModelEngine fires this event
        // for each phase of its model generation.
        getServer().getPluginManager().callEvent(new ModelRegistrationEvent(ModelGenerator.Phase.FINISHED));
    }

    @Override
    public void onDisable() {
        blueprints.clear();
        HandlerList.unregisterAll((Listener) this);
    }

    public ModelBlueprint blueprint(String name) {
        Set<String> animations = blueprints.get(name);
        return animations == null ? null : new Blueprint(name, animations);
    }

    public ModeledEntity modeled(Entity entity, boolean create) {
        return create ? modeled.computeIfAbsent(entity.getUniqueId(), uuid -> new Modeled(new Base(entity)))
                : modeled.get(entity.getUniqueId());
    }

    public ActiveModel createModel(String name) {
        ModelBlueprint blueprint = blueprint(name);
        if (blueprint == null) {
            throw new IllegalArgumentException("No ModelEngine model '" + name + "'");
        }
        return new Model((Blueprint) blueprint);
    }

    /** place verb: an armor stand carrying the model. */
    Entity place(String name, Location location) {
        ActiveModel model = createModel(name);
        location.add(0.5, 0, 0.5);
        Entity stand = location.getWorld().spawn(location, ArmorStand.class, spawned -> { });
        ModeledEntity target = modeled(stand, true);
        target.addModel(model, true);
        if (target.getModel(name).isEmpty()) {
            target.destroy();
            stand.remove();
            throw new IllegalArgumentException("the model was refused (AddModelEvent cancelled)");
        }
        return stand;
    }

    /** break verb: destroys the entity's models and removes it; false when it carries none. */
    boolean destroy(Entity entity) {
        ModeledEntity target = modeled(entity, false);
        if (target == null) {
            return false;
        }
        target.destroy();
        entity.remove();
        return true;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEntityEvent event) {
        interact(event.getPlayer(), event.getRightClicked(), BaseEntityInteractEvent.Action.INTERACT, event.getHand());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent event) {
        if (event instanceof EntityDamageByEntityEvent damage && damage.getDamager() instanceof Player player) {
            interact(player, event.getEntity(), BaseEntityInteractEvent.Action.ATTACK, EquipmentSlot.HAND);
        }
    }

    private void interact(Player player, Entity entity, BaseEntityInteractEvent.Action action, EquipmentSlot slot) {
        Modeled target = modeled.get(entity.getUniqueId());
        if (target != null && entity.isValid() && !target.models.isEmpty()) {
            getServer().getPluginManager().callEvent(new BaseEntityInteractEvent(
                    player, target.base, action, slot, target.models.values().iterator().next()));
        }
    }

    private record Blueprint(String name, Set<String> animations) implements ModelBlueprint {
        @Override
        public String getName() {
            return name;
        }
    }

    private record Base(Entity original) implements BaseEntity<Entity> {
        @Override
        public Entity getOriginal() {
            return original;
        }

        @Override
        public UUID getUUID() {
            return original.getUniqueId();
        }

        @Override
        public Location getLocation() {
            return original.getLocation();
        }
    }

    private record Played(String animation) implements IAnimationProperty {
    }

    private final class Model implements ActiveModel, AnimationHandler {
        private final Blueprint blueprint;
        private Modeled owner;

        private Model(Blueprint blueprint) {
            this.blueprint = blueprint;
        }

        @Override
        public AnimationHandler getAnimationHandler() {
            return this;
        }

        @Override
        public ModelBlueprint getBlueprint() {
            return blueprint;
        }

        @Override
        public ModeledEntity getModeledEntity() {
            return owner;
        }

        /**
         * lerpIn, lerpOut, speed and force are ignored: the stub only checks that the blueprint
         * has the animation and logs it, while ModelEngine blends and plays the animation with
         * them.
         */
        @Override
        public IAnimationProperty playAnimation(String animation, double lerpIn, double lerpOut, double speed, boolean force) {
            if (!blueprint.animations().contains(animation)) {
                return null;
            }
            getLogger().info("Playing animation '" + animation + "' of model '" + blueprint.name() + "'"
                    + (owner == null ? "" : " on " + owner.base.getUUID()));
            return new Played(animation);
        }
    }

    private final class Modeled implements ModeledEntity {
        private final Base base;
        private final Map<String, Model> models = new LinkedHashMap<>();
        private boolean baseVisible = true;
        private float yBodyRot;

        private Modeled(Base base) {
            this.base = base;
        }

        @Override
        public Optional<ActiveModel> addModel(ActiveModel model, boolean overrideHitbox) {
            AddModelEvent event = new AddModelEvent(this);
            getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                return Optional.empty();
            }
            Model added = (Model) model;
            added.owner = this;
            Entity entity = base.original();
            getLogger().info("Showing model '" + added.blueprint.name() + "' on " + entity.getType() + " "
                    + entity.getUniqueId() + " facing yaw " + yBodyRot + (baseVisible ? "" : ", base entity hidden"));
            return Optional.ofNullable(models.put(added.blueprint.name(), added));
        }

        @Override
        public Optional<ActiveModel> getModel(String name) {
            return Optional.ofNullable(models.get(name));
        }

        @Override
        public void destroy() {
            for (Model model : List.copyOf(models.values())) {
                getServer().getPluginManager().callEvent(new RemoveModelEvent(this, model));
            }
            models.clear();
            modeled.remove(base.getUUID());
        }

        @Override
        public BaseEntity<?> getBase() {
            return base;
        }

        /**
         * Only stores a flag that addModel's log line reads; the base entity itself is not hidden,
         * as it is by ModelEngine.
         */
        @Override
        public void setBaseEntityVisible(boolean visible) {
            baseVisible = visible;
        }

        /**
         * These four setters are empty here, so rotation locking, saving and head rotation have no
         * effect, unlike in ModelEngine.
         */
        @Override
        public void setModelRotationLocked(boolean locked) {
        }

        @Override
        public void setSaved(boolean saved) {
        }

        @Override
        public void setXHeadRotImmediately(float rotation) {
        }

        @Override
        public void setYHeadRotImmediately(float rotation) {
        }

        @Override
        public void setYBodyRotImmediately(float rotation) {
            yBodyRot = rotation;
        }
    }
}
