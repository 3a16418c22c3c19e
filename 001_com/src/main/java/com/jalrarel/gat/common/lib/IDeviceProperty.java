/*
 * Holds the Android system property key names used to read build, version and platform details
 * from a device.
 */
package com.jalrarel.gat.common.lib;

public interface IDeviceProperty {
    public static final String PROP_ro_build_flavor = "ro.build.flavor";
    public static final String PROP_ro_mediatek_version_release = "ro.mediatek.version.release";
    public static final String PROP_ro_mediatek_version_branch = "ro.mediatek.version.branch";
    /**
     * Despite its name, this constant holds the product model key, not a build product key.
     */
    public static final String PROP_ro_build_product = "ro.product.model";
    public static final String PROP_ro_mediatek_platform = "ro.mediatek.platform";
    public static final String PROP_ro_mediatek_chip_ver = "ro.mediatek.chip_ver";
    public static final String PROP_ro_build_fingerprint = "ro.build.fingerprint";
    public static final String PROP_ro_build_type = "ro.build.type";
    public static final String PROP_ro_build_display_id = "ro.build.display.id";
}
