/*
 * Decides whether a company, or the company named in a one-company financial report command, is
 * listed as H shares or US shares. The chat request overload pulls the stock code out of the
 * command's JSON content and passes it to the stock code overload, which looks the company up by
 * code.
 */
package kd.laver.dfa.agent.utils;

import kd.laver.dfa.business.entity.content.OneCompanyFinRpt;
import kd.laver.dfa.common.chat.command.ChatCommand;
import kd.laver.dfa.common.chat.entity.ChatRequest;
import kd.laver.dfa.common.chat.enums.ChatType;
import kd.laver.dfa.common.utils.JsonUtils;
import kd.laver.dfa.common.utils.StringUtils;
import kd.laver.dfa.is.fin.data.service.deprecated.MarketCompanyServiceImpl;
import kd.laver.dfa.is.report.enums.StockType;
import kd.laver.dfa.is.report.pojo.model.MarketCompany;

public class OneCompanyFinRptProcessSetHelper {

    /**
     * Returns false for an empty code or for a code with no matching company.
     */
    public static boolean isGlobal(String stockCode){
        if (StringUtils.isEmpty(stockCode)) {
            return false;
        }
        MarketCompany marketCompany = new MarketCompanyServiceImpl().findCompanyByCode(stockCode);
        if (marketCompany == null){
            return false;
        }
        return StockType.H_SHARES == marketCompany.getStockType() || StockType.US_SHARES == marketCompany.getStockType();
    }

    /**
     * Only command-type requests whose command is one_company_fin_rpt can return true; any other
     * chat type, a null command or another command type gives false.
     */
    public static boolean isGlobal(ChatRequest chatRequest){
        if(ChatType.COMMAND.getValue().equals(chatRequest.getChatType())){
            ChatCommand commandMsg = chatRequest.getCommand();
            if(commandMsg != null){
                switch (commandMsg.getType()) {
                    case one_company_fin_rpt:
                        // The command content is read as JSON into a OneCompanyFinRpt to get its
                        // stock code.
                        OneCompanyFinRpt oneCompanyFinRpt = JsonUtils.deserializeObject(commandMsg.getContent(), OneCompanyFinRpt.class);
                        return isGlobal(oneCompanyFinRpt.getStockCode());

                }
            }
        }
        return false;
    }
}
