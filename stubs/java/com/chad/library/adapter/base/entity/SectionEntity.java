// Stand-in for com.chad.library.adapter.base.entity.SectionEntity (BaseRecyclerViewAdapterHelper 2.x,
// served by no registry): a row of a BaseSectionQuickAdapter, either a header or an item.
package com.chad.library.adapter.base.entity;

import java.io.Serializable;

public abstract class SectionEntity<T> implements Serializable {
    public boolean isHeader;
    public T t;
    public String header;

    /** A header row showing {@code header}. */
    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    /** An item row holding {@code t}. */
    public SectionEntity(T t) {
        this.isHeader = false;
        this.t = t;
    }
}
