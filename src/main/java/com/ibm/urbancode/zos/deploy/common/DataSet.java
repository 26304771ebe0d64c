/*
 * Holds one manifest container as a mutable bean. Parsing code fills it through the setters and
 * add methods, and DeploymentResultHelper later replaces name with the copy name. The members list
 * and the properties map are created with the object, so their getters never return null, and they
 * return the live collections rather than copies.
 */
package com.ibm.urbancode.zos.deploy.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One container of the package manifest: a data set (or a directory) and its members.
 */
public class DataSet {

    /**
     * The deployed copy name once DeploymentResultHelper has set it; srcDataSetName keeps the
     * manifest name.
     */
    private String name;
    private String srcDataSetName;
    private String type;
    /**
     * The container's deploy type. The test shows that a member with no deployType of its own
     * takes this one.
     */
    private String deployType;
    /**
     * True for a container listed under the deleted element of the manifest.
     */
    private boolean delete = false;
    /**
     * Members keep the order of the addMember calls, and the tests read them by index in manifest
     * order.
     */
    private List<Member> members = new ArrayList<Member>();
    /**
     * Kept in the order the manifest gives them.
     */
    private Map<String, String> customerProperties = new LinkedHashMap<String, String>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getSrcDataSetName() {
        return srcDataSetName;
    }
    public void setSrcDataSetName(String srcDataSetName) {
        this.srcDataSetName = srcDataSetName;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getDeployType() {
        return deployType;
    }
    public void setDeployType(String deployType) {
        this.deployType = deployType;
    }
    public boolean isDelete() {
        return delete;
    }
    public void setDelete(boolean delete) {
        this.delete = delete;
    }
    public List<Member> getMembers() {
        return members;
    }
    public void addMember(Member member) {
        this.members.add(member);
    }
    public Map<String, String> getCustomerProperties() {
        return customerProperties;
    }
    public void addCustomerProperty(String name, String value) {
        // A repeated property name replaces the value but keeps the position of its first
        // insertion, as LinkedHashMap does.
        this.customerProperties.put(name, value);
    }
}
