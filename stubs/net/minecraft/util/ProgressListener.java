// Stand-in for Minecraft's ProgressListener (a type only).
package net.minecraft.util;

public interface ProgressListener {
}
