/*
 * Static entry point that forwards configuration and log calls to one shared LogImpl.
 */
package com.pelmelin.support.log;

public class Log2 {

    private static final Logger delegate = new LogImpl();

    public static void setConfig(LogConfig config) {
        delegate.setConfig(config);
    }

    public static void log(Object source, String msg) {
        delegate.log(source, msg);
    }

}
