package app.model;

import java.util.List;

/**
 * The JsonData of a FeedGroup module.
 */
public class FeedGroupData {
    /**
     * Guids of the feeds in the group.
     */
    public List<String> feeds;
}
