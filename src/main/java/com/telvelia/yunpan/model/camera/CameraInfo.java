package com.telvelia.yunpan.model.camera;

import java.io.Serializable;

/**
 * A camera bound to the NAS, from the NAS camera list (Gson: the field names are the JSON keys,
 * the same as the camera commands' parameters).
 * status: 0 recording, 1 recording off, 2 sleeping (outside the timer), 3 offline, 4 bad signal,
 * 5 abnormal. cycle: days after which recordings are deleted (0 = never). Timer: type 0 every day,
 * 3 Monday to Friday, 4 custom, 5 no day; type_param bit i = day i of the week from Monday;
 * st_time/end_time minutes of the day, st_time -1 = no timer; time_switch 1 = timer on.
 */
public class CameraInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String did;
    private String name;
    private String model;
    private int status;
    private int cycle;
    private int record_switch;
    private int type;
    private int type_param;
    private int st_time;
    private int end_time;
    private int time_switch;

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModel() {
        return model;
    }

    public int getStatus() {
        return status;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getRecordSwitch() {
        return record_switch;
    }

    public void setRecordSwitch(int recordSwitch) {
        this.record_switch = recordSwitch;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTypeParam() {
        return type_param;
    }

    public void setTypeParam(int typeParam) {
        this.type_param = typeParam;
    }

    public int getStartTime() {
        return st_time;
    }

    public void setStartTime(int startTime) {
        this.st_time = startTime;
    }

    public int getEndTime() {
        return end_time;
    }

    public void setEndTime(int endTime) {
        this.end_time = endTime;
    }

    public int getTimeSwitch() {
        return time_switch;
    }

    public void setTimeSwitch(int timeSwitch) {
        this.time_switch = timeSwitch;
    }
}
