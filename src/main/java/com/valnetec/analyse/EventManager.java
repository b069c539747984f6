/*
 * Runs the analytics message handling: handleMessage receives init, new-event, failed-upload and
 * upload messages, and decides for each event whether to send it now or buffer it on disk. Events
 * go to one of two EventStorage buffers, high or low priority, each with the time its current file
 * was started. A buffer file is handed to Uploader and replaced once it grows too large or too
 * old. Pending events wait in memory by name until a matching finish event supplies their
 * duration.
 */
package com.valnetec.analyse;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventManager {
	private EventStorage highStorage = null; //高优先级event储存
	private EventStorage lowStorage = null; //低优先级event储存
	/**
	 * Keyed by event name, so a second pending event with the same name replaces the first.
	 */
	private Map<String, AnalyseEvent> pendingEvents = new HashMap<String, AnalyseEvent>();
	
	/**
	 * Wall-clock milliseconds when each buffer's current file was started, used as the baseline
	 * for the interval rule. Both start at 0.
	 */
	private long lastLowUpload = 0;
	private long lastHighUpload = 0;
	
	private boolean uploading = false;
	private long scheduledDelay = 0;
	private boolean uploadImmediately = false;
	private static EventManager instance = null;
	
	public static EventManager getInstance() {
		if (instance == null) {
			instance = new EventManager();
		}
		
		return instance;
	}
	
	private void storeEvent(AnalyseEvent event) {
		EventStorage storage = null;
		long lastUpload = 0;
		
		if (event.highPriority) {
			storage = getHighStorage();
			lastUpload = lastHighUpload;
		} else {
			storage = getLowStorage();
			lastUpload = lastLowUpload;
		}
		if (storage == null) {
			Logger.error("failed to get storage");
			return;
		}
		
		// A missing file means this event starts a new file, so its start time is reset to now.
		// This is what makes the interval rule measure the file's age.
		if (storage.needsRefresh()) {
			lastUpload = System.currentTimeMillis();
			if (event.highPriority) {
				lastHighUpload = lastUpload;
			} else {
				lastLowUpload = lastUpload;
			}
		}
		
		String filePath = storage.getFilePath();
		Logger.debug("storage event " + event.eventName + " to file " + filePath);
		storage.saveEvent(event);
		/*
		 * 上传规则： 1.文件大小达到 getSize() 值（单位：byte），立即上传
		 * 2.距离上次上传的时间超过 getInterval() 值（单位：秒），立即上传
		 */
		if (storage.getFileSize() >= UploadConfig.getSize() ||
		        System.currentTimeMillis() - lastUpload > UploadConfig.getInterval() * 1000) {
			// Rotation comes before enqueueing: filePath still names the finished file, while the
			// storage moves to a new timestamped path. For example, with an interval of 60 s, an
			// event stored 61 s after the file started sends that file.
			storage.rotateFile();
			Logger.debug("storage " + filePath + " need upload");
			Uploader.enqueueFile(filePath, event.highPriority);
		}		
	}

	private EventStorage getHighStorage() {
		if (highStorage == null) {
			highStorage = new EventStorage("h");
		}
		return highStorage;
	}

	private EventStorage getLowStorage() {
		if (lowStorage == null) {
			lowStorage = new EventStorage("l");
		}
		return lowStorage;
	}

    /**
     * The delay is recorded under the lock. An UploadRequest carrying it is then submitted to
     * TaskRunner.
     */
    public final void scheduleUpload(long delayMillis)
    {
        synchronized (this) {
            scheduledDelay = delayMillis;
        }
        UploadRequest request = new UploadRequest(3);
        request.setDelay(scheduledDelay);
        TaskRunner.submit(request);
    }
    
    public final void handleMessage(Message msg) {
        AnalyseEvent event = null;
        switch (msg.what) {
            // Init reads the meta-data flag, refreshes the upload config, then requeues files left
            // on disk. Every high-priority file is requeued, but a low-priority file is requeued
            // only if it is young enough.
            case 0:
	            //thread init
	            // 监听自定义uploadImmediately
	            String isUpImm = Analytics.readMetaData(AppContext.getContext(), "coco_uploadimm");
            	if ( !(isUpImm == null) && isUpImm.toLowerCase().equals("true")) {
            		uploadImmediately = true;
            	}
            	Logger.debug("Execute thread init");
                UploadConfig.refresh();
                List<String> highFiles = new ArrayList<String>();
                getHighStorage().listFiles(highFiles);
                for (int i = 0; i < highFiles.size(); ++i) {
                    Uploader.enqueueFile(highFiles.get(i), true);
                }
                
                List<String> lowFiles = new ArrayList<String>();
                getLowStorage().listFiles(lowFiles);
                long now = System.currentTimeMillis();
                for (int i = 0; i < lowFiles.size(); ++i) {
                    // Low-priority file names are creation times in milliseconds, as set by
                    // EventStorage.rotateFile. A name that does not parse as a long is deleted.
                    String name = lowFiles.get(i).substring(lowFiles.get(i).lastIndexOf("/")+1);
                    long fileTime;
                    try {
                         fileTime = Long.parseLong(name);
                    } catch (Exception e) {
                         Logger.debug("file error \uff1a" + lowFiles.get(i));
                         FileUtils.deleteFile(lowFiles.get(i));
                         continue;
                    }

                    // Converts the age from ms to seconds before comparing with
                    // getDiscardAge.
                    long diffTime = (now - fileTime) / 1000;                        
                    // For example, a file written 3 days ago has an age of 259200 s and is deleted
                    // if getDiscardAge is smaller than that.
                    if (diffTime > UploadConfig.getDiscardAge()) {
                        Logger.debug("file " + lowFiles.get(i)
                                + " need to discard");
                        FileUtils.deleteFile(lowFiles.get(i));
                    } else {
                        Uploader.enqueueFile(lowFiles.get(i), false);
                    }
                }
                break;
                
            // A pending event is parked and not sent. A finish event takes its parked start and is
            // sent in its place; if no start was parked, the finish event is dropped.
            case 1:
                event = (AnalyseEvent) msg.obj;
                if (event.pending) {
                    if (pendingEvents.get(event.eventName) != null) {
                        pendingEvents.remove(event.eventName);
                    }
                    pendingEvents.put(event.eventName, event);
                    break;
                } else if (event.finish) {
                    AnalyseEvent pendingEvent = pendingEvents.get(event.eventName);
                    if (pendingEvent == null)
                        return;
                    // Timestamps are in seconds, so a start at 1000 and a finish at 1042 give a
                    // duration of 42.
                    pendingEvent.duration = event.timestamp - pendingEvent.timestamp;
                    event = pendingEvent;
                    pendingEvents.remove(event.eventName);
                }
                // arg1 is the EventTask upload mode. With mode 0, the event is sent at once if the
                // meta-data flag is on and a network is present, or on Wi-Fi regardless of the
                // flag. Every other event is buffered.
                if ((msg.arg1  == 0 && uploadImmediately 
                		&& NetworkUtil.getNetworkType() != "none")) {
                    Logger.debug("upload event directly");
                    Uploader.uploadEvent(event);
                }
                //is wifi and upload immediately
                else if (msg.arg1 == 0 && NetworkUtil.getNetworkType() == "wifi"){
                	Logger.debug("upload event directly");
                    Uploader.uploadEvent(event);
                }
                else {
                    storeEvent(event);
                }
                break;
                
            // An event whose direct upload failed comes back here and is buffered instead of being
            // lost.
            case 2:
                Logger.debug("event upload failed, save it");
                storeEvent((AnalyseEvent) msg.obj);
                break;
                
            case 3:
                Logger.debug("execute upload message");
                // Clears the upload state under the same lock that scheduleUpload uses before
                // starting the upload.
                synchronized (this) {
                    uploading = false;
                    scheduledDelay = 0;
                }
                Uploader.upload();
                break;           
            default:
                break;
        }
    }
}
