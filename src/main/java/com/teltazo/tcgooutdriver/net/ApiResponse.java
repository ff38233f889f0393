/*
 * An immutable result. getData returns Object, so callers must check its type before casting, and
 * it can be null when the reply had no Data key.
 */
package com.teltazo.tcgooutdriver.net;

/**
 * One server answer: its code, its message and its data (a JSONObject, a JSONArray, a String
 * or JSONObject.NULL).
 */
public class ApiResponse {
    private final int code;
    private final String message;
    private final Object data;

    public ApiResponse(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
