/* Part of the XG push stand-in (see XGPushManager): a local push and its time ("yyyyMMdd", "HH", "mm"). */
package com.tencent.android.tpush;

public class XGLocalMessage {
    String title = "";
    String content = "";
    String date = "";
    String hour = "00";
    String min = "00";

    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setDate(String date) { this.date = date; }
    public void setHour(String hour) { this.hour = hour; }
    public void setMin(String min) { this.min = min; }
}
