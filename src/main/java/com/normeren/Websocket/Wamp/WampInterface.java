/*
 * Declares the callbacks a websocket session listener receives: connection start, success and
 * failure, challenge and hello data, subscription and event arrays, text or binary messages,
 * errors and disconnects.
 */
package com.normeren.Websocket.Wamp;

import org.json.JSONArray;

public interface WampInterface {
    void onConnected();
    void onStartConnect();
    void onFailConnect();
    void onChallenge(String authData);
    void onHelloGet(JSONArray helloRawData);
    void OnSubscribed(JSONArray subId);
    void onEvent(JSONArray event);
    void onErrorEvent(JSONArray error);
    void onMessage(String payload);
    void onMessage(byte[] payload);
    void onError(Exception error);
    void onError(String error);
    void onDisconnect();
    void onDisconnect(String disconnect);
}
