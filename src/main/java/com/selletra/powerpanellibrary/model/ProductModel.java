package com.selletra.powerpanellibrary.model;

import java.util.ArrayList;
import java.util.List;

public class ProductModel {
    private int modelId;
    private String modelName;
    /**
     * Boxed: null when no rating was set.
     */
    private Float rating;
    private List<Integer> levels = new ArrayList<>();

    public int getModelId() { return modelId; }
    public String getModelName() { return modelName != null ? modelName : ""; }
    public Float getRating() { return rating; }
    public List<Integer> getLevels() { return levels; }

    public void setModelId(int modelId) { this.modelId = modelId; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public void setRating(Float rating) { this.rating = rating; }
    /**
     * Accepts null, which then makes getLevels return null instead of the initial empty list.
     */
    public void setLevels(List<Integer> levels) { this.levels = levels; }
}
