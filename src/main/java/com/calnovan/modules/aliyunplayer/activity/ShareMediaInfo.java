/*
 * Parses a JSON response into a small tree of beans: a top-level code, a data section, and inside
 * it a url-detail section and a live-share section. Each nested class has a static factory that
 * takes a JSONObject and returns a fresh bean. Given null, the factory returns the bean with its
 * field defaults. Otherwise it reads each key with the opt getters, so a missing key becomes 0,
 * false or an empty string. getShareMediaInfo calls getDataBean, which in turn calls the
 * url-detail and live-share factories. The static helpers then walk that tree and fall back to 0
 * or false at any null link.
 */
package com.calnovan.modules.aliyunplayer.activity;

import org.json.JSONObject;

public class ShareMediaInfo {

    private int code;
    private DataBean data;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * A null message gives code 0 and null data. The callers below treat that the same as a
     * response with no data section.
     */
    static public ShareMediaInfo getShareMediaInfo(JSONObject messageObj) {
        ShareMediaInfo mediaInfo = new ShareMediaInfo();
        if (messageObj == null) {
            return mediaInfo;
        }

        // When the data key is missing or not an object, data stays null rather than becoming an
        // empty DataBean. This is why getData() can be null and the helpers check it.
        mediaInfo.setCode(messageObj.optInt("code"));
        JSONObject dataObj = messageObj.optJSONObject("data");
        if (dataObj != null) {
            mediaInfo.setData(DataBean.getDataBean(dataObj));
        }

        return mediaInfo;
    }

    /**
     * Returns 0 if the info, its data or its live-share section is null. When data came from
     * getDataBean with a non-null object, the live-share section is never null. In that case the
     * result is whatever freePlayMin the response carried, or 0 if absent.
     */
    static public int getFreePlayMin(ShareMediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getData() == null || mediaInfo.getData().getShareLiveBean() == null) {
            return 0;
        }
        return mediaInfo.getData().getShareLiveBean().getFreePlayMin();
    }

    /**
     * With no data this reports that no purchase is needed. Otherwise it returns the flag parsed
     * from the whetherNeedBuy key.
     */
    static public boolean isNeedBuy(ShareMediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getData() == null) {
            return false;
        }
        return mediaInfo.getData().isWhetherNeedBuy();
    }

    /**
     * Follows the same null chain as getFreePlayMin and returns 0 at the first missing link.
     */
    static public int getMaxViewercount(ShareMediaInfo mediaInfo) {
        if (mediaInfo == null || mediaInfo.getData() == null || mediaInfo.getData().getShareLiveBean() == null) {
            return 0;
        }
        return mediaInfo.getData().getShareLiveBean().getMaxViewercount();
    }

    /**
     * Holds the data section. The string fields start as empty strings, and the two nested beans
     * start as null.
     */
    public static class DataBean {

        private String id = "";
        private String title = "";
        private String topPicUrl = "";
        private String simpleContent = "";
        private UrlDetailBean urlDetail;
        private String typeDesc = "";
        private String orgId = "";
        private ShareLiveBean shareLiveBean = null;
        private String buyUrl = "";
        private boolean whetherNeedBuy = false;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTopPicUrl() {
            return topPicUrl;
        }

        public void setTopPicUrl(String topPicUrl) {
            this.topPicUrl = topPicUrl;
        }

        public String getSimpleContent() {
            return simpleContent;
        }

        public void setSimpleContent(String simpleContent) {
            this.simpleContent = simpleContent;
        }

        public UrlDetailBean getUrlDetail() {
            return urlDetail;
        }

        public void setUrlDetail(UrlDetailBean urlDetail) {
            this.urlDetail = urlDetail;
        }

        public String getTypeDesc() {
            return typeDesc;
        }

        public void setTypeDesc(String typeDesc) {
            this.typeDesc = typeDesc;
        }

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public ShareLiveBean getShareLiveBean() {
            return shareLiveBean;
        }

        public void setShareLiveBean(ShareLiveBean shareLiveBean) {
            this.shareLiveBean = shareLiveBean;
        }

        public String getBuyUrl() {
            return buyUrl;
        }

        public void setBuyUrl(String buyUrl) {
            this.buyUrl = buyUrl;
        }

        public boolean isWhetherNeedBuy() {
            return whetherNeedBuy;
        }

        public void setWhetherNeedBuy(boolean whetherNeedBuy) {
            this.whetherNeedBuy = whetherNeedBuy;
        }

        /**
         * With a null object, urlDetail and shareLiveBean stay null. With a non-null object both
         * are always set, because their factories return an empty bean for a missing section.
         */
        static public DataBean getDataBean(JSONObject dataObj) {
            DataBean dataBean = new DataBean();
            if (dataObj == null) {
                return dataBean;
            }

            dataBean.setId(dataObj.optString("id"));
            dataBean.setTitle(dataObj.optString("title"));
            dataBean.setTopPicUrl(dataObj.optString("top_pic_url"));
            dataBean.setSimpleContent(dataObj.optString("simple_content"));
            dataBean.setUrlDetail(UrlDetailBean.getUrlDetailBean(dataObj.optJSONObject("url_detail")));
            dataBean.setTypeDesc(dataObj.optString("type_desc"));
            dataBean.setOrgId(dataObj.optString("org_id"));
            // The purchase URL is read from the orderInsureUrl key, not a key matching the field
            // name.
            dataBean.setBuyUrl(dataObj.optString("orderInsureUrl"));
            // The key holds an integer flag, and any non-zero value counts as true. For example 1
            // gives true, while 0 or a missing key gives false.
            dataBean.setWhetherNeedBuy((dataObj.optInt("whetherNeedBuy") != 0));
            dataBean.setShareLiveBean(ShareLiveBean.getShareLiveBean(dataObj.optJSONObject("share_live")));

            return dataBean;
        }
    }

    /**
     * Holds the url_detail section. All three strings default to empty.
     */
    public static class UrlDetailBean {

        private String outUrl = "";
        private String url = "";
        private String urlType = "";

        public String getOutUrl() {
            return outUrl;
        }

        public void setOutUrl(String outUrl) {
            this.outUrl = outUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrlType() {
            return urlType;
        }

        public void setUrlType(String urlType) {
            this.urlType = urlType;
        }

        /**
         * A null section returns all fields as empty strings. Each field is read from a snake_case
         * key.
         */
        static public UrlDetailBean getUrlDetailBean(JSONObject urlDetailObj) {
            UrlDetailBean urlDetailBean = new UrlDetailBean();
            if (urlDetailObj == null) {
                return urlDetailBean;
            }
            urlDetailBean.setUrl(urlDetailObj.optString("url"));
            urlDetailBean.setOutUrl(urlDetailObj.optString("out_url"));
            urlDetailBean.setUrlType(urlDetailObj.optString("url_type"));

            return urlDetailBean;
        }
    }

    /**
     * Holds the share_live section. Numeric fields default to 0 and flags default to false until
     * the factory fills them.
     */
    public static class ShareLiveBean {

        private String newsId = "";
        private boolean isShowViewerCount = false;
        private int maxViewercount = 0;
        private boolean isFree = false;
        private int freePlayMin = 0;
        private double videoPrice = 0;
        private String aliyunPlayId = "";

        public String getNewsId() {
            return newsId;
        }

        public void setNewsId(String newsId) {
            this.newsId = newsId;
        }

        public boolean isShowViewerCount() {
            return isShowViewerCount;
        }

        public void setShowViewerCount(boolean showViewerCount) {
            isShowViewerCount = showViewerCount;
        }

        public int getMaxViewercount() {
            return maxViewercount;
        }

        public void setMaxViewercount(int maxViewercount) {
            this.maxViewercount = maxViewercount;
        }

        public boolean isFree() {
            return isFree;
        }

        public void setFree(boolean free) {
            isFree = free;
        }

        public int getFreePlayMin() {
            return freePlayMin;
        }

        public void setFreePlayMin(int freePlayMin) {
            this.freePlayMin = freePlayMin;
        }

        public double getVideoPrice() {
            return videoPrice;
        }

        public void setVideoPrice(double videoPrice) {
            this.videoPrice = videoPrice;
        }

        public String getAliyunPlayId() {
            return aliyunPlayId;
        }

        public void setAliyunPlayId(String aliyunPlayId) {
            this.aliyunPlayId = aliyunPlayId;
        }

        /**
         * A null section returns the defaults. Otherwise the factory reads camelCase keys.
         */
        static public ShareLiveBean getShareLiveBean(JSONObject shareLiveObj) {
            ShareLiveBean shareLiveBean = new ShareLiveBean();
            if (shareLiveObj == null) {
                return shareLiveBean;
            }
            shareLiveBean.setAliyunPlayId(shareLiveObj.optString("aliyunPlayId"));
            // isFree and isShowViewerCount are both stored as integers, and any non-zero value
            // becomes true.
            shareLiveBean.setFree(shareLiveObj.optInt("isFree") != 0);
            shareLiveBean.setFreePlayMin(shareLiveObj.optInt("freePlayMin"));
            shareLiveBean.setMaxViewercount(shareLiveObj.optInt("maxViewercount"));
            shareLiveBean.setNewsId(shareLiveObj.optString("newsId"));
            shareLiveBean.setShowViewerCount(shareLiveObj.optInt("isShowViewerCount") != 0);
            // optDouble returns NaN for a missing or non-numeric videoPrice, not the field's 0
            // default.
            shareLiveBean.setVideoPrice(shareLiveObj.optDouble("videoPrice"));

            return shareLiveBean;
        }
    }
}
