/*
 * Holds one feed as plain data: its ids, guid, title, links, the format it was read as, and its
 * items, with accessors that only read or write their fields. ModuleId ties it to a Module, and
 * each FeedItem can point back to it through its own Feed field.
 */
package com.appyet.data;

import java.util.List;

public class Feed {
    public enum FeedTypeEnum {
        RSS, ATOM, RDF
    }

    private Long FeedId;
    private Long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    /**
     * May be null; getFeedItems hands out this same list, so changes made through it show here.
     */
    private List<FeedItem> FeedItems;

    public Long getFeedId() {
        return FeedId;
    }

    public void setFeedId(Long feedId) {
        FeedId = feedId;
    }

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

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getLink() {
        return Link;
    }

    public void setLink(String link) {
        Link = link;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public void setImageLink(String imageLink) {
        ImageLink = imageLink;
    }

    public FeedTypeEnum getFeedType() {
        return FeedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        FeedType = feedType;
    }

    public List<FeedItem> getFeedItems() {
        return FeedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        FeedItems = feedItems;
    }
}
