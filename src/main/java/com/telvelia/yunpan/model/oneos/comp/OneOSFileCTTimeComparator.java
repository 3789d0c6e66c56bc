/*
 * Sorts OneOSFile entries by getCttime, with larger values first.
 */
package com.telvelia.yunpan.model.oneos.comp;

import com.telvelia.yunpan.model.oneos.OneOSFile;

import java.util.Comparator;

/**
 * 按创建（拍摄）时间排序，最新的在前
 */
public class OneOSFileCTTimeComparator implements Comparator<OneOSFile> {
    @Override
    public int compare(OneOSFile f1, OneOSFile f2) {
        // The arguments are reversed, so a larger cttime sorts earlier, and equal times compare as
        // 0.
        return Long.compare(f2.getCttime(), f1.getCttime());
    }
}
