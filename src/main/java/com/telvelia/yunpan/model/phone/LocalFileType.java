/*
 * Lists the categories used for browsing local files and maps each one to the string resource for
 * its title.
 */
package com.telvelia.yunpan.model.phone;

import com.telvelia.yunpan.R;

/**
 * 手机本地文件类型：PRIVATE 浏览手机目录，DOWNLOAD 浏览下载目录，其余按媒体库分类
 */
public enum LocalFileType {
    PRIVATE, DOWNLOAD, PICTURE, VIDEO, AUDIO, DOC;

    public static int getTypeTitle(LocalFileType type) {
        // DOWNLOAD, PICTURE, VIDEO and AUDIO get their own titles; every other value, PRIVATE as
        // well as DOC, falls through to the document title.
        return type == DOWNLOAD ? R.string.item_type_download : type == PICTURE ? R.string.file_type_pic
                : type == VIDEO ? R.string.file_type_video : type == AUDIO ? R.string.file_type_audio
                : R.string.file_type_doc;
    }
}
