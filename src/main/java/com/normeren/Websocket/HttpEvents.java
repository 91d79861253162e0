/*
 * Callbacks that receive HttpClientAddr's raw address JSON or the exception that stopped the
 * request.
 */
package com.normeren.Websocket;

public interface HttpEvents {

    void onException(Exception e);
    void OnAddress(String json);
}
