/*
 * Each private field becomes a column of the LitePal table for this class. Callers fill a row
 * through the setters and store it with the save support inherited from LitePalSupport. There are
 * only setters, so this class writes fields and never reads them back.
 */
package com.velvefen.customer.model;

import org.litepal.crud.LitePalSupport;

/**
 * One row of the app's event log: what happened, when, and on which device and account.
 */
public class LogEvent extends LitePalSupport {
    private String deviceId;
    private String phoneVersion;
    private String phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    /**
     * The subscribed push topics, stored together as one string.
     */
    private String topics;
    private String event;
    /**
     * Holds the event's moment; date below holds the day alone as a separate column.
     */
    private String time;
    private String date;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public void setPhoneBattery(String phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
