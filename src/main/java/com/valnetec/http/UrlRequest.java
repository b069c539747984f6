/*
 * A GET request for a fixed URL with no body; PostRequest extends it to send a POST.
 */
package com.valnetec.http;

import java.util.Map;

import org.apache.http.HttpEntity;

public class UrlRequest extends Request {
  private String url = null;
  private Map<String, Object> params = null;

  public UrlRequest(String url) {
      this.url = url;
  }

  @Override
  public int getMethod() {
      // 1 selects the GET branch in RequestThread.run.
      return 1;
  }

  @Override
  public HttpEntity getEntity() {
      return null;
  }

  /**
   * Final, so PostRequest returns the same stored URL.
   */
  @Override
  public final String getUrl() {
      return this.url;
  }
}
