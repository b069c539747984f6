/*
 * Turns analytics calls into EventTask objects and submits them to TaskRunner. The variants differ
 * only in the field set on the task: pending for begin, finish for end, duration for duration.
 * Every event method first checks the remote "disableapp" setting through UploadConfig and drops
 * the call, after a debug log, when it is set. That check reads UploadConfig's settings, so
 * UploadConfig.init must have run first. onResume and onPause only log.
 */
package com.valnetec.analyse;

import java.util.Map;

public final class EventTracker implements AnalyseApi
{
  /**
   * Reads the setting on each call, so a refresh that changes "disableapp" takes effect on the
   * next event.
   */
  private static boolean isEnabled()
  {
    boolean isAppDisabled = UploadConfig.isAppDisabled();
    if (isAppDisabled) {
      Logger.debug("App analyse disabled");
    }
    return !isAppDisabled;
  }

  @Override
  public final void onResume()
  {
    Logger.debug("Activity onResume");
  }

  @Override
  public final void onPause()
  {
    Logger.debug("Activity onPause");
  }

  @Override
  public final void onEventEnd(String eventId)
  {
    if (!isEnabled())
      return;

    // An end task is never immediate; it carries the finish flag instead of pending or a duration.
    EventTask task = new EventTask(eventId, false);
    task.finish = true;

    TaskRunner.submit(task);
  }

  @Override
  public final void onEventDuration(String eventId, long seconds, boolean isImmediate)
  {
    if (!isEnabled())
      return;

    EventTask task = new EventTask(eventId, isImmediate);
    // The value is stored as given, with no unit conversion.
    task.duration = seconds;

    TaskRunner.submit(task);
  }

  @Override
  public final void onEventDuration(String eventId, String label, Map<String, Object> params, long seconds, boolean isImmediate) {
    if (!isEnabled())
      return;

    EventTask task = new EventTask(eventId, label, params, isImmediate);
    task.duration = seconds;

    TaskRunner.submit(task);
  }

  @Override
  public final void onEvent(String eventId, String label, Map<String, Object> params, boolean isImmediate)
  {
    if (!isEnabled())
      return;

    TaskRunner.submit(new EventTask(eventId, label, params, isImmediate));
  }

  @Override
  public final void onEvent(String eventId, boolean isImmediate)
  {
    if (!isEnabled())
      return;

    TaskRunner.submit(new EventTask(eventId, isImmediate));
  }

  @Override
  public final void onEventBegin(String eventId, String label, Map<String, Object> params, boolean isImmediate)
  {
    if (!isEnabled())
      return;

    EventTask task = new EventTask(eventId, label, params, isImmediate);
    // pending marks the start of a timed event, as in the two-argument overload below.
    task.pending = true;

    TaskRunner.submit(task);
  }

  @Override
  public final void onEventBegin(String eventId, boolean isImmediate)
  {
    if (!isEnabled())
      return;

    EventTask task = new EventTask(eventId, isImmediate);
    task.pending = true;

    TaskRunner.submit(task);
  }
}
