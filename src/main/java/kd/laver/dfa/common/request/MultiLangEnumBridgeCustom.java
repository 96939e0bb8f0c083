package kd.laver.dfa.common.request;

/**
 * A multi-language label of an enum constant, resolved in the current language on each call.
 */
public class MultiLangEnumBridgeCustom {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridgeCustom(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManagerCustom.loadKDString(description, resourceId, systemType);
    }
}
