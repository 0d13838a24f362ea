// Stand-in of Minecraft's server classes (net.minecraft.network.protocol.game.ServerboundPlayerActionPacket), written from QuavonexCore's calls only.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A client's action on its held items or a block. */
public class ServerboundPlayerActionPacket {
    private final BlockPos pos;
    private final Direction direction;
    private final Action action;

    public ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
    }

    public Action getAction() {
        return action;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    public enum Action {
        /**
         * Vanilla also has abort and stop destroy and release-use actions.
         */
        START_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, SWAP_ITEM_WITH_OFFHAND
    }
}
