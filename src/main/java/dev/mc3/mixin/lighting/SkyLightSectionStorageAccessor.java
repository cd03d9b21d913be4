/*
 * Mixin invoker that lets code call SkyLightSectionStorage's isAboveData(long) by casting a
 * storage instance to this interface.
 */
package dev.mc3.mixin.lighting;

import net.minecraft.world.level.lighting.SkyLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(SkyLightSectionStorage.class)
public interface SkyLightSectionStorageAccessor {
   @Invoker("isAboveData")
   boolean mc3$invokeIsAboveData(long sectionPos);
}
