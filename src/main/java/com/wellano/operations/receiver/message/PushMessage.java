/*
 * Holds one push message parsed from its JSON text with Gson, and can serialise it back to JSON
 * under the same keys. The string constructor parses text into a JsonObject and hands it to the
 * JsonObject constructor, which fills every field; the no-argument constructor gives empty
 * defaults instead. Two messages are equal when their ids match.
 */
package com.wellano.operations.receiver.message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushMessage {

    private static final Gson gson = new Gson();

    private String id; // 推送的ID
    private String sender; // 发送者
    private List<String> receivers; // 消息接收者

    private String title; // 标题
    private int messageType; // 消息类型。0 - Notification 1 - Dialog 2 - Event
    private String content; // 内容
    private String objectType; // 对象类型
    private String objectId; // 对象的ID
    private Map<String, String> args; // 其他字符串参数，附加信息

    /**
     * All fields start empty but non-null, and the type defaults to 0, a notification.
     */
    public PushMessage(){
        this.id = "";
        this.sender = "";
        this.receivers = new ArrayList<>();
        this.title = "";
        this.messageType = 0;
        this.content = "";
        this.objectType = "";
        this.objectId = "";
        this.args = new LinkedHashMap<>();
    }

    public PushMessage(JsonObject jsonObject){
        // Gson yields null for empty text, so empty content is rejected here as well.
        if (jsonObject == null || jsonObject.toString().isEmpty()){
            throw new RuntimeException("创建" + this.getClass().getName() + "对象使用的构造方法Message(JsonObject)参数不能为空！");
        }

        // 赋值
        this.id = jsonObject.get("id").getAsString();
        this.sender = jsonObject.get("sender").getAsString();
        // Read as a raw List and a raw Map, so Gson picks the element types from the JSON itself.
        this.receivers = gson.fromJson(jsonObject.get("receiver"), List.class);
        this.title = jsonObject.get("title").getAsString();
        this.messageType = jsonObject.get("messageType").getAsInt();
        this.content = jsonObject.get("content").getAsString();
        this.objectType = jsonObject.get("objectType").getAsString();
        this.objectId = jsonObject.get("objectId").getAsString();
        this.args = gson.fromJson(jsonObject.get("args"), Map.class);

    }

    public PushMessage(String content){
        this(gson.fromJson(content, JsonObject.class));
    }

    public String getTitle() {
        return title;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public JsonObject toJsonObject(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("sender", sender);
        // The receivers list is written under "receiver", the same key the constructor reads, so
        // the output parses back into an equal message.
        jsonObject.add("receiver", gson.toJsonTree(receivers));
        jsonObject.addProperty("title", title);
        jsonObject.addProperty("messageType", messageType);
        jsonObject.addProperty("content", content);
        jsonObject.addProperty("objectType", objectType);
        jsonObject.addProperty("objectId", objectId);
        jsonObject.add("args", gson.toJsonTree(args));
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    @Override
    public boolean equals(Object obj) {

        PushMessage anotherMessage = (PushMessage) obj;
        // Only the id is compared; the other fields may differ.
        return this.id.equals(anotherMessage.id);
    }
}
