/*
 * Base for HTTP requests. Each instance takes an id from IdGenerator when constructed, and
 * RequestThread reports that id with the result. Subclasses supply the method code, body entity
 * and URL.
 */
package com.valnetec.http;

import org.apache.http.HttpEntity;

public abstract class Request {
  private int id = 0;

  protected Request()
  {
    this.id = IdGenerator.next();
  }

  public final int getId() {
      return this.id;
  }

  public abstract int getMethod();

  public abstract HttpEntity getEntity();

  public abstract String getUrl();
}
