/*
 * Download button states; PyDownloadProgressBar chooses its label and its click action by them.
 */
package com.gardevex.securitycomsdk.bean;

/**
 * 下载按钮（进度条）的状态
 */
public enum DownloadState {
    /** 等待开始或已暂停 */
    IDLE,
    RUNNING,
    COMPLETED,
    /** 正在请求安装包信息，不显示文字 */
    NO_TEXT,
    /** 没有拿到下载地址，点击重新请求 */
    NULL_URL
}
