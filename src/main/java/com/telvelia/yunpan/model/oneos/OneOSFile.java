package com.telvelia.yunpan.model.oneos;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.utils.FileUtils;

import java.io.Serializable;

/**
 * A file or folder on the NAS, decoded by Gson from the NAS file lists:
 * {"name", "path", "size" (bytes), "time" (modified, s), "cttime" (created/taken, s),
 * "type" ("dir" for a folder, else the file's category: "pic", "video", "audio", "doc", ...),
 * "encrypt" (bool)}. Two files are equal when their paths are.
 */
public class OneOSFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TYPE_DIR = "dir";
    private static final String TYPE_VIDEO = "video";

    private String name;
    private String path;
    private long size;
    private long time;
    private long cttime;
    private String type;
    private boolean encrypt;
    /** client-side group index of the file in sectioned lists */
    private int section;

    public OneOSFile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public long getCttime() {
        return cttime;
    }

    public boolean isDirectory() {
        return TYPE_DIR.equals(type);
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    /** Drawable of the file's kind: a folder, else by the name's extension. */
    public int getIcon() {
        return isDirectory() ? R.drawable.file_icon_folder : FileUtils.fmtFileIcon(name);
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OneOSFile)) return false;
        String other = ((OneOSFile) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return "OneOSFile{path='" + path + "', size=" + size + ", time=" + time + ", type=" + type + '}';
    }
}
