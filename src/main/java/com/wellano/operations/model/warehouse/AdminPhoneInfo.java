package com.wellano.operations.model.warehouse;

/**
 * The area manager of a warehouse, from /area/getManager.json "data": hasManager 0 means the
 * lock password is handed out at once, otherwise the manager's SMS code is asked for.
 */
public class AdminPhoneInfo {
    private String name = "";
    private String phone = "";
    private int hasManager = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getHasManager() {
        return hasManager;
    }

    public void setHasManager(int hasManager) {
        this.hasManager = hasManager;
    }
}
