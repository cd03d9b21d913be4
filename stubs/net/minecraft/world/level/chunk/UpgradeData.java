// Stand-in for Minecraft's UpgradeData (no upgrades exist here).
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
