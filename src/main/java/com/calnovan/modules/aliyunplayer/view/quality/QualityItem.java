package com.calnovan.modules.aliyunplayer.view.quality;

import android.content.Context;

import com.calnovan.R;

/**
 * The name a definition is shown by: FD 流畅, LD 标清, SD 高清, HD 超清, OD 原画; any other
 * (2K, 4K...) shows as it is. Transcoded (MTS) sources use the same names.
 */
public class QualityItem {
    private String mName;

    public static QualityItem getItem(Context context, String quality, boolean isMts) {
        QualityItem item = new QualityItem();
        int nameRes = 0;
        if ("FD".equals(quality)) {
            nameRes = R.string.alivc_fd_definition;
        } else if ("LD".equals(quality)) {
            nameRes = R.string.alivc_ld_definition;
        } else if ("SD".equals(quality)) {
            nameRes = R.string.alivc_sd_definition;
        } else if ("HD".equals(quality)) {
            nameRes = R.string.alivc_hd_definition;
        } else if ("OD".equals(quality)) {
            nameRes = R.string.alivc_od_definition;
        }
        item.mName = nameRes != 0 ? context.getString(nameRes) : quality;
        return item;
    }

    public String getName() {
        return mName;
    }
}
