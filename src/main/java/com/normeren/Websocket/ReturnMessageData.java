/*
 * Public-field holder tying a long key to a receiver, send text and reflective method call.
 */
package com.normeren.Websocket;

import java.lang.reflect.Method;

public class ReturnMessageData {
    public long key;
    public Object reciver;
    public boolean isSubscribe = false;
    public String Send;
    public Object CallObject;
    public Method method_call;
}
