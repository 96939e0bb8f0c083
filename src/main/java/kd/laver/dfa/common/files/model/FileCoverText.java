/*
 * Carries the cover page text of a generated report as a plain bean: it starts empty, each setter
 * fills one field, and unset titles read as null and the footer flag as false.
 */
package kd.laver.dfa.common.files.model;

import java.io.Serializable;

/**
 * Cover page text of a generated report file.
 */
public class FileCoverText implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mainTitle;
    private String subTitle;
    private boolean hasFooter;
    private String stockCodeText;

    public FileCoverText() {
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * The is-prefix getter makes bean tools read the flag as a property named hasFooter.
     */
    public boolean isHasFooter() {
        return hasFooter;
    }

    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public String getStockCodeText() {
        return stockCodeText;
    }

    public void setStockCodeText(String stockCodeText) {
        this.stockCodeText = stockCodeText;
    }
}
