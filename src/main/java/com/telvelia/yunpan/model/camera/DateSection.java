package com.telvelia.yunpan.model.camera;

import com.chad.library.adapter.base.entity.SectionEntity;

/** An hour cell of the recordings grid with its id and the index of its day's section. */
public class DateSection extends SectionEntity<DateInfo> {
    private final int id;
    private int section;

    public DateSection(DateInfo info, int id) {
        super(info);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
