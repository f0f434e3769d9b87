/*
 * Empty marker source: SourceWriter.writeTo tests for this type before calling exists and answers
 * with HTTP 304 Not Modified, so each method here only returns false, null or 0 and does nothing
 * else.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NotModifiedSource implements Sources.Source {

  @Override
  public boolean exists() {
    return false;
  }

  public void refresh() {
    // do nothing

  }

  public String getMimeType() {
    return null;
  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public long getLastModified() {
    return 0;
  }

  public long getContentLength() {
    return 0;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return null;
  }

  public OutputStream openOutputStream() throws IOException {
    return null;
  }

  public void delete() {
    // do nothing

  }

  public void touch() {

  }

  public <T> T as(Class<T> type) throws IOException {
    return null;
  }

}
