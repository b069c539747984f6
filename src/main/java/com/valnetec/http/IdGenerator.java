/*
 * Hands out increasing ids starting at 1; synchronized so concurrent callers never get the same
 * one.
 */
package com.valnetec.http;

public final class IdGenerator {
  private static int lastId = 0;

  public static synchronized int next() {
    return ++lastId;
  }
}
