/*
 * A plain bean holding the name, version, url and compileType of one input element, filled through
 * setters. The test reads it back through Member.getInputs().getInputs().
 */
package com.ibm.urbancode.zos.deploy.common;

/**
 * One compile input of a resource, as an input element of the package manifest names it.
 */
public class Input {

    private String name;
    private String version;
    private String url;
    private String compileType;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getCompileType() {
        return compileType;
    }
    public void setCompileType(String compileType) {
        this.compileType = compileType;
    }
}
