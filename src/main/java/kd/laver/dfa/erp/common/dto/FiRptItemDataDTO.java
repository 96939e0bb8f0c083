package kd.laver.dfa.erp.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.laver.dfa.is.report.pojo.dto.AAGResultDTO;

/**
 * Report-table query result of one template: one entry per accounting system, organisation and
 * policy found.
 */
public class FiRptItemDataDTO {

    private List<AAGResultDTO> aagResults = new ArrayList<>();

    public FiRptItemDataDTO() {
    }

    public List<AAGResultDTO> getAagResults() {
        return aagResults;
    }
}
