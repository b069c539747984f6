/*
 * Captures one analytics call, including the current account info, and later builds an
 * AnalyseEvent when run. It posts that event as message 1, which EventManager.handleMessage treats
 * as a new event, to the shared handler.
 */
package com.valnetec.analyse;

import android.os.Handler;
import android.os.Message;

import com.valnetec.analyse.game.CCAccount;

import java.util.Map;

import org.json.JSONObject;

public final class EventTask implements Runnable
{
    private String eventName = "";
    private String label = "";
    private Map<String, Object> params = null;
    private boolean highPriority = false;
    private JSONObject userInfo = null;
    public long duration = 0;
    public boolean pending = false;
    public boolean finish = false;
    public int endType = 0;
    public int uploadMode = 0;   // 为0时允许直接上传
    
    EventTask(String eventName, String label, Map<String, Object> params,
            boolean highPriority) {
        this(eventName, label, highPriority);
        this.params = params;
    }

    private EventTask(String eventName, String label, boolean highPriority){
        this(eventName, highPriority);
        this.label = label;
    }

    EventTask(String eventName, boolean highPriority) {
        this.eventName = eventName;
        this.highPriority = highPriority;
        
        // 拿用户信息
        CCAccount account = Analytics.getAccount();
        if (null != account) {
            userInfo = account.getAccountInfo();
        }
    }

    @Override
    public final void run()
    {
        AnalyseEvent event = new AnalyseEvent(eventName, label,  params, userInfo, highPriority);
        // duration, pending and finish come from the public fields, so callers must set them
        // before run is called.
        event.duration = duration;
        event.pending = pending;
        event.finish = finish;
        
        Handler handler = HandlerHolder.getHandler();
        Message msg = new Message();
        msg.what = 1;
        msg.obj = event;
        
        // uploadMode becomes arg1. A value of 0 lets handleMessage send the event directly, and
        // any other value forces it into storage.
        msg.arg1 = uploadMode;
        handler.sendMessage(msg);
    }

}
