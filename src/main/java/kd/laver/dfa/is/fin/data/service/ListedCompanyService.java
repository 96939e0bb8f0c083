package kd.laver.dfa.is.fin.data.service;

import java.util.List;

import kd.laver.dfa.is.fin.data.entity.IpoCompanyInfo;

/**
 * Listed company master data.
 */
public interface ListedCompanyService {

    /**
     * The companies with the given stock codes, in stock code order; unknown codes are left out.
     * The returned codes are the stored (plain) codes.
     */
    List<IpoCompanyInfo> getCompanyInfoByStockCodes(List<String> stockCodes);

    /**
     * The companies of an industry, in stock code order; empty for a blank industry code.
     */
    List<IpoCompanyInfo> getCompaniesByIndustry(String industryCode);
}
