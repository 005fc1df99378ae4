/*
 * Holds one app module as stored: its ids, display name, kind, list layout and a raw JSON string,
 * with plain accessors and no checks.
 */
package com.appyet.data;

public class Module {
    private Long ModuleId;
    private String Guid;
    private String Name;
    /**
     * "Feed", "Media", "FeedQuery", "FeedGroup" or "Download".
     */
    private String Type;
    /**
     * The list layout name for this module; ActionsTest reads "GRID" here after a grid layout is
     * picked and the list reloaded.
     */
    private String Layout;
    /**
     * Kept as an unparsed string; nothing here reads its contents.
     */
    private String JsonData;

    public Long getModuleId() {
        return ModuleId;
    }

    public void setModuleId(Long moduleId) {
        ModuleId = moduleId;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getLayout() {
        return Layout;
    }

    public void setLayout(String layout) {
        Layout = layout;
    }

    public String getJsonData() {
        return JsonData;
    }

    public void setJsonData(String jsonData) {
        JsonData = jsonData;
    }
}
