// Stand-in for Minecraft's BlockBehaviour: the block properties the stand-in engine reads.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final boolean isAir;
    protected final boolean replaceable;
    protected final int lightEmission;

    protected BlockBehaviour(Properties properties) {
        this.isAir = properties.isAir;
        this.replaceable = properties.replaceable;
        this.lightEmission = properties.lightEmission;
    }

    public static class Properties {
        private boolean isAir;
        private boolean replaceable;
        private int lightEmission;

        public static Properties of() {
            return new Properties();
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }
    }
}
