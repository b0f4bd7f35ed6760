package com.quarero.app.common.medialist.beans;

/**
 * One file of the camera or of the phone, as the media screens list it. Sorted newest first.
 */
public class MediaItem implements Comparable<MediaItem> {

    public String name;   //文件名
    public String sizeStr;   //大小文字
    public String url;   //播放地址
    public String smallUrl;   //小码流地址
    public String thumbnail;   //缩略图
    public String path;   //设备上的路径
    public long size;   //字节数
    public long time;   //时间, 毫秒
    public boolean checked;
    public boolean locked;
    public boolean photo;
    public boolean local;

    @Override
    public int compareTo(MediaItem other) {
        // Newest first; equal times fall back to the name, newest name first.
        if (time != other.time) {
            return time > other.time ? -1 : 1;
        }
        if (name == null || other.name == null) {
            return 0;
        }
        return other.name.compareTo(name);
    }
}
