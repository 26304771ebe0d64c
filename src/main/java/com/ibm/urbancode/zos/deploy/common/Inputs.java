/*
 * Collects a member's compile inputs in insertion order, together with one URL meant for all of
 * them; the set is created only on the first add, so getInputs returns null until some input has
 * been added.
 */
package com.ibm.urbancode.zos.deploy.common;

import java.util.LinkedHashSet;
import java.util.Set;

public class Inputs
implements Comparable<Inputs> {

    private Set<Input>  inputSet;
    
    private String  url = "";
    
    public Set<Input> getInputs() {
        return inputSet;
    }
    
    public void addInput(String name, String version, String url, String compileType) {
        if (null == this.inputSet) {
            this.inputSet = new LinkedHashSet<Input>();
        }
        Input input = new Input();
        // Null arguments are stored as empty strings, so an Input built by this overload never
        // holds a null name, version, url or compile type.
        input.setName((null == name) ? "" : name);
        input.setVersion((null == version) ? "" : version);
        input.setUrl((null == url) ? "" : url);
        input.setCompileType((null == compileType) ? "" : compileType);
        this.inputSet.add(input);
    }
    
    public void addInput(Input i) {
        if (null == this.inputSet) {
            this.inputSet = new LinkedHashSet<Input>();
        }
        this.inputSet.add(i);
    }

    /**
     * @return the inputs URL 
     */
    public String getUrl() {
        return this.url;
    }
    
    /**
     * Set url for all of the inputs 
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
    }
    public int compareTo(@SuppressWarnings("unused") Inputs o) {
        return  1;
    }
}
