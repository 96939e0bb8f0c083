package kd.laver.dfa.common.request;

import kd.bos.dataentity.resource.ResManager;

/**
 * Multi-language texts of this app, through the platform resources.
 */
public final class ResManagerCustom {

    private ResManagerCustom() {
    }

    /**
     * The text of the resource in the current language, falling back to the description. With no
     * arguments the text comes back unformatted.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return ResManager.loadKDString(description, resourceId, systemType, args);
    }
}
