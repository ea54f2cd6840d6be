package com.calnovan.vo;

/**
 * One installed package as the update check sends it: its name and the md5 the server gave it.
 */
public class RNCodePushDetail {
    private String name;
    private String md5;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
