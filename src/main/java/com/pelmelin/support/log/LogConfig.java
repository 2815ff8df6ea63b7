/*
 * Settings and output hook a Logger consults: switches, tag and printing.
 */
package com.pelmelin.support.log;

public interface LogConfig {

    boolean isEnabled();

    boolean isDebug();

    String getTag();

    void print(int type, Class thisClass, String tag, String msg);

}
