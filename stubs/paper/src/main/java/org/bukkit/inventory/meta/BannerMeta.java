// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.inventory.meta;

import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {

    void addPattern(Pattern pattern);
}
