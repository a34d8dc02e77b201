// Stand-in for the Paper server API (not the real server): an entity that shows a block, scaled and moved.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;
import org.bukkit.util.Transformation;

public final class BlockDisplay extends Entity {
    private BlockData block;
    private Transformation transformation;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setViewRange(float viewRange) {
        this.viewRange = viewRange;
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setShadowStrength(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }
}
