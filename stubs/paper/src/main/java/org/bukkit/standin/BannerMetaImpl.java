// Stand-in for the Paper server (no registry here serves it): a banner's meta.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.banner.Pattern;
import org.bukkit.inventory.meta.BannerMeta;

/**
 * Unlike Bukkit's BannerMeta, patterns here can only be added, never read or removed.
 */
final class BannerMetaImpl extends ItemMetaImpl implements BannerMeta {
    private List<Pattern> patterns = new ArrayList<>();

    @Override
    public void addPattern(Pattern pattern) {
        patterns.add(pattern);
    }

    @Override
    public BannerMetaImpl clone() {
        BannerMetaImpl copy = (BannerMetaImpl) super.clone();
        copy.patterns = new ArrayList<>(patterns);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((BannerMetaImpl) o).patterns.equals(patterns);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
