package com.wellano.operations.model;

/**
 * 云端广播消息类型ID
 */

public class MessageId {
    /**用户信息*/
    public static final int UPDATE_USERINFO = 0;
    /**钥匙信息*/
    public static final int UPDATE_OIDINFO = 1;
    /**订单信息*/
    public static final int UPDATE_ORDER = 2;
    /**设备信息*/
    public static final int UPDATE_EQUIPMENT = 3;
}
