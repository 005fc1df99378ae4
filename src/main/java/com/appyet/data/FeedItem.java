/*
 * Holds one feed item: its text, date and enclosure, the stored read, star and deleted states, and
 * public fields for a row's download and playback display. compare and applyChange work as a pair
 * over the same five states, so a freshly loaded copy can be checked for differences and its
 * states then copied into the object already on screen.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum {
        None
    }

    private Long FeedItemId;
    private Feed Feed;
    private String Title;
    private String Link;
    private String Description;
    /**
     * Plain text of the description, filled by SyncManager.prepareFeedItem.
     */
    private String Summary;
    private Date PubDate;
    private String EnclosureLink;
    /**
     * Both enclosure numbers are boxed and may be null when unknown; compare and applyChange treat
     * null as a value of its own.
     */
    private Integer EnclosureDuration;
    private Integer EnclosureCurrentPosition;
    private boolean IsRead;
    private boolean IsStar;
    private boolean IsDeleted;
    /**
     * Starts as None, the only constant FlagEnum declares.
     */
    private FlagEnum Flag = FlagEnum.None;

    /**
     * The ExoPlayer download state shown on the row; -1 when there is no download.
     */
    public int DownloadState = -1;
    /**
     * These public fields are set from outside and are neither compared nor copied, so a row's
     * download progress and play state survive applyChange.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Uri getMediaUrl() {
        // Null when there is no enclosure link; otherwise Uri.parse of the stored link as it
        // stands.
        return EnclosureLink == null ? null : Uri.parse(EnclosureLink);
    }

    /**
     * True when every state the list shows is the same on both items.
     */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Boxed values go through Objects.equals, so null equals null but null and 0 differ: a
        // position of null against a position of 0 gives false. Title, link, description and the
        // download fields are not looked at.
        return IsRead == other.IsRead && IsStar == other.IsStar && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && Objects.equals(EnclosureDuration, other.EnclosureDuration);
    }

    /**
     * Copies the states that compare looks at.
     */
    public void applyChange(FeedItem other) {
        // Copies exactly the five states compare checks, so right after a.applyChange(b),
        // a.compare(b, context) is true.
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
        EnclosureDuration = other.EnclosureDuration;
    }

    public void setFlag(FlagEnum flag) {
        Flag = flag;
    }

    public Long getFeedItemId() {
        return FeedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        FeedItemId = feedItemId;
    }

    public Feed getFeed() {
        return Feed;
    }

    public void setFeed(Feed feed) {
        Feed = feed;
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

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public Date getPubDate() {
        return PubDate;
    }

    public void setPubDate(Date pubDate) {
        PubDate = pubDate;
    }

    public String getEnclosureLink() {
        return EnclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        EnclosureLink = enclosureLink;
    }

    public Integer getEnclosureDuration() {
        return EnclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        EnclosureDuration = enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return EnclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        EnclosureCurrentPosition = enclosureCurrentPosition;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public boolean getIsStar() {
        return IsStar;
    }

    public void setIsStar(boolean isStar) {
        IsStar = isStar;
    }

    public boolean getIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        IsDeleted = isDeleted;
    }
}
