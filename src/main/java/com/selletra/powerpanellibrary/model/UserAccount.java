package com.selletra.powerpanellibrary.model;

public class UserAccount {

    /**
     * Primitive id reads 0 until set, while email, providerUserId and provider read null.
     */
    private int id;
    private String email;
    private String providerUserId;
    private LoginProvider provider;
    /** Empty string if absent. */
    private String firstName;
    /** Empty string if absent. */
    private String lastName;

    public int getId()          { return id; }
    public String getEmail()    { return email; }
    public String getFirstName() { return firstName != null ? firstName : ""; }
    public String getLastName()    { return lastName != null ? lastName : ""; }
    /**
     * Unlike firstName and lastName, providerUserId and email are returned as stored and may be
     * null.
     */
    public String getProviderUserId()     { return providerUserId; }
    public LoginProvider getProvider()   { return provider; }

    public void setId(int id)               { this.id = id; }
    public void setEmail(String email)      { this.email = email; }
    public void setFirstName(String v)    { this.firstName = v; }
    public void setLastName(String v)       { this.lastName = v; }
    public void setProviderUserId(String providerUserId)        { this.providerUserId = providerUserId; }
    public void setProvider(LoginProvider provider) { this.provider = provider; }
}
