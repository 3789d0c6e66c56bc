/*
 * Sorts OneOSFile entries so that directories come before other entries, then by name without
 * regard to case.
 */
package com.telvelia.yunpan.model.oneos.comp;

import com.telvelia.yunpan.model.oneos.OneOSFile;

import java.util.Comparator;

/**
 * 按名称排序（忽略大小写），文件夹在前
 */
public class OneOSFileNameComparator implements Comparator<OneOSFile> {
    @Override
    public int compare(OneOSFile f1, OneOSFile f2) {
        // A directory always precedes a non-directory, whatever the names, and only pairs of the
        // same kind reach the name comparison.
        if (f1.isDirectory() != f2.isDirectory()) {
            return f1.isDirectory() ? -1 : 1;
        }
        return f1.getName().compareToIgnoreCase(f2.getName());
    }
}
