/*
 * Carries the state of one vault picture: its id, when it was submitted and when it may be shown,
 * a thumbnail, its release and notification flags, and how far its online backup has got. The long
 * constructor takes flags and enums as ints and turns them back into booleans and enum values; the
 * short one builds an unsaved item with default values and passes them through the long one.
 */
package de.soltavio.timevault.service;

import java.io.File;
import java.util.Date;

/**
 * A picture in the vault. An id of -1 means the item has not been saved yet. Gson sends it to the
 * backup server, so the fields that only matter on this device are transient.
 */
public class Item {

    public enum ShowEndTimeMode {
        showIt, hideIt
    }

    /**
     * Stored as ordinals, so the order must not change.
     */
    public enum OnlineBackupStatus {
        noBackupRequested, waitingForSend, itemSent, itemSentNeedToSendImage, imageSent, online, deletionRequestSent
    }

    /**
     * -1 until setId gives the item its stored id.
     */
    private long id;
    private Date submitTime;
    private Date showTime;
    private transient File tmpImageFile;
    private byte[] thumb;
    private boolean shown;
    private ShowEndTimeMode showEndTimeMode;
    private boolean notify;
    private OnlineBackupStatus onlineBackup;
    private boolean onlineBackupRequested;
    private boolean deleted;
    /**
     * Not taken by either constructor, so every new object starts with false until
     * setNewlyReleased is called.
     */
    private transient boolean newlyReleased;

    /**
     * Any nonzero flag counts as true. showEndTimeMode and onlineBackup index into values(), so a
     * number outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public Item(long id, Date submitTime, Date showTime, File tmpImageFile, byte[] thumb, int shown,
                int showEndTimeMode, int notify, int onlineBackup, int onlineBackupRequested, int deleted) {
        this.id = id;
        this.submitTime = submitTime;
        this.showTime = showTime;
        this.tmpImageFile = tmpImageFile;
        this.thumb = thumb;
        this.shown = shown != 0;
        this.showEndTimeMode = ShowEndTimeMode.values()[showEndTimeMode];
        this.notify = notify != 0;
        this.onlineBackup = OnlineBackupStatus.values()[onlineBackup];
        this.onlineBackupRequested = onlineBackupRequested != 0;
        this.deleted = deleted != 0;
    }

    /**
     * A new item gets id -1, is not shown, has backup status noBackupRequested (ordinal 0) and is
     * not deleted; the enum passes through its ordinal and back.
     */
    public Item(Date submitTime, Date showTime, File tmpImageFile, byte[] thumb, ShowEndTimeMode showEndTimeMode,
                boolean notify, boolean onlineBackupRequested) {
        this(-1, submitTime, showTime, tmpImageFile, thumb, 0, showEndTimeMode.ordinal(), notify ? 1 : 0,
                0, onlineBackupRequested ? 1 : 0, 0);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getSubmitTime() {
        return submitTime;
    }

    public Date getShowTime() {
        return showTime;
    }

    public void setShowTime(Date showTime) {
        this.showTime = showTime;
    }

    public File getTmpImageFile() {
        return tmpImageFile;
    }

    public void clearTmpImageFile() {
        tmpImageFile = null;
    }

    public byte[] getThumb() {
        return thumb;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public ShowEndTimeMode getShowEndTimeMode() {
        return showEndTimeMode;
    }

    public void setShowEndTimeMode(ShowEndTimeMode showEndTimeMode) {
        this.showEndTimeMode = showEndTimeMode;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public OnlineBackupStatus getOnlineBackup() {
        return onlineBackup;
    }

    public void setOnlineBackup(OnlineBackupStatus onlineBackup) {
        this.onlineBackup = onlineBackup;
    }

    public boolean isOnlineBackupRequested() {
        return onlineBackupRequested;
    }

    public void setOnlineBackupRequested(boolean onlineBackupRequested) {
        this.onlineBackupRequested = onlineBackupRequested;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNewlyReleased() {
        return newlyReleased;
    }

    public void setNewlyReleased(boolean newlyReleased) {
        this.newlyReleased = newlyReleased;
    }
}
