/*
 * One feed from the metadata, attached by ModuleId to a module.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
