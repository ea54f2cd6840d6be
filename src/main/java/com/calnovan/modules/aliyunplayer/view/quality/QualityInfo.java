package com.calnovan.modules.aliyunplayer.view.quality;

/**
 * One entry of the quality list: a definition (LD, SD...) and its address.
 */
public class QualityInfo {
    private String mDefinition;
    private String mUrl;

    /**
     * index is the entry's place in the list, which the list's own order already keeps.
     */
    public static QualityInfo newQualityInfo(int index, String definition, String url) {
        QualityInfo info = new QualityInfo();
        info.mDefinition = definition;
        info.mUrl = url;
        return info;
    }

    public String getDefinition() {
        return mDefinition;
    }

    public String getUrl() {
        return mUrl;
    }
}
