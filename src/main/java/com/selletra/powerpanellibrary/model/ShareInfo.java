package com.selletra.powerpanellibrary.model;

/**
 * One share of a device: the account it is shared with (or offered by) and where the offer stands.
 */
public class ShareInfo {
    private int id;
    private String name;
    private RequestStatus status;

    public ShareInfo(int id, String name, RequestStatus status) {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RequestStatus getStatus() {
        return status;
    }
}
