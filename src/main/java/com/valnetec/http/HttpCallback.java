package com.valnetec.http;

/**
 * Result of one request, called on the thread that owns RequestManager.
 */
public interface HttpCallback {
  void onSuccess(String data);

  /**
   * Carries no cause, so callers cannot tell one failure from another.
   */
  void onFailure();
}
