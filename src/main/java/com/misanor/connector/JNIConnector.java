package com.misanor.connector;

import jpos.util.tracing.Tracer;

/**
 * Java side of the native connector library. Every device operation goes through the native
 * methods below, and only open, write and read check the opened flag.
 */
public class JNIConnector {

    private native boolean Openj(String devName);

    private native void Closej();

    private native int writej(byte[] buf, int time_out);

    private native int readj(byte[] buf, int time_out);

    private native boolean interruptj(int rdwr);

    private native int ioctrlj(long cmd, long arg);

    private native int getTypej();
    
    private native void setEncryptionj(int encrypt);
    
    private native int readEventj();

    protected boolean opened = false;
    private String[] names = {"USB Keyboard connector",
        "USB HID connector",
        "PS2 Keyboard connector",
        "Serial connector",
        "KBHID connector"};

    // Exposed connector types
    public static final int TYPE_USBKB = 1;
    public static final int TYPE_USBHID = 2;
    public static final int TYPE_PS2KB = 3;
    public static final int TYPE_SERIAL = 4;
    public static final int TYPE_KBHID = 5;

    // Exposed interruption mode
    public static final int WR = 0; // For interrupt write process
    public static final int RD = 1; // For interrupt read process
    public static final int PURGE = 100; // purge buffer

    // Exposed return value
    public static final int TIMEOUT = -1; // timeout
    public static final int INTERRUPTED = -100; // interrupted
    public static final int DEV_REMOVED = -101; // device unavailable

    // Exposed ioctl command
    public static final int IO_BRCMD = 0x1000;  // become boot loader command
    public static final int IO_BRDATA = 0x1001; // return boot loader data
    public static final int IO_CLAIM = 0x1002;  // claim the device
    public static final int IO_RELEASE = 0x1003; // release the claimed device

    static {
        Tracer.getInstance().println("Load JNI connector library...");
        // Runs once when the class initializes. If the library cannot be found, any use of this
        // class fails with UnsatisfiedLinkError.
        System.loadLibrary("com_misanor_connector_JNIConnector");
    }

    public JNIConnector() {

    }

    /*
   open hid devices
     */
    public boolean open(String name) {
        // A second open while already open returns false and keeps the existing connection.
        if (isOpened()) {
            return false;
        }

        opened = false;
        if (Openj(name)) {
            opened = true;
        }

        return opened;
    }

    public void close() {
        Closej();
        // Cleared whatever the native close did, so a later open is allowed.
        opened = false;
        System.gc(); // Release all objects        
    }

    /*
    time_out:
        -1: infinite
        0: non-blocking
        ms: milliseconds
     */
    public int write(byte[] buf, int time_out) {
        // A closed connector returns TIMEOUT, so it and a timeout look alike to callers.
        if (!isOpened()) {
            return TIMEOUT;
        }

        return writej(buf, time_out);
    }

    public int read(byte[] buf, int time_out) {
        if (!isOpened()) {
            return TIMEOUT;
        }

        return readj(buf, time_out);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean interrupt(int op) {
        return interruptj(op);
    }

    public int ioctrl(long id, long pa) {
        return ioctrlj(id, pa);
    }

    public int getType() {
        return getTypej();
    }

    public String getTypeName() {
        int index = getTypej();
        // Native values 1..5 map to names[0..4] in TYPE_USBKB..TYPE_KBHID order; for example, 4
        // gives "Serial connector".
        if (index < TYPE_USBKB || index > TYPE_KBHID) {
            return "Unknown";
        } else {
            return names[index - 1];
        }
    }

    public void setEncryption(int isEncrypted) {
        setEncryptionj(isEncrypted);
    }

    public int readEvent() {
        return readEventj();
    }

}
