package com.zendevan.drivrrpartner.model;

/**
 * A car model name, as served by the model list and kept in the local database for suggestions.
 */
public class CarModel {

    private String modelName;

    public CarModel() {
    }

    public CarModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
