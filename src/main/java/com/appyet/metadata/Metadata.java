/*
 * Root object of the metadata: settings, theme, and lists of modules, their feeds and their query
 * clauses, joined by module id.
 */
package com.appyet.metadata;

import java.util.List;

/**
 * The app's content and settings, read from assets/metadata.json.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
