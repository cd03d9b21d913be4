// Stand-in for Minecraft's Packet (a marker: packets are kept, not encoded).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
