package kd.laver.dfa.agent.agents.reportgenhtml.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One headline indicator of the HTML report: name, value, trend and card color.
 */
public class KeyIndicator {

    private String name;

    /**
     * 展示值，如 49.94%
     */
    private String value;

    /**
     * 趋势，如 positive
     */
    private String trend;

    /**
     * 卡片颜色：green、blue、yellow、red
     */
    private String color;

    /**
     * True when the indicator has a name and a value.
     */
    @JsonIgnore
    public boolean isValid() {
        return name != null && !name.isBlank() && value != null && !value.isBlank();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTrend() {
        return trend;
    }

    public void setTrend(String trend) {
        this.trend = trend;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
