/*
 * Logging contract that takes a LogConfig and messages with their source object.
 */
package com.pelmelin.support.log;

public interface Logger {

    void setConfig(LogConfig config);

    void log(Object source, String msg);


}
