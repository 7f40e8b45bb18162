/*
 * Gson target for the decrypted latest-package answer; LatestApkRequestCallback requires code 200
 * and a non-null data object.
 */
package com.gardevex.securitycomsdk.bean;

/**
 * 最新安装包信息的应答
 */
public class RequestApkUrl {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String apkUrl;
        /** 安装包 md5 的 Base64 */
        private String apkMd5;
        /** 安装包大小（字节） */
        private String apkSize;

        public String getApkUrl() {
            return apkUrl;
        }

        public String getApkMd5() {
            return apkMd5;
        }

        public String getApkSize() {
            return apkSize;
        }
    }
}
