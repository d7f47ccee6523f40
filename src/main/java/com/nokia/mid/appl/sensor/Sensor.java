package com.nokia.mid.appl.sensor;

import javax.microedition.lcdui.CommandListener;

import unnamed.BluetoothServer;
import unnamed.TransferSession;

/**
 * The program's singletons.
 */
public class Sensor
{
    public static SensorMidlet midlet;
    public static BluetoothServer bluetoothServer;
    public static TransferSession transferSession;
    /** Listener of the busy alert: the controller. */
    public static CommandListener commandListener;
    /** 0: the first set of default folio texts, else the second. */
    public static int language;
    /** The phone has a private folder for the program among its roots. */
    public static boolean hasPrivateDir;
}
