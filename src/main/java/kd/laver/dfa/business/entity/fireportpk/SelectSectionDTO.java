package kd.laver.dfa.business.entity.fireportpk;

import java.util.List;

/**
 * Chapter selection made by the model: for each ability, the report chapters to read.
 */
public class SelectSectionDTO {

    /**
     * The chapters selected for one ability.
     */
    public static class SectionDTO {

        private List<String> catalog;

        public List<String> getCatalog() {
            return catalog;
        }

        public void setCatalog(List<String> catalog) {
            this.catalog = catalog;
        }
    }
}
