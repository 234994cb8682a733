/*
 * Serializable, mutable description of a remote method: its name, version, ordered parameters,
 * return value, call settings, flags and free-form extra properties. Every constructor ends in the
 * two-argument one, so the parameter list always exists. The boxed settings start as null. Their
 * setters turn a null argument into a default, so getters return null only until a setter has run.
 * getParameterTypes derives a Class array from the parameter list, keeping its order.
 */
package cn.com.drabevia.asdk.remoting.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodDefinition implements Serializable {
    private static final long serialVersionUID = -7095580668011944379L;

    /**
     * Applied only by the one-argument constructor; the no-argument constructor leaves version
     * null.
     */
    private static final String DEFAULT_VERSION = "1.0.0";
    
    
    /* key-value sets for expand properties */
    private Map<String, Object> expandProperties = new HashMap<>();
    
    // Function Name
    private String name;
    // Function Parameters
    private List<ParamDefinition> param;
   
    // is a Return method
    private Boolean isReturn = Boolean.TRUE;
    private Long timeout;
    private Integer retries;
    private ParamDefinition returnObject;
    private String version;

    /**
     * Stays null until setDeprecated runs, and isDeprecated unboxes it, so call the setter first.
     */
    private Boolean deprecated;

    private Boolean useable;

    private Integer priority;

    private Boolean async;

    /**
     * Name and version stay null here, but chaining still creates the empty parameter list.
     */
    public MethodDefinition() {
        this(null, null);
    }

    public MethodDefinition(final String name) {
        this(name, DEFAULT_VERSION);
    }

    public MethodDefinition(final String name, final String version ) {
        this.name = name;
        this.version = version;
        // Created in every constructor path, so add and remove never meet a null list.
        this.param = new ArrayList<>();
    }

    public String getMethodName() {
        return name;
    }

    public void setMethodName(final String name) {
        this.name = name;
    }

    /**
     * Returns the live list rather than a copy; edits through it change this definition.
     */
    public List<ParamDefinition> getParamDefinition() {
        return param;
    }

    public void addParamDefinition( ParamDefinition param ) {
        this.param.add(param);
    }
    
    /**
     * Removes the first element equal to the argument and reports whether one was found.
     */
    public boolean removeParamDefinition( ParamDefinition param ) {
        return this.param.remove(param);
    }

    /**
     * Removes by position and shifts later parameters down; an index outside the list throws.
     */
    public ParamDefinition removeParamDefinition( int index ) {
        return this.param.remove(index);
    }

    /**
     * Safe to unbox because the field starts TRUE and setIsReturn replaces null with FALSE.
     */
    public boolean isReturn() {
        return isReturn;
    }

    public void setReturnObject(ParamDefinition param) {
        this.returnObject = param;
    }

    public void setReturn(boolean isReturn) {
        this.isReturn = isReturn;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getIsReturn() {
        return isReturn;
    }

    public ParamDefinition getReturnObject() {
        return returnObject;
    }

    /**
     * A null argument gives FALSE, unlike the field's initial TRUE.
     */
    public void setIsReturn(Boolean isReturn) {
        if (isReturn == null) {
            this.isReturn = Boolean.FALSE;
        } else {
            this.isReturn = isReturn;
        }
    }

    public Long getTimeout() {
        return timeout;
    }

    /**
     * A null argument becomes 0L; before any call the getter still returns null.
     */
    public void setTimeout(Long timeout) {
        if (timeout == null) {
            this.timeout = 0L;
        } else {
            this.timeout = timeout;
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getRetries() {
        return retries;
    }

    public boolean isDeprecated() {
        return deprecated.booleanValue();
    }

    public void setRetries(Integer retries) {
        if (retries == null) {
            this.retries = 0;
        } else {
            this.retries = retries;
        }
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        if (deprecated == null) {
            this.deprecated = Boolean.valueOf(false);
        } else {
            this.deprecated = deprecated;
        }
    }

    public Boolean getUseable() {
        return useable;
    }

    public void setUseable(Boolean useable) {
        if (useable == null) {
            this.useable = Boolean.valueOf(false);
        } else {
            this.useable = useable;
        }
    }
    
    /**
     * Copies each parameter's type in list order: parameters (String, int) give {String.class,
     * int.class}, and an empty list gives a zero-length array.
     */
    public Class<?>[] getParameterTypes() {
     	int size = param.size();
     	Class<?>[] type = new Class[size];
     	for(int i=0; i < size; i++) {
     		type[i] = param.get(i).getType();
     	}
     	return type;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * A null argument becomes 1, while the other setters map null to 0 or false.
     */
    public void setPriority(Integer priority) {
        if (priority == null) {
            this.priority = Integer.valueOf(1);
        } else {
            this.priority = priority;
        }
    }

    public Boolean getAsync() {
        return async;
    }

    public void setAsync(Boolean async) {
        if (async == null) {
            this.async = Boolean.valueOf(false);
        } else {
            this.async = async;
        }
    }

    public void addExpandProperty(final String key, final Object value) {
    	this.expandProperties.put(key, value);
    }
    public Map<String, Object> getExpandProperties() {
    	return this.expandProperties;
    }
}
