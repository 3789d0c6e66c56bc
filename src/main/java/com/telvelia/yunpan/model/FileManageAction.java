package com.telvelia.yunpan.model;

/**
 * What a file operation does (NAS and phone files).
 */
public enum FileManageAction {
    COPY, MOVE, RECOVER, DELETE, RENAME, DOWNLOAD, UPLOAD, ENCRYPT, DECRYPT, ATTR, CLEAN_RECYCLE,
    SHARE, CHMOD, MORE, EXTRACT, BACK, MKDIR, DIRECTUPLOAD
}
