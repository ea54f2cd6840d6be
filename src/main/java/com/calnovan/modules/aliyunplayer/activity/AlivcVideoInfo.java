/*
 * Models video details for the player as nested beans. AlivcVideoInfo wraps a response code and
 * one DataBean, a DataBean holds a title, ids and one VideoStatusInfo, and a VideoStatusInfo holds
 * live status, stream URLs, a time window and a list of PlayInfo renditions. getAlivcVideoInfo
 * builds this tree from a response with data.videoInfo, and convertFromReactData builds it from a
 * VideoBase and PlayInfoList object, marking it as a replay. Each static builder returns a fresh
 * object even for null input, but parts it never reaches keep their defaults.
 */
package com.calnovan.modules.aliyunplayer.activity;

import com.calnovan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 点播视频信息
 */
public class AlivcVideoInfo {

    /**
     * 直播播放
     */
    public static final String LIVE_START = "livestart";

    /**
     * 点播回放
     */
    public static final String REPLAY = "replay";

    /**
     * 即时回放
     */
    public static final String CLIP_VIDEO_NOW = "clipvideonow";

    /**
     * 未推流|模拟直播
     */
    public static final String LIVE_READY = "liveready";

    /**
     * Filled by getAlivcVideoInfo from the "code" key; a missing key gives an empty string.
     */
    private String code;
    /**
     * Stays null when the response has no "data" object; both builders otherwise set it.
     */
    private DataBean data;
    /**
     * Neither builder here fills message, requestId or result; they change only through their
     * setters.
     */
    private String message;
    private String requestId;
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Expects {code, data: {videoInfo: {...}}}. With data present but videoInfo absent,
     * getDataBean(null) still yields a DataBean holding empty defaults, so data is non-null.
     * Without data at all, data stays null, so callers must check getData before use.
     */
    public static AlivcVideoInfo getAlivcVideoInfo(JSONObject messageObj) {
        AlivcVideoInfo alivcVideoInfo = new AlivcVideoInfo();
        if(messageObj == null) {
            return alivcVideoInfo;
        }

        alivcVideoInfo.setCode(messageObj.optString("code"));
        JSONObject dataObj = messageObj.optJSONObject("data");
        if(dataObj != null) {
            JSONObject videoInfo = dataObj.optJSONObject("videoInfo");
            DataBean dataBean = DataBean.getDataBean(videoInfo);
            alivcVideoInfo.setData(dataBean);
        }

        return alivcVideoInfo;
    }

    /**
     * Reads title and VideoId from VideoBase and renditions from PlayInfoList.PlayInfo, using
     * capitalised keys unlike the response path. playVideoStatus is always REPLAY whatever the
     * input says. id and orgId stay empty, and playInfos is never null because getPlayInfos
     * returns an empty list for a missing array.
     */
    public static AlivcVideoInfo convertFromReactData(JSONObject video) {
        AlivcVideoInfo alivcVideoInfo = new AlivcVideoInfo();
        if(video == null) {
            return alivcVideoInfo;
        }

        JSONObject videoBase = video.optJSONObject("VideoBase");
        DataBean dataBean = new DataBean();
        dataBean.setTitle(JSONUtils.getString(videoBase, "title"));

        DataBean.VideoStatusInfo videoStatusInfo = new DataBean.VideoStatusInfo();
        videoStatusInfo.setAliVideoId(JSONUtils.getString(videoBase, "VideoId"));
        videoStatusInfo.setPlayVideoStatus(REPLAY);
        // The renditions sit at PlayInfoList.PlayInfo here, while getVideoStatusInfo reads them
        // from replayVideos.PlayInfo.
        JSONArray replayVideoArray = JSONUtils.getJSONArray(video.optJSONObject("PlayInfoList"), "PlayInfo");
        List<DataBean.PlayInfo> playInfos = DataBean.PlayInfo.getPlayInfos(replayVideoArray);
        videoStatusInfo.setPlayInfos(playInfos);

        dataBean.setVideoStatusInfo(videoStatusInfo);

        alivcVideoInfo.setData(dataBean);

        return alivcVideoInfo;
    }

    /**
     * Text fields start as empty strings and videoStatusInfo starts as null. Only getDataBean with
     * a non-null object, or convertFromReactData, sets videoStatusInfo.
     */
    public static class DataBean {
        private String id = "";
        private String title = "";
        private String orgId = "";
        /**
         * No builder here sets this flag, so it stays false unless setOrgNamager is called.
         */
        private boolean isOrgNamager = false;
        private VideoStatusInfo videoStatusInfo = null;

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

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public VideoStatusInfo getVideoStatusInfo() {
            return videoStatusInfo;
        }

        public void setVideoStatusInfo(VideoStatusInfo videoStatusInfo) {
            this.videoStatusInfo = videoStatusInfo;
        }

        public boolean isOrgNamager() {
            return isOrgNamager;
        }

        public void setOrgNamager(boolean orgNamager) {
            isOrgNamager = orgNamager;
        }

        /**
         * Maps id, org_id and title, with missing keys giving empty strings. Once the input is
         * non-null, a VideoStatusInfo is always attached, even if the "videoStatusInfo" key is
         * absent, because getVideoStatusInfo(null) returns an empty instance.
         */
        public static DataBean getDataBean(JSONObject videoInfoObj) {
            DataBean dataBean = new DataBean();
            if(videoInfoObj == null) {
                return dataBean;
            }

            dataBean.setId(videoInfoObj.optString("id"));
            dataBean.setOrgId(videoInfoObj.optString("org_id"));
            dataBean.setTitle(videoInfoObj.optString("title"));
            JSONObject statusInfo = videoInfoObj.optJSONObject("videoStatusInfo");
            VideoStatusInfo videoStatusInfo = VideoStatusInfo.getVideoStatusInfo(statusInfo);
            dataBean.setVideoStatusInfo(videoStatusInfo);

            return dataBean;
        }

        public static class VideoStatusInfo {
            /**
             * videoId and aliVideoId come from separate keys; convertFromReactData sets only
             * aliVideoId, from VideoBase.VideoId.
             */
            private String videoId = "";
            private String aliVideoId = "";
            /**
             * videoStatus and playVideoStatus are read from distinct keys. playVideoStatus is the
             * one compared against the class's status constants, such as REPLAY.
             */
            private String videoStatus = "";
            private String playVideoStatus = "";
            /**
             * Each live URL is copied from the key of the same name; a missing key leaves an empty
             * string.
             */
            private String livePlayBQUrl = "";
            private String livePlayLCUrl = "";
            private String livePlayGQUrl = "";
            private String livePlayCQUrl = "";
            private String livePlayDistributeUrl = "";
            /**
             * Boxed Longs that start at 0L and are filled through optLong, so a missing or
             * unparsable value reads as 0. The setters accept null, so the getters can return null
             * only after an explicit null is set.
             */
            private Long liveStartTime = 0L;
            private Long liveEndTime = 0L;
            /**
             * Stays null unless a replayVideos object is present or convertFromReactData sets it,
             * so callers must null-check before iterating.
             */
            private List<PlayInfo> playInfos = null;

            public String getVideoId() {
                return videoId;
            }

            public void setVideoId(String videoId) {
                this.videoId = videoId;
            }

            public String getAliVideoId() {
                return aliVideoId;
            }

            public void setAliVideoId(String aliVideoId) {
                this.aliVideoId = aliVideoId;
            }

            public String getVideoStatus() {
                return videoStatus;
            }

            public void setVideoStatus(String videoStatus) {
                this.videoStatus = videoStatus;
            }

            public String getPlayVideoStatus() {
                return playVideoStatus;
            }

            public void setPlayVideoStatus(String playVideoStatus) {
                this.playVideoStatus = playVideoStatus;
            }

            public String getLivePlayLCUrl() {
                return livePlayLCUrl;
            }

            public void setLivePlayLCUrl(String livePlayLCUrl) {
                this.livePlayLCUrl = livePlayLCUrl;
            }

            public String getLivePlayBQUrl() {
                return livePlayBQUrl;
            }

            public void setLivePlayBQUrl(String livePlayBQUrl) {
                this.livePlayBQUrl = livePlayBQUrl;
            }

            public String getLivePlayGQUrl() {
                return livePlayGQUrl;
            }

            public void setLivePlayGQUrl(String livePlayGQUrl) {
                this.livePlayGQUrl = livePlayGQUrl;
            }

            public String getLivePlayCQUrl() {
                return livePlayCQUrl;
            }

            public void setLivePlayCQUrl(String livePlayCQUrl) {
                this.livePlayCQUrl = livePlayCQUrl;
            }


            public String getLivePlayDistributeUrl() {
                return livePlayDistributeUrl;
            }

            public void setLivePlayDistributeUrl(String livePlayDistributeUrl) {
                this.livePlayDistributeUrl = livePlayDistributeUrl;
            }

            public Long getLiveStartTime() {
                return liveStartTime;
            }

            public void setLiveStartTime(Long liveStartTime) {
                this.liveStartTime = liveStartTime;
            }

            public Long getLiveEndTime() {
                return liveEndTime;
            }

            public void setLiveEndTime(Long liveEndTime) {
                this.liveEndTime = liveEndTime;
            }

            public List<PlayInfo> getPlayInfos() {
                return playInfos;
            }

            public void setPlayInfos(List<PlayInfo> playInfos) {
                this.playInfos = playInfos;
            }

            /**
             * Every scalar is read with optString or optLong, so missing keys give "" or 0. A
             * numeric string such as "1700" is parsed by optLong, while a number read through
             * optString comes back as its text, e.g. 5 gives "5".
             */
            public static VideoStatusInfo getVideoStatusInfo(JSONObject videoStatusInfoObj) {
                VideoStatusInfo videoStatusInfo = new VideoStatusInfo();
                if(videoStatusInfoObj == null) {
                    return videoStatusInfo;
                }

                videoStatusInfo.setAliVideoId(videoStatusInfoObj.optString("aliVideoId"));
                videoStatusInfo.setLiveEndTime(videoStatusInfoObj.optLong("liveEndTime"));
                videoStatusInfo.setLiveStartTime(videoStatusInfoObj.optLong("liveStartTime"));
                videoStatusInfo.setLivePlayBQUrl(videoStatusInfoObj.optString("livePlayBQUrl"));
                videoStatusInfo.setLivePlayCQUrl(videoStatusInfoObj.optString("livePlayCQUrl"));
                videoStatusInfo.setLivePlayGQUrl(videoStatusInfoObj.optString("livePlayGQUrl"));
                videoStatusInfo.setLivePlayLCUrl(videoStatusInfoObj.optString("livePlayLCUrl"));
                videoStatusInfo.setLivePlayDistributeUrl(videoStatusInfoObj.optString("livePlayDistributeUrl"));
                videoStatusInfo.setPlayVideoStatus(videoStatusInfoObj.optString("playVideoStatus"));
                videoStatusInfo.setVideoId(videoStatusInfoObj.optString("videoId"));
                videoStatusInfo.setVideoStatus(videoStatusInfoObj.optString("videoStatus"));
                // The renditions are nested one level down at replayVideos.PlayInfo. Without the
                // replayVideos object, playInfos is left null rather than set to an empty list.
                JSONObject replayVideos = videoStatusInfoObj.optJSONObject("replayVideos");
                if(replayVideos != null) {
                    List<PlayInfo> playInfoList = PlayInfo.getPlayInfos(replayVideos.optJSONArray("PlayInfo"));
                    videoStatusInfo.setPlayInfos(playInfoList);
                }

                return videoStatusInfo;
            }
        }

        /**
         * One rendition of a video. Field names mirror the capitalised JSON keys read in
         * getPlayInfo. Height and Width are integers, while Duration, Bitrate, Size and Fps are
         * kept as text exactly as received.
         */
        public static class PlayInfo {
            private String Format = "";
            private String StreamType = "";
            private String PreprocessStatus = "";
            private String CreationTime = "";
            private String Specification = "";
            private String NarrowBandType = "";
            /**
             * Filled with optInt, so a missing dimension reads as 0.
             */
            private Integer Height = 0;
            private String ModificationTime = "";
            private Integer Width = 0;
            private String PlayURL = "";
            private String Duration = "";
            private String Encrypt = "";
            private String Fps = "";
            private String Bitrate = "";
            private String Size = "";
            private String Definition = "";
            private String Status = "";
            private String JobId = "";

            public String getFormat() {
                return Format;
            }

            public void setFormat(String Format) {
                this.Format = Format;
            }

            public String getStreamType() {
                return StreamType;
            }

            public void setStreamType(String StreamType) {
                this.StreamType = StreamType;
            }

            public String getPreprocessStatus() {
                return PreprocessStatus;
            }

            public void setPreprocessStatus(String PreprocessStatus) {
                this.PreprocessStatus = PreprocessStatus;
            }

            public String getCreationTime() {
                return CreationTime;
            }

            public void setCreationTime(String CreationTime) {
                this.CreationTime = CreationTime;
            }

            public String getSpecification() {
                return Specification;
            }

            public void setSpecification(String Specification) {
                this.Specification = Specification;
            }

            public String getNarrowBandType() {
                return NarrowBandType;
            }

            public void setNarrowBandType(String NarrowBandType) {
                this.NarrowBandType = NarrowBandType;
            }

            public Integer getHeight() {
                return Height;
            }

            public void setHeight(Integer Height) {
                this.Height = Height;
            }

            public String getModificationTime() {
                return ModificationTime;
            }

            public void setModificationTime(String ModificationTime) {
                this.ModificationTime = ModificationTime;
            }

            public Integer getWidth() {
                return Width;
            }

            public void setWidth(Integer Width) {
                this.Width = Width;
            }

            public String getPlayURL() {
                return PlayURL;
            }

            public void setPlayURL(String PlayURL) {
                this.PlayURL = PlayURL;
            }

            public String getDuration() {
                return Duration;
            }

            public void setDuration(String Duration) {
                this.Duration = Duration;
            }

            public String getEncrypt() {
                return Encrypt;
            }

            public void setEncrypt(String Encrypt) {
                this.Encrypt = Encrypt;
            }

            public String getFps() {
                return Fps;
            }

            public void setFps(String Fps) {
                this.Fps = Fps;
            }

            public String getBitrate() {
                return Bitrate;
            }

            public void setBitrate(String Bitrate) {
                this.Bitrate = Bitrate;
            }

            public String getSize() {
                return Size;
            }

            public void setSize(String Size) {
                this.Size = Size;
            }

            public String getDefinition() {
                return Definition;
            }

            public void setDefinition(String Definition) {
                this.Definition = Definition;
            }

            public String getStatus() {
                return Status;
            }

            public void setStatus(String Status) {
                this.Status = Status;
            }

            public String getJobId() {
                return JobId;
            }

            public void setJobId(String JobId) {
                this.JobId = JobId;
            }

            /**
             * Always returns a list, empty for a null or empty array. getPlayInfo never returns
             * null, so a non-object entry becomes a PlayInfo with all defaults and the list length
             * equals the array length. For example, [{"PlayURL":"a"}, 5] gives two entries: the
             * first with PlayURL "a", the second with every field "" or 0.
             */
            public static List<PlayInfo> getPlayInfos(JSONArray replayVideosArray) {
                List<PlayInfo> playInfoList = new ArrayList<>();
                if(replayVideosArray == null || replayVideosArray.length() <= 0) {
                    return playInfoList;
                }

                for (int i = 0; i < replayVideosArray.length(); i++) {
                    PlayInfo playInfo = getPlayInfo(replayVideosArray.optJSONObject(i));
                    if(playInfo != null) {
                        playInfoList.add(playInfo);
                    }
                }

                return playInfoList;
            }

            /**
             * Keys are matched case-sensitively, so a "playURL" key would be ignored and PlayURL
             * left empty. Null input gives a PlayInfo holding only defaults.
             */
            public static PlayInfo getPlayInfo(JSONObject jsonObject) {
                PlayInfo playInfo = new PlayInfo();
                if(jsonObject == null) {
                    return playInfo;
                }

                playInfo.setBitrate(jsonObject.optString("Bitrate"));
                playInfo.setCreationTime(jsonObject.optString("CreationTime"));
                playInfo.setDefinition(jsonObject.optString("Definition"));
                playInfo.setDuration(jsonObject.optString("Duration"));
                playInfo.setEncrypt(jsonObject.optString("Encrypt"));
                playInfo.setFormat(jsonObject.optString("Format"));
                playInfo.setFps(jsonObject.optString("Fps"));
                // optInt coerces numeric text, so a "720" string becomes 720, and anything
                // unparsable becomes 0.
                playInfo.setHeight(jsonObject.optInt("Height"));
                playInfo.setJobId(jsonObject.optString("JobId"));
                playInfo.setModificationTime(jsonObject.optString("ModificationTime"));
                playInfo.setNarrowBandType(jsonObject.optString("NarrowBandType"));
                playInfo.setPlayURL(jsonObject.optString("PlayURL"));
                playInfo.setPreprocessStatus(jsonObject.optString("PreprocessStatus"));
                playInfo.setSize(jsonObject.optString("Size"));
                playInfo.setSpecification(jsonObject.optString("Specification"));
                playInfo.setStatus(jsonObject.optString("Status"));
                playInfo.setStreamType(jsonObject.optString("StreamType"));
                playInfo.setWidth(jsonObject.optInt("Width"));

                return playInfo;
            }
        }
    }
}
