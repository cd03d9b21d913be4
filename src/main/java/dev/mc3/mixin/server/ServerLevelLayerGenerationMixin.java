/*
 * Hooks into the level's tick, save and close. Each hook looks up the level's
 * LayerGenerationManager with getIfPresentOrNull and skips it when there is none. The tick runs
 * after vanilla's tick, and quiesceForSave runs before vanilla saves. On close, the manager closes
 * first, then the level's cube repository.
 */
package dev.mc3.mixin.server;

import dev.mc3.server.LayerGenerationManager;
import dev.mc3.server.LevelCubeRepository;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the level's tick, save and unload to its layer generation manager; unload drops its cubes too. */
@Mixin(ServerLevel.class)
public abstract class ServerLevelLayerGenerationMixin {
   /**
    * TAIL places layer generation work after all of this level's vanilla tick work.
    */
   @Inject(method = "tick", at = @At("TAIL"))
   private void mc3$tickLayerGeneration(final BooleanSupplier hasTimeLeft, final CallbackInfo ci) {
      final LayerGenerationManager manager = LayerGenerationManager.getIfPresentOrNull((ServerLevel) (Object) this);
      if (manager != null) manager.tick();
   }

   /**
    * At HEAD, generation is quiesced before any of vanilla's save writing starts.
    */
   @Inject(method = "save", at = @At("HEAD"))
   private void mc3$quiesceLayerGeneration(final CallbackInfo ci) {
      final LayerGenerationManager manager = LayerGenerationManager.getIfPresentOrNull((ServerLevel) (Object) this);
      if (manager != null) manager.quiesceForSave();
   }

   @Inject(method = "close", at = @At("HEAD"))
   private void mc3$closeLayerGeneration(final CallbackInfo ci) {
      final LayerGenerationManager manager = LayerGenerationManager.getIfPresentOrNull((ServerLevel) (Object) this);
      if (manager != null) manager.close();
      // This runs whether or not a manager exists, and after the manager has closed.
      LevelCubeRepository.close((ServerLevel) (Object) this);
   }
}
