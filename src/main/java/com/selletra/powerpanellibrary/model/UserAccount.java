package com.selletra.powerpanellibrary.model;

public class UserAccount {

    /**
     * Primitive id reads 0 until set, while email, name and role read null.
     */
    private int id;
    private String email;
    private String name;
    private LoginProvider role;
    /** Empty string if absent. */
    private String displayName;
    /** Empty string if absent. */
    private String photoUrl;

    public int getId()          { return id; }
    public String getEmail()    { return email; }
    public String getDisplayName() { return displayName != null ? displayName : ""; }
    public String getPhotoUrl()    { return photoUrl != null ? photoUrl : ""; }
    /**
     * Unlike displayName and photoUrl, name and email are returned as stored and may be null.
     */
    public String getName()     { return name; }
    public LoginProvider getRole()   { return role; }

    public void setId(int id)               { this.id = id; }
    public void setEmail(String email)      { this.email = email; }
    public void setDisplayName(String v)    { this.displayName = v; }
    public void setPhotoUrl(String v)       { this.photoUrl = v; }
    public void setName(String name)        { this.name = name; }
    public void setRole(LoginProvider role) { this.role = role; }
}
