/*
 * Holds one shared ConfigHolder, built on first use of InstanceHolder.
 */
package com.mivorio.dev654108.app649972;

public final class ConfigHolder {

    static final class InstanceHolder {
        public static final ConfigHolder INSTANCE = new ConfigHolder();
    }

    private ConfigHolder() {
    }
}
