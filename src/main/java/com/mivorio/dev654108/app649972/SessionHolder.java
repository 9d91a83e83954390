/*
 * Keeps one SessionHolder, created when the nested holder class first loads.
 */
package com.mivorio.dev654108.app649972;

public final class SessionHolder {

    static final class InstanceHolder {
        public static final SessionHolder INSTANCE = new SessionHolder();
    }

    private SessionHolder() {
    }
}
