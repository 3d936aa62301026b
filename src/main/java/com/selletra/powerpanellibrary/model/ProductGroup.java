package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.List;

public class ProductGroup {

    private String code;
    private Integer id;
    private String name;
    /**
     * features and tags start empty and have no setters, so callers fill them through the returned
     * lists.
     */
    private List<StatusLevel> features = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private boolean featured;

    public String getCode() { return code; }
    public Integer getId() { return id; }
    public String getName() { return name; }
    public List<StatusLevel> getFeatures() { return features; }
    public List<String> getTags() { return tags; }

    public void setCode(String code) { this.code = code; }
    public void setId(Integer id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setFeatured(boolean featured) { this.featured = featured; }
}
