/*
 * Exposes this package's version as a constant, parsed once when the class loads, and returns it
 * through the Versioned interface.
 */
package cc.garnorel.nrm.lib.jackson.datatype.jsr310;

import cc.garnorel.nrm.lib.jackson.core.Version;
import cc.garnorel.nrm.lib.jackson.core.Versioned;
import cc.garnorel.nrm.lib.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public static final Version VERSION = VersionUtil.parseVersion("2.17.2", "cc.garnorel.nrm.lib.jackson.datatype", "jackson-datatype-jsr310");

    @Override
    public Version version() {
        return VERSION;
    }
}
