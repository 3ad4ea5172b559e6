// Stand-in for Bukkit's BlockData: here only which material a block particle shows.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
}
