/*
 * A Request that RequestThread sends as an HTTP POST with a raw byte body.
 */
package com.valnetec.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class PostRequest extends UrlRequest
{
  private byte[] body = null;

  public PostRequest(String url, byte[] body) {
    super(url);
    this.body = body;
  }

  @Override
  public final int getMethod() {
    // 2 selects the POST branch in RequestThread.run.
    return 2;
  }

  @Override
  public final HttpEntity getEntity() {
    ByteArrayEntity entity = null;
    // A null body gives a null entity, so the POST is sent with no body.
    if (this.body == null) return entity;

    try {
      entity = new ByteArrayEntity(this.body);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return entity;
  }
}
