package kd.laver.dfa.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * App settings kept in the entity dfa_sysconfig (fields: number = setting key, value = setting
 * value as text).
 */
public final class SysConfigServiceHelper {

    private static final String ENTITY = "dfa_sysconfig";

    private SysConfigServiceHelper() {
    }

    /**
     * The value of the setting, or the default when the setting is missing or blank.
     */
    public static String getConfigValue(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "number,value",
                new QFilter[]{new QFilter("number", "=", key)});
        String value = row == null ? null : row.getString("value");
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
