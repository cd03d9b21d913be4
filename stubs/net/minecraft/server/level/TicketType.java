// Stand-in for Minecraft's TicketType (timeout 0 = none; flag 2 = loading).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
