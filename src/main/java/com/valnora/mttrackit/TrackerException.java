/*
 * An exception that carries a numeric error code beside its message; the callbacks receive it as
 * an argument, and getMsg returns the same text as getMessage.
 */
package com.valnora.mttrackit;

/**
 * Error reported to the callbacks: the error code (such as 6209, wrong password) and its message.
 */
public class TrackerException extends Exception {
    private final int errorCode;
    private final String msg;

    public TrackerException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }
}
