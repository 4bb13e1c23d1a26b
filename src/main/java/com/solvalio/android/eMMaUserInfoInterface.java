package com.solvalio.android;

import org.json.JSONObject;

/**
 * Callback interface to receive user data
 */
public interface eMMaUserInfoInterface {

    /**
     * Method to be executed when getUserInfo is successfully loaded with retrieve data.
     *
     * @param jsonUI JSONObject info retrieved from getUserInfo request
     */
    public void OnGetUserInfo(JSONObject jsonUI);

    /**
     * Method to be executed when userID value is successfully loaded.
     *
     * @param userID user identifier
     */
    public void OnGetUserID(int userID);
}
