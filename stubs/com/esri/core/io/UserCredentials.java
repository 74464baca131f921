// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: keeps the credentials set on it.
package com.esri.core.io;

public class UserCredentials {
    private String userName;
    private String password;
    private String token;
    private String referer;
    private String tokenServiceUrl;

    public void setUserAccount(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setUserToken(String token, String referer) {
        this.token = token;
        this.referer = referer;
    }

    public void setTokenServiceUrl(String tokenServiceUrl) {
        this.tokenServiceUrl = tokenServiceUrl;
    }
}
