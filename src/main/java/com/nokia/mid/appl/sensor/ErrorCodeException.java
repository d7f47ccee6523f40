package com.nokia.mid.appl.sensor;

/**
 * A Bluetooth transfer error with its code.
 */
public class ErrorCodeException extends Exception
{
    private int code;

    public ErrorCodeException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
