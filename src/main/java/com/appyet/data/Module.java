package com.appyet.data;

/**
 * A module of the app (a row of the Module table): Type is Feed, FeedGroup, FeedQuery, Media or Forum.
 */
public class Module {
    public Long ModuleId;
    public String Guid;
    public String Name;
    public String Type;
    /** The list layout chosen for the module; empty means the default layout of the settings. */
    public String Layout;
    /** The module's own data as JSON (a FeedGroup's feedIds). */
    public String JsonData;

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }
}
