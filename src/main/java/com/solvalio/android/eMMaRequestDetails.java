/*
 * Holds one request as a Serializable record: its parameter map, ids, response type and the retry
 * and error fields that other code fills in. The constructor sets parameters, idws, tag,
 * responseType from type and needToRepeat to false, leaving the rest at zero or null.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.Map;

class eMMaRequestDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    Map<String,String> parameters;
    int idws;
    int tag;
    boolean needToRepeat;
    long timestamp;
    int errorType;
    int numError;
    int responseType;
    String response;

    eMMaRequestDetails(Map<String,String> parameters,int type,int idws,int tag) {
        super();
        this.needToRepeat = false;
        this.parameters = parameters;
        this.idws = idws;
        this.responseType = type;
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Shows only idws and tag, so two requests with the same ids print alike.
        return "Request "
                + "(ID="+idws+") "
                + "(TAG="+tag+")";
    }
}
