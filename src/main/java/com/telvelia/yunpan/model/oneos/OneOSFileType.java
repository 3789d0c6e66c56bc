/*
 * Categories of files on the OneOS side. Static helpers map each category to a server type name, a
 * string resource id, a root path and a search keyword.
 */
package com.telvelia.yunpan.model.oneos;

import com.telvelia.yunpan.R;

import java.io.Serializable;

public enum OneOSFileType implements Serializable {
    ALL, PRIVATE, PUBLIC, RECYCLE, DOC, PICTURE, VIDEO, AUDIO, ARIADOWNLOAD, RECENT, USB, BT;

    /**
     * Only DOC, VIDEO and AUDIO get their own names. Every other type, including ALL or RECYCLE,
     * falls back to pic.
     */
    public static String getServerTypeName(OneOSFileType type) {
        if (type == DOC)
            return "doc";
        if (type == VIDEO)
            return "video";
        if (type == AUDIO)
            return "audio";
        else
            return "pic";
    }

    /**
     * ALL, PRIVATE and BT have no branch of their own and resolve to item_type_myFile.
     */
    public static int getTypeName(OneOSFileType type) {
        return type == PUBLIC ? R.string.item_type_public : type == RECYCLE ? R.string.item_type_recycle
                : type == DOC ? R.string.item_type_doc : type == VIDEO ? R.string.item_type_video
                : type == AUDIO ? R.string.item_type_audio : type == PICTURE ? R.string.item_type_pic
                : type == ARIADOWNLOAD ? R.string.item_type_aria2 :  type == RECENT ? R.string.item_type_recent
                : type == USB ? R.string.item_tool_usb : R.string.item_type_myFile;
    }

    public static String getRootPath(OneOSFileType type) {
        // The five content categories share the root "/". PUBLIC and RECYCLE have their own roots,
        // and ALL, ARIADOWNLOAD, RECENT, USB and BT return null.
        return (type == PRIVATE || type == PICTURE || type == AUDIO || type == VIDEO || type == DOC) ? "/" :
               type == PUBLIC ? "public/" : type == RECYCLE ? "/.recycle/" : null;
    }

    public static String getSearchType(OneOSFileType type) {
        // Unlike getServerTypeName, the default here is all. So PRIVATE or RECYCLE search
        // everything instead of pictures.
        String t =  "all";
        if (type == PICTURE) {
			t = "pic";
        } else if (type == DOC) {
			t = "doc";
        } else if (type == VIDEO) {
			t = "video";
        } else if (type == AUDIO) {
			t = "audio";
        }
		return t;
    }
}
