package com.appyet.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * An item of a feed (a row of the FeedItem table) with its enclosure, and the download and playing
 * state its list row shows.
 */
public class FeedItem {
    /** None: shown as stored; New: stored by the sync that read it. */
    public enum FlagEnum { None, New }

    public Long FeedItemId;
    public Feed Feed;
    public String Guid;
    public String Title;
    public String Link;
    public String Description;
    /** Plain text of the description, for the list. */
    public String Summary;
    /** Up to three image links from the content, separated by spaces; the first is the thumbnail. */
    public String Images;
    public String Author;
    /** Milliseconds since 1970. */
    public Long PubDate;
    public boolean IsRead;
    public boolean IsStar;
    public boolean IsDeleted;
    public String EnclosureLink;
    public String EnclosureType;
    public Long EnclosureLength;
    /** Seconds; EnclosureCurrentPosition equal to it means played. */
    public Integer EnclosureDuration;
    public Integer EnclosureCurrentPosition;
    public FlagEnum Flag = FlagEnum.None;

    /** The enclosure's download state (ExoPlayer's Download.STATE_*), -1 no download, -2 not looked up. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return FeedItemId; }
    public void setFeedItemId(Long feedItemId) { FeedItemId = feedItemId; }
    public Feed getFeed() { return Feed; }
    public void setFeed(Feed feed) { Feed = feed; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getDescription() { return Description; }
    public void setDescription(String description) { Description = description; }
    public String getSummary() { return Summary; }
    public void setSummary(String summary) { Summary = summary; }
    public String getAuthor() { return Author; }
    public void setAuthor(String author) { Author = author; }
    public Long getPubDate() { return PubDate; }
    public void setPubDate(Long pubDate) { PubDate = pubDate; }
    public boolean getIsRead() { return IsRead; }
    public void setIsRead(boolean isRead) { IsRead = isRead; }
    public boolean getIsStar() { return IsStar; }
    public void setIsStar(boolean isStar) { IsStar = isStar; }
    public boolean getIsDeleted() { return IsDeleted; }
    public void setIsDeleted(boolean isDeleted) { IsDeleted = isDeleted; }
    public String getEnclosureLink() { return EnclosureLink; }
    public void setEnclosureLink(String enclosureLink) { EnclosureLink = enclosureLink; }
    public String getEnclosureType() { return EnclosureType; }
    public void setEnclosureType(String enclosureType) { EnclosureType = enclosureType; }
    public Long getEnclosureLength() { return EnclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { EnclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return EnclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { EnclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return EnclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { EnclosureCurrentPosition = position; }
    public FlagEnum getFlag() { return Flag; }
    public void setFlag(FlagEnum flag) { Flag = flag; }

    /** The image links of the content (at most three). */
    public List<String> getImages() {
        return TextUtils.isEmpty(Images) ? new ArrayList<>() : Arrays.asList(Images.split(" "));
    }

    public String getThumbnail() {
        List<String> images = getImages();
        return images.isEmpty() ? null : images.get(0);
    }

    /** The URL the enclosure is played and downloaded from. */
    public String getMediaUrl() {
        return EnclosureLink;
    }

    /** True when the stored state that the list shows is the same in both. */
    public boolean compare(FeedItem other, Context context) {
        return IsRead == other.IsRead && IsStar == other.IsStar && IsDeleted == other.IsDeleted
                && Objects.equals(EnclosureCurrentPosition, other.EnclosureCurrentPosition)
                && Objects.equals(EnclosureDuration, other.EnclosureDuration);
    }

    /** Copies the stored state that the list shows from other. */
    public void applyChange(FeedItem other) {
        IsRead = other.IsRead;
        IsStar = other.IsStar;
        IsDeleted = other.IsDeleted;
        EnclosureCurrentPosition = other.EnclosureCurrentPosition;
        EnclosureDuration = other.EnclosureDuration;
    }
}
