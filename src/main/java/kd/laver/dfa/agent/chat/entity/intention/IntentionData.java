package kd.laver.dfa.agent.chat.entity.intention;

import kd.laver.dfa.agent.chat.enums.IntentionType;

/**
 * One recognised intention of a chat request: the intention type code, the item or analysis it
 * is about, a description and the intention version.
 */
public class IntentionData {

    /**
     * IntentionType 的编码
     */
    private String type;

    /**
     * 指标、报表项目或分析的编码
     */
    private String code;

    private String name;

    private String desc;

    private String version;

    /**
     * The small-talk intention, used when nothing else is recognised.
     */
    public static IntentionData getDefault() {
        IntentionData data = new IntentionData();
        data.setType(IntentionType.CHAT.getCode());
        data.setVersion(IntentionType.CHAT.getVersion());
        return data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
