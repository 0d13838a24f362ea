// Stand-in of Minecraft's server classes (net.minecraft.core.BlockPos), written from QuavonexCore's calls only.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    public BlockPos above() {
        return new BlockPos(getX, getY + 1, getZ);
    }

    public BlockPos below() {
        return new BlockPos(getX, getY - 1, getZ);
    }

    public BlockPos relative(Direction d) {
        return new BlockPos(getX + d.x, getY + d.y, getZ + d.z);
    }

    public String toShortString() {
        return getX + ", " + getY + ", " + getZ;
    }
}
