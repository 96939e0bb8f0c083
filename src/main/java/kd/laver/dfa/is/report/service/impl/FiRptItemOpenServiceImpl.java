/*
 * Loads metric definitions from the metric entity, either by number or by ability name. Both
 * queries sort by number and turn each row into a FiRptItem with number, name and unit. Ability
 * matching is done in memory on the comma-separated ability text.
 */
package kd.laver.dfa.is.report.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.is.report.pojo.model.item.FiRptItem;
import kd.laver.dfa.is.report.service.FiRptItemOpenService;

/**
 * Reads the metric definitions from entity global_stock_metric, one row per metric: name,
 * number (metric key), unit (e.g. "元", "%", "次"), issend (offered to follow-up questions),
 * ability (the ability names and data sets using the metric, separated by commas, e.g.
 * "核心财务表现,盈利能力分析,季报指标,财报分析简报").
 */
public class FiRptItemOpenServiceImpl implements FiRptItemOpenService {

    public static final String ENTITY = "global_stock_metric";
    private static final String FIELDS = "name,number,unit,issend,ability";

    @Override
    public List<FiRptItem> getLLMItems(List<String> metricNumbers) {
        if (metricNumbers == null) {
            return new ArrayList<>();
        }
        // Nulls and duplicates are removed, so the "in" filter lists each number once.
        List<String> numbers = metricNumbers.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (numbers.isEmpty()) {
            return new ArrayList<>();
        }
        List<FiRptItem> items = new ArrayList<>();
        // Numbers with no row are simply absent, so the result can be shorter than the input; it
        // is a new mutable list.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("number", "in", numbers)}, "number")) {
            items.add(toItem(row));
        }
        return items;
    }

    @Override
    public List<FiRptItem> getAbilityItems(String abilityName) {
        List<FiRptItem> items = new ArrayList<>();
        if (abilityName == null || abilityName.isBlank()) {
            return items;
        }
        String name = abilityName.trim();
        // Every metric with an ability is loaded on each call and filtered here.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("ability", "is not null", null)}, "number")) {
            String abilities = row.getString("ability");
            // Splits on ASCII and full-width commas, 、 and both semicolons, then requires an exact
            // match after trimming. So "核心财务表现，盈利能力分析" matches "盈利能力分析", but not "盈利能力".
            boolean used = Arrays.stream(abilities.split("[,，、;；]")).map(String::trim).anyMatch(name::equals);
            if (used) {
                items.add(toItem(row));
            }
        }
        return items;
    }

    private static FiRptItem toItem(DynamicObject row) {
        return new FiRptItem(row.getString("number"), row.getString("name"), row.getString("unit"));
    }
}
