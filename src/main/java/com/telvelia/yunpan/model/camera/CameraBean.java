package com.telvelia.yunpan.model.camera;

/**
 * A camera of the signed-in Xiaomi account, from the cloud camera list (Gson: the field names are
 * the JSON keys). isSetPincode is 0 when the camera has no PIN.
 */
public class CameraBean {
    private String did;
    private String name;
    private String desc;
    private String model;
    private boolean online;
    private int isSetPincode;

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getModel() {
        return model;
    }

    public boolean isOnline() {
        return online;
    }

    public int getIsSetPincode() {
        return isSetPincode;
    }
}
