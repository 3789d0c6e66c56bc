/*
 * Builds the action-button lists shown for a file selection, choosing items by file source (OneOS
 * or local) and by category, and enabling or disabling some items by selection size or by whether
 * any folder is selected. Every item is a static singleton created once, so each call sets the
 * disabled flag on the same objects that lists returned earlier also hold, and a later call
 * changes how those earlier lists render. The generate methods give the main bar, and the
 * generateMore methods give a shorter list ending with OPT_BACK. An empty selection, as judged by
 * EmptyUtils.isEmpty, yields null rather than an empty list.
 */
package com.telvelia.yunpan.model;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.util.ArrayList;

public class FileManageItemGenerator {

    private static final String TAG = "FileManageItemGenerator";

    /**
     * Each static item below takes one increment of this counter in declaration order. OPT_COPY
     * gets 1<<28 (268435456), OPT_MOVE gets 268435457, and so on through 16 items to OPT_BACK at
     * 268435471, so reordering these fields changes every later id.
     */
    private static int OPT_BASE_ID = 1 << 28;

    /**
     * The arguments are the id, two drawable ids, the label string and the action. The two
     * drawables match for most items but differ for encrypt, decrypt, chmod and extract.
     */
    private static FileManageItem OPT_COPY  = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_copy, R.drawable.file_edit_icon_copy, R.string.copy_file        , FileManageAction.COPY               );
    private static FileManageItem OPT_MOVE  = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_move, R.drawable.file_edit_icon_move, R.string.move_file        , FileManageAction.MOVE               );

    private static FileManageItem OPT_RECOVER = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_restore, R.drawable.file_edit_icon_restore, R.string.recover_file        , FileManageAction.RECOVER               );
    private static FileManageItem OPT_DELETE    = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_delete, R.drawable.file_edit_icon_delete, R.string.delete_file        , FileManageAction.DELETE               );

    private static FileManageItem OPT_RENAME    = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_rename, R.drawable.file_edit_icon_rename, R.string.rename_file        , FileManageAction.RENAME               );
    private static FileManageItem OPT_DOWNLOAD  = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_download, R.drawable.file_edit_icon_download, R.string.download_file    , FileManageAction.DOWNLOAD              );
    private static FileManageItem OPT_UPLOAD    = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_upload, R.drawable.file_edit_icon_upload, R.string.upload_file      , FileManageAction.UPLOAD                );
    private static FileManageItem OPT_ENCRYPT   = new FileManageItem(OPT_BASE_ID++, R.drawable.btn_opt_encrypt, R.drawable.btn_opt_encrypt_pressed, R.string.encrypt_file       , FileManageAction.ENCRYPT    );
    private static FileManageItem OPT_DECRYPT   = new FileManageItem(OPT_BASE_ID++, R.drawable.btn_opt_decrypt, R.drawable.btn_opt_decrypt_pressed, R.string.decrypt_file       , FileManageAction.DECRYPT    );
    private static FileManageItem OPT_ATTR      = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_detail, R.drawable.file_edit_icon_detail, R.string.attr_file               , FileManageAction.ATTR               );
    private static FileManageItem OPT_CLEAN     = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_empty, R.drawable.file_edit_icon_empty, R.string.clear   , FileManageAction.CLEAN_RECYCLE      );
    private static FileManageItem OPT_SHARE     = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_share, R.drawable.file_edit_icon_share, R.string.share_file   , FileManageAction.SHARE                 );

    private static FileManageItem OPT_CHMOD     = new FileManageItem(OPT_BASE_ID++, R.drawable.btn_opt_chmod, R.drawable.btn_opt_chmod_pressed, R.string.chmod_file          , FileManageAction.CHMOD               );
    private static FileManageItem OPT_MORE      = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_more, R.drawable.file_edit_icon_more, R.string.more               , FileManageAction.MORE               );
    private static FileManageItem OPT_EXTRACT   = new FileManageItem(OPT_BASE_ID++, R.drawable.btn_opt_extract, R.drawable.btn_opt_extract_pressed, R.string.extract_file        , FileManageAction.EXTRACT                );

    private static FileManageItem OPT_BACK      = new FileManageItem(OPT_BASE_ID++, R.drawable.file_edit_icon_back, R.drawable.file_edit_icon_back, R.string.title_back        , FileManageAction.BACK               );


    /**
     * RECENT offers only delete and RECYCLE offers recover and delete. Every other category gets
     * download, move, copy, delete and more, in that order.
     */
    public static ArrayList<FileManageItem> generate(OneOSFileType type, ArrayList<OneOSFile> files) {
        if (EmptyUtils.isEmpty(files)) {
            return null;
        }

        ArrayList<FileManageItem> items = new ArrayList<>();

        if (type.equals(OneOSFileType.RECENT)) {

            items.add(OPT_DELETE);

            } else if (type != OneOSFileType.RECYCLE) {

            // Download ends up disabled as soon as any directory appears. For [file, folder], the
            // file sets it enabled and the folder then disables it and stops the loop. The RECENT
            // and RECYCLE branches leave the flag as the last call set it.
            for (OneOSFile file : files) {
                if (file.isDirectory()) {
                    OPT_DOWNLOAD.setDisable(true);
                    break;
                } else {
                    OPT_DOWNLOAD.setDisable(false);
                }
            }

            items.add(OPT_DOWNLOAD);

            items.add(OPT_MOVE);
            items.add(OPT_COPY);
            items.add(OPT_DELETE);
            items.add(OPT_MORE);

            } else {

            items.add(OPT_RECOVER);
            items.add(OPT_DELETE);

            }

        return items;
    }


    public static ArrayList<FileManageItem> generateMore(OneOSFileType type, ArrayList<OneOSFile> files) {
        if (EmptyUtils.isEmpty(files)) {
            return null;
        }

        ArrayList<FileManageItem> items = new ArrayList<>();


            // Rename and attributes work on one item only, so a selection of 3 files disables
            // both. OPT_ATTR and OPT_RENAME are shared with the local-file methods.
            if (files.size() > 1) {
                OPT_RENAME.setDisable(true);
                OPT_ATTR.setDisable(true);
            } else {
                OPT_RENAME.setDisable(false);
                OPT_ATTR.setDisable(false);
            }

        items.add(OPT_RENAME);
        items.add(OPT_ATTR);
        items.add(OPT_BACK);

        return items;
    }




    /**
     * The local type is not consulted, so every category gets move, copy, delete, rename and more.
     * Rename is greyed out when more than one file is selected.
     */
    public static ArrayList<FileManageItem> generate(LocalFileType type, ArrayList<LocalFile> files) {
        if (EmptyUtils.isEmpty(files)) {
            return null;
        }

        ArrayList<FileManageItem> items = new ArrayList<>();


            if (files.size() > 1) {
                OPT_RENAME.setDisable(true);
            } else {
                OPT_RENAME.setDisable(false);
            }

        items.add(OPT_MOVE);
        items.add(OPT_COPY);
        items.add(OPT_DELETE);

        items.add(OPT_RENAME);
        items.add(OPT_MORE);

        return items;
    }


    public static ArrayList<FileManageItem> generateMore(LocalFileType type, ArrayList<LocalFile> files) {
        if (EmptyUtils.isEmpty(files)) {
            return null;
        }

            // Share is disabled if any selected entry is a directory and enabled for files only,
            // using the same break-on-first-folder pattern as OneOS download.
            for (LocalFile file : files) {
                if (file.isDirectory()) {
                    OPT_SHARE.setDisable(true);
                    break;
                } else {
                    OPT_SHARE.setDisable(false);
                }
            }

            // Attributes need exactly one selection. This flag is the same object the OneOS
            // generateMore also toggles.
            if (files.size() > 1) {
                OPT_ATTR.setDisable(true);
            } else {
                OPT_ATTR.setDisable(false);
            }

        ArrayList<FileManageItem> items = new ArrayList<>();
        items.add(OPT_SHARE);
        items.add(OPT_ATTR);
        items.add(OPT_BACK);

        return items;
    }

}
