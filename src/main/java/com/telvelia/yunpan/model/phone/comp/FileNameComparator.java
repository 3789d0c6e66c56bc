/*
 * Orders local files for listing: every folder sorts before every file, and within each group
 * names compare alphabetically, ignoring letter case.
 */
package com.telvelia.yunpan.model.phone.comp;

import com.telvelia.yunpan.model.phone.LocalFile;

import java.util.Comparator;

/**
 * 按名称排序（忽略大小写），文件夹在前
 */
public class FileNameComparator implements Comparator<LocalFile> {
    @Override
    public int compare(LocalFile f1, LocalFile f2) {
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
