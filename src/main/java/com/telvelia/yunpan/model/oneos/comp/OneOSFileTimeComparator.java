/*
 * Sorts OneOSFile entries by getTime, with larger values first.
 */
package com.telvelia.yunpan.model.oneos.comp;

import com.telvelia.yunpan.model.oneos.OneOSFile;

import java.util.Comparator;

/**
 * 按修改时间排序，最新的在前
 */
public class OneOSFileTimeComparator implements Comparator<OneOSFile> {
    @Override
    public int compare(OneOSFile f1, OneOSFile f2) {
        // The reversed arguments give descending order, and equal times compare as 0.
        return Long.compare(f2.getTime(), f1.getTime());
    }
}
