/*
 * Holds one IfAllGranted and one IfAnyGranted lookup, built together in the constructor, and
 * exposes both through getters so callers can query permission strings as map keys.
 */
package com.jalnovel.ems.mgmt.quantum.webagent.security.accesscontrol.jsp.el;

/**
 * QuantumAccessDecisionHelper.
 * 
 */
public class QuantumAccessDecisionHelper {
    /**
     * bean name.
     */
    public static final String BEAN_NAME = "quantumAccessDecisionHelper";
    private final IfAllGranted ifAllGranted;
    private final IfAnyGranted ifAnyGranted;


    /**
     * default constructor.
     */
    public QuantumAccessDecisionHelper() {
        // Each lookup's constructor injects its own decision manager, so creating the helper also
        // resolves both managers.
        this.ifAllGranted = new IfAllGranted();
        this.ifAnyGranted = new IfAnyGranted();
    }

    /**
     * @return the ifAllGranted
     */
    public IfAllGranted getIfAllGranted() {
        return this.ifAllGranted;
    }

    /**
     * @return the ifAnyGranted
     */
    public IfAnyGranted getIfAnyGranted() {
        return this.ifAnyGranted;
    }
}
