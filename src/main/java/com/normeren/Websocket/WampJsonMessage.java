package com.normeren.Websocket;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds WAMP v2 CALL and SUBSCRIBE frames as JSON text. A String argument travels as a JSON
 * string and a JSONObject as a JSON object, both as the only element of the call's Arguments list.
 */
public class WampJsonMessage {

    /**
     * Generated request ids start at 1000, above the WampCommands ids and the subscribe id 123.
     */
    private static final AtomicLong nextId = new AtomicLong(1000);

    private final long requestId;

    public WampJsonMessage() {
        requestId = nextId.getAndIncrement();
    }

    public WampJsonMessage(int id) {
        requestId = id;
    }

    /**
     * CALL [48, id, {}, procedure, [arg]]; the reply is routed by id to method on receiver.
     */
    public ReturnMessageData callDictonary(String procedure, Object arg, Object receiver, Method method) {
        return callData(procedure, new JSONArray().put(arg), receiver, method);
    }

    /**
     * CALL [48, id, {}, procedure, [arg, objectId]].
     */
    public ReturnMessageData callDictonary(String procedure, String arg, Object receiver, Method method, String objectId) {
        return callData(procedure, new JSONArray().put(arg).put(objectId), receiver, method);
    }

    /**
     * SUBSCRIBE [32, id, {"arg": arg}, topic]; the id is kept as given until SUBSCRIBED names the
     * subscription.
     */
    public ReturnMessageData subscribe(String topic, String arg, Object receiver, Method method, int id) {
        ReturnMessageData data = new ReturnMessageData();
        JSONObject options = new JSONObject();
        try {
            options.put("arg", arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        data.key = id;
        data.isSubscribe = true;
        data.reciver = receiver;
        data.method_call = method;
        data.Send = new JSONArray().put(32).put(id).put(options).put(topic).toString();
        return data;
    }

    /**
     * CALL [48, id, {}, procedure, [args]], or an empty Arguments list when args is null.
     */
    public static String callFunction(int id, String procedure, Object args) {
        JSONArray list = new JSONArray();
        if (args != null) list.put(args);
        return frame(id, procedure, list);
    }

    private ReturnMessageData callData(String procedure, JSONArray args, Object receiver, Method method) {
        ReturnMessageData data = new ReturnMessageData();
        data.key = requestId;
        data.reciver = receiver;
        data.method_call = method;
        data.Send = frame(requestId, procedure, args);
        return data;
    }

    private static String frame(long id, String procedure, JSONArray args) {
        return new JSONArray().put(48).put(id).put(new JSONObject()).put(procedure).put(args).toString();
    }
}
