// Stand-in for the BetterModel plug-in (not BetterModel's code): registered as "BetterModel". BetterModel's API is
// the real one (bettermodel-api / bettermodel-bukkit-api 2.2.0); on enable this plug-in registers through
// BetterModel.register(...) the least platform that API needs (a BetterModelBukkit using the API's own BukkitAdapter):
// the models of models.yml (format in ModelsFile), each with one bone and its listed animations; Bukkit entities
// adapted for the API's trackers; and the API's model events fired to Bukkit as BetterModelBukkitEvent
// (PluginEndReloadEvent once the models are loaded). The rest answers empty values and scheduled region tasks (hitbox
// creation) do not run (see DefaultAnswers): the stand-in world has no clients to render models to, so each model
// shown is logged instead (entity, facing yaw, whether the base entity is hidden).
package dev.rentavan.standin.providers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SequencedMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kr.toxicity.model.api.BetterModel;
import kr.toxicity.model.api.BetterModelEventBus;
import kr.toxicity.model.api.BetterModelLogger;
import kr.toxicity.model.api.BetterModelPlatform;
import kr.toxicity.model.api.animation.AnimationIterator;
import kr.toxicity.model.api.animation.AnimationProgress;
import kr.toxicity.model.api.animation.TimedStorage;
import kr.toxicity.model.api.bone.BoneName;
import kr.toxicity.model.api.bukkit.BetterModelBukkit;
import kr.toxicity.model.api.bukkit.BukkitModelEventBus;
import kr.toxicity.model.api.bukkit.event.BetterModelBukkitEvent;
import kr.toxicity.model.api.bukkit.platform.BukkitAdapter;
import kr.toxicity.model.api.bukkit.platform.BukkitEntity;
import kr.toxicity.model.api.data.Float3;
import kr.toxicity.model.api.data.blueprint.BlueprintAnimation;
import kr.toxicity.model.api.data.blueprint.BlueprintElement;
import kr.toxicity.model.api.data.renderer.ModelRenderer;
import kr.toxicity.model.api.data.renderer.RendererGroup;
import kr.toxicity.model.api.entity.BaseEntity;
import kr.toxicity.model.api.event.CancellableEvent;
import kr.toxicity.model.api.event.CreateEntityTrackerEvent;
import kr.toxicity.model.api.event.ModelEvent;
import kr.toxicity.model.api.event.PluginEndReloadEvent;
import kr.toxicity.model.api.manager.ModelManager;
import kr.toxicity.model.api.manager.PlayerManager;
import kr.toxicity.model.api.nms.NMS;
import kr.toxicity.model.api.pack.PackResult;
import kr.toxicity.model.api.platform.PlatformEntity;
import kr.toxicity.model.api.tracker.EntityHideOption;
import kr.toxicity.model.api.tracker.EntityTracker;
import kr.toxicity.model.api.tracker.EntityTrackerRegistry;
import kr.toxicity.model.api.tracker.TrackerModifier;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class BetterModelStandIn extends JavaPlugin {
    private final Map<String, ModelRenderer> models = new HashMap<>();
    private boolean loadedBefore;

    @Override
    public void onEnable() {
        BetterModel.register(platform());
        ModelsFile.read(this).forEach((name, animations) -> models.put(name, renderer(name, animations)));
        getLogger().info("Loaded " + models.size() + " model(s).");
        PluginEndReloadEvent loaded = new PluginEndReloadEvent(
                new BetterModelPlatform.ReloadResult.Success(!loadedBefore, 0L, new PackResult(null, null)));
        loadedBefore = true;
        call(PluginEndReloadEvent.class, () -> loaded);
    }

    @Override
    public void onDisable() {
        models.clear();
    }

    /** place verb: an armor stand carrying the model. */
    Entity place(String name, Location location) {
        ModelRenderer renderer = models.get(name);
        if (renderer == null) {
            throw new IllegalArgumentException("No BetterModel model '" + name + "'");
        }
        location.add(0.5, 0, 0.5);
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class, spawned -> { });
        renderer.create(BukkitAdapter.adapt(stand), TrackerModifier.DEFAULT, tracker -> { });
        return stand;
    }

    /** break verb: closes the entity's trackers (CloseTrackerEvent each) and removes it; false without trackers. */
    boolean destroy(Entity entity) {
        EntityTrackerRegistry registry = BetterModel.registryOrNull(entity.getUniqueId());
        if (registry == null) {
            return false;
        }
        registry.close();
        entity.remove();
        return true;
    }

    /**
     * Each model gets one root bone at the origin, and each listed animation plays once with a
     * single empty frame. Real BetterModel models come from their blueprint files with their full
     * bone trees and keyframes, so nothing here animates or has a shape.
     */
    private static ModelRenderer renderer(String name, Set<String> animations) {
        BoneName root = BoneName.of("root");
        SequencedMap<BoneName, RendererGroup> bones = new LinkedHashMap<>();
        bones.put(root, new RendererGroup(1F, null,
                new BlueprintElement.Locator(UUID.randomUUID(), root, Float3.ZERO), new LinkedHashMap<>(), null));
        Map<String, BlueprintAnimation> played = animations.stream().collect(Collectors.toMap(animation -> animation,
                animation -> new BlueprintAnimation(animation, AnimationIterator.Type.PLAY_ONCE, 0F, false, Map.of(),
                        null, TimedStorage.listOf(List.of(AnimationProgress.EMPTY)))));
        return new ModelRenderer(name, ModelRenderer.Type.GENERAL, bones, played);
    }

    @SuppressWarnings("unchecked")
    private BetterModelPlatform platform() {
        ModelManager manager = DefaultAnswers.of(ModelManager.class, Map.of(
                "model", args -> models.get(args[0]),
                "models", args -> List.copyOf(models.values()),
                "modelKeys", args -> Set.copyOf(models.keySet())));
        NMS nms = DefaultAnswers.of(NMS.class, Map.of("adapt", args -> base((PlatformEntity) args[0])));
        BukkitModelEventBus bus = DefaultAnswers.of(BukkitModelEventBus.class, Map.of("call", args -> args.length == 1
                ? call(((ModelEvent) args[0]).getClass(), () -> (ModelEvent) args[0])
                : call((Class<? extends ModelEvent>) args[0], (Supplier<? extends ModelEvent>) args[1])));
        PlayerManager players = DefaultAnswers.of(PlayerManager.class, Map.of("player", args -> null));
        BetterModelLogger logger = DefaultAnswers.of(BetterModelLogger.class, Map.of(
                "info", args -> log(Level.INFO, (Component[]) args[0]),
                "warn", args -> log(Level.WARNING, (Component[]) args[0])));
        BukkitAdapter adapter = new BukkitAdapter();
        return DefaultAnswers.of(BetterModelBukkit.class, Map.of(
                "dataFolder", args -> getDataFolder(),
                "modelManager", args -> manager,
                "nms", args -> nms,
                "eventBus", args -> bus,
                "adapter", args -> adapter,
                "playerManager", args -> players,
                "logger", args -> logger));
    }

    /** The API's view of a Bukkit entity: its uuid, location, liveness and the model data the API saves on it. */
    private static BaseEntity base(PlatformEntity platform) {
        Entity entity = ((BukkitEntity) platform).source();
        String[] modelData = {null};
        return DefaultAnswers.of(BaseEntity.class, Map.of(
                "platform", args -> platform,
                "uuid", args -> entity.getUniqueId(),
                "id", args -> entity.getUniqueId().hashCode(),
                "dead", args -> !entity.isValid(),
                "customName", args -> null,
                "trackedBy", args -> Stream.empty(),
                "passengerPosition", args -> args[0],
                "modelData", args -> {
                    if (args.length == 0) {
                        return modelData[0];
                    }
                    modelData[0] = (String) args[0];
                    return null;
                }));
    }

    private BetterModelEventBus.Result call(Class<? extends ModelEvent> type, Supplier<? extends ModelEvent> event) {
        BetterModelBukkitEvent bukkitEvent = new BetterModelBukkitEvent(type, event);
        getServer().getPluginManager().callEvent(bukkitEvent);
        if (bukkitEvent.source() instanceof CreateEntityTrackerEvent created) {
            EntityTracker tracker = created.tracker();
            Entity entity = ((BukkitEntity) tracker.sourceEntity().platform()).source();
            getLogger().info("Showing model '" + tracker.name() + "' on " + entity.getType() + " " + entity.getUniqueId()
                    + " facing yaw " + entity.getLocation().getYaw()
                    + (tracker.hideOption().equals(EntityHideOption.FALSE) ? "" : ", base entity hidden"));
        }
        return bukkitEvent.source() instanceof CancellableEvent cancellable && cancellable.isCancelled()
                ? BetterModelEventBus.Result.FAIL : BetterModelEventBus.Result.SUCCESS;
    }

    private Object log(Level level, Component[] message) {
        getLogger().log(level, Stream.of(message).map(PlainTextComponentSerializer.plainText()::serialize)
                .collect(Collectors.joining(" ")));
        return null;
    }
}
