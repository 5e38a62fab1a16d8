package com.jalnovel.ems.mgmt.quantum.webagent.security.sso;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Class to hold pairing of ssoIds.
 *
 */
public class RadiusSsoIdCreation implements Serializable {

    private static final long serialVersionUID = -6071361285272948229L;
    private final String radiusSsoId;
    private final String ssoId;

    /**
     * Create a pairing of ssoIds.
     * @param radiusSsoId SSO ID managed by RADIUS
     * @param ssoId Application SSO ID
     */
    public RadiusSsoIdCreation(final String radiusSsoId, final String ssoId) {
        super();
        // Validate.notEmpty throws IllegalArgumentException for null or "", so neither getter ever
        // returns null or empty. A whitespace-only ID is still accepted.
        Validate.notEmpty(radiusSsoId);
        Validate.notEmpty(ssoId);
        this.radiusSsoId = radiusSsoId;
        this.ssoId = ssoId;
    }

    /**
     * @return the ssoId
     */
    public String getSsoId() {
        return ssoId;
    }

    /**
     * @return the radiusSsoId
     */
    public String getRadiusSsoId() {
        return radiusSsoId;
    }
}
