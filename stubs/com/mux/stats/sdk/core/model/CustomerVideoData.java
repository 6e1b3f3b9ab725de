// Stand-in for the Mux core SDK's CustomerVideoData.
package com.mux.stats.sdk.core.model;

public class CustomerVideoData {
    private String videoTitle;
    private String videoSourceUrl;
    private String videoStreamType;
    private String videoVariantName;

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoSourceUrl(String videoSourceUrl) {
        this.videoSourceUrl = videoSourceUrl;
    }

    public void setVideoStreamType(String videoStreamType) {
        this.videoStreamType = videoStreamType;
    }

    public void setVideoVariantName(String videoVariantName) {
        this.videoVariantName = videoVariantName;
    }
}
