/*
 * Holds one country's download entry: its code, name, version, local and server amounts and local
 * and server update times are fixed at construction. Status, localized name and install progress
 * stay mutable, so callers can change them on the same instance after it is built.
 */
package com.talvofen.speedcam.entity;

public class CountryDownload {
    public final String mCountryCode;
    public final String countryName;
    public final String mVersion;
    public final int mAmount;
    public final int amount_on_server;
    /**
     * Stays null until setLocalizedCountryName is called; the getter turns that null into an empty
     * string.
     */
    private String localizedCountryName;
    /**
     * Public and non-final, so it can be changed either directly or through setNewStatus, which
     * does the same assignment.
     */
    public DownloadStatus mStatus;
    /**
     * Boxed Integer, so null means no progress has been set; getInstallProgress hands back that
     * null unchanged.
     */
    private Integer mInstallProgress;
    // lastUpdated
    public final long mUpdateTime;
    public final long mServerUpdateTime;

    public CountryDownload(String countryCode,
                           String countryName,
                           String version,
                           int amount,
                           int amount_on_server,
                           DownloadStatus status,
                           long updateTime,
                           long serverUpdateTime) {
        this.mCountryCode = countryCode;
        this.countryName = countryName;
        this.mVersion = version;
        this.mAmount = amount;
        this.amount_on_server = amount_on_server;
        mStatus = status;
        mUpdateTime = updateTime;
        mServerUpdateTime = serverUpdateTime;
    }

    public DownloadStatus getStatus() {
        return mStatus;
    }

    public void setNewStatus(DownloadStatus newStatus) {
        mStatus = newStatus;
    }

    public String getLocalizedCountryName() {
        return localizedCountryName == null ? "" : localizedCountryName;
    }

    public void setLocalizedCountryName(String localizedCountryName) {
        this.localizedCountryName = localizedCountryName;
    }

    public Integer getInstallProgress() {
        return mInstallProgress;
    }

    public void setInstallProgress(Integer installProgress) {
        this.mInstallProgress = installProgress;
    }

    /**
     * Status values a CountryDownload moves through, stored in mStatus and replaced through
     * setNewStatus.
     */
    public enum DownloadStatus {
        NOT_UPDATED,
        DOWNLOADIND,
        INSTALLING,
        DOWNLOAD_FAILED,
        UPDATED,
        INTERRUPTED,
        SD_CARD_NOT_FOUND
    }
}
