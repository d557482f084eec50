package com.sydalio.android;

/**
 * One "name:version" entry of the meta file's PluginVersion element. Equal name and version make
 * equal entries, so repeats collapse in SydalioMeta's set.
 */
final class PluginVersion {

    String name;

    String version;

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PluginVersion))
            return false;
        PluginVersion other = (PluginVersion) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public final int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + (version == null ? 0 : version.hashCode());
    }

    @Override
    public final String toString() {
        return name + ":" + version;
    }
}
