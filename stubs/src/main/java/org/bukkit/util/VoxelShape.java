// Stand-in for the Paper API (stubs/, not part of the plugin): only the members FeaberTeleport calls.
package org.bukkit.util;

import java.util.Collection;
import java.util.List;

public final class VoxelShape {
    private final List<BoundingBox> boxes;

    public VoxelShape(List<BoundingBox> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Boxes in block-local coordinates; each call gives fresh copies. */
    public Collection<BoundingBox> getBoundingBoxes() {
        return boxes.stream().map(BoundingBox::clone).toList();
    }
}
