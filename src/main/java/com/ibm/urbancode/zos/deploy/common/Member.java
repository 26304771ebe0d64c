/*
 * Holds one resource of a container as a mutable bean, with its own copy of the container's names
 * so a member can be reported alone. DeploymentResultHelper sets dataSetName to the deployed copy
 * and srcDataSetName to the manifest name. A member with no deployType of its own takes the
 * container's. The properties and inputs are created with the object, so their getters never
 * return null.
 */
package com.ibm.urbancode.zos.deploy.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One resource of a container in the package manifest, a member of its data set.
 */
public class Member {

    private String name;
    private String type;
    /**
     * The deployed copy name of the data set once DeploymentResultHelper has set it.
     */
    private String dataSetName;
    private String srcDataSetName;
    private String deployType;
    /**
     * Kept in the order the manifest gives them.
     */
    private Map<String, String> customerProperties = new LinkedHashMap<String, String>();
    /**
     * There is no setter, so parsed inputs are added to this same object, reached through
     * getInputs.
     */
    private Inputs inputs = new Inputs();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getDataSetName() {
        return dataSetName;
    }
    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }
    public String getSrcDataSetName() {
        return srcDataSetName;
    }
    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }
    public String getDeployType() {
        return deployType;
    }
    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }
    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }
    public void addCustomerProperty(String name, String value) {
        // A repeated name replaces the value but keeps its first position.
        this.customerProperties.put(name, value);
    }
    public Inputs getInputs() {
        return inputs;
    }
}
