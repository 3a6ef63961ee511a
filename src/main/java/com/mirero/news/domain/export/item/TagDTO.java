package com.mirero.news.domain.export.item;

import java.io.Serializable;

import unnamed.Identifiable;
import unnamed.Ordered;
import unnamed.Entity;

/**
 * The getters prefer the current field and use the deprecated legacy field when the current one is
 * unset.
 */
public class TagDTO extends Entity implements Serializable, Identifiable, Ordered {

    private static final long serialVersionUID = -5896640434935931600L;

    @Deprecated
    private int legacyOrder = 0;

    private int mOrder;

    @Deprecated
    private String legacyTitle = null;

    private String mTitle;

    /**
     * Gets the value of the order property.
     */
    @Override
    public int getOrder() {
        // Zero counts as unset. An explicit order of 0 returns legacyOrder instead.
        return mOrder == 0 ? legacyOrder : mOrder;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getTitle() {
        // A null mTitle falls back to legacyTitle.
        return mTitle == null ? legacyTitle : mTitle;
    }

    /**
     * Sets the value of the order property.
     */
    public void setOrder(int order) {
        this.mOrder = order;
    }

    /**
     * Sets the value of the title property.
     */
    public void setTitle(String title) {
        this.mTitle = title;
    }
}
