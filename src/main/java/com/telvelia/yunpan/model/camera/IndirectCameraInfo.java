package com.telvelia.yunpan.model.camera;

/** A camera that records into a NAS folder by itself: shown name, folder name, folder path, model. */
public class IndirectCameraInfo {
    private final String displayName;
    private final String name;
    private final String path;
    private final String model;

    public IndirectCameraInfo(String displayName, String name, String path, String model) {
        this.displayName = displayName;
        this.name = name;
        this.path = path;
        this.model = model;
    }

    /** The shown name. */
    public String getName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public String getModel() {
        return model;
    }
}
