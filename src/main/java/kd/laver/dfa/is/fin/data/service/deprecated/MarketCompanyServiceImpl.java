package kd.laver.dfa.is.fin.data.service.deprecated;

import java.util.Collections;
import java.util.List;

import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;
import kd.laver.dfa.is.fin.data.service.ListedCompanyService;
import kd.laver.dfa.is.fin.data.service.impl.ListedCompanyServiceImpl;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.pojo.model.MarketCompany;

/**
 * Older lookup of a market company by stock code, on top of the listed company data.
 */
public class MarketCompanyServiceImpl {

    private final ListedCompanyService listedCompanyService = new ListedCompanyServiceImpl();

    /**
     * The company with the code, or null when it is unknown.
     */
    public MarketCompany findCompanyByCode(String stockCode) {
        if (stockCode == null) {
            return null;
        }
        List<IpoCompanyInfo> infos = listedCompanyService.getCompanyInfoByStockCodes(Collections.singletonList(stockCode));
        if (infos.isEmpty()) {
            return null;
        }
        MarketCompany company = new MarketCompany();
        company.setStockType(StockType.getByValue(infos.get(0).getStockType()));
        return company;
    }
}
