/*
 * Plain holder for one device record, filled and read only through its setters and getters, with
 * no checks or logic of its own.
 */
package it.gear.mobilereplica.model;

/**
 * A device record waiting to be sent to the server (SyncDevice table).
 */
public class DeviceStatus {

    /**
     * Each field stays null until its setter runs; nothing here validates, trims or defaults the
     * values.
     */
    private String action;
    private String key;
    private String platform;
    private String userId;
    private String uuid;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
