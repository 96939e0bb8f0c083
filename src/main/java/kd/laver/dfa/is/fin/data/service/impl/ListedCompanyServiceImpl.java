/*
 * Looks up listed companies in the company entity, either by a list of stock codes or by one
 * industry code. Both public methods build a single filter and pass it to query. query runs the
 * filter sorted by stockcode and copies each row's eight columns into an IpoCompanyInfo. Blank or
 * empty input returns an empty list without running a query.
 */
package kd.laver.dfa.is.fin.data.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.laver.dfa.common.utils.StockCodeUtils;
import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;

/**
 * Reads the listed companies from entity dfa_listed_company, one row per company: stockcode,
 * stockname, industrycode, industryname, stocktype ("A", "H", "US"), accountingdate (fiscal year
 * end "MMdd"), currency (recording currency), introduction (company profile text). Hong Kong
 * codes are kept in their plain five-digit form ("00700"); tagged forms ("0700.HK") are accepted.
 */
public class ListedCompanyServiceImpl implements ListedCompanyService {

    public static final String ENTITY = "dfa_listed_company";
    /**
     * query reads exactly these columns, so any new IpoCompanyInfo field needs its column added
     * here as well.
     */
    private static final String FIELDS = "stockcode,stockname,industrycode,industryname,stocktype,accountingdate,currency,introduction";

    @Override
    public List<IpoCompanyInfo> getCompanyInfoByStockCodes(List<String> stockCodes) {
        if (stockCodes == null) {
            return Collections.emptyList();
        }
        // Null entries are removed before conversion. Duplicate codes are kept, but the in filter
        // matches each stored row only once, so the result has no repeats.
        List<String> codes = stockCodes.stream().filter(Objects::nonNull).map(StockCodeUtils::reverseHkStockCodeConvert)
                .collect(Collectors.toList());
        // An input of only nulls ends here, so no query runs with an empty in list.
        if (codes.isEmpty()) {
            return Collections.emptyList();
        }
        // Codes that match no row are left out, and the result follows stockcode order, not input
        // order.
        return query(new QFilter("stockcode", "in", codes));
    }

    @Override
    public List<IpoCompanyInfo> getCompaniesByIndustry(String industryCode) {
        if (industryCode == null || industryCode.isBlank()) {
            return Collections.emptyList();
        }
        return query(new QFilter("industrycode", "=", industryCode));
    }

    private static List<IpoCompanyInfo> query(QFilter filter) {
        List<IpoCompanyInfo> result = new ArrayList<>();
        // Sorting by stockcode gives both lookups the same order on every call.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter}, "stockcode")) {
            IpoCompanyInfo info = new IpoCompanyInfo();
            info.setStockCode(row.getString("stockcode"));
            info.setStockName(row.getString("stockname"));
            info.setIndustryCode(row.getString("industrycode"));
            info.setIndustryName(row.getString("industryname"));
            info.setStockType(row.getString("stocktype"));
            info.setAccountingDate(row.getString("accountingdate"));
            info.setCurrency(row.getString("currency"));
            info.setIntroduction(row.getString("introduction"));
            result.add(info);
        }
        return result;
    }
}
