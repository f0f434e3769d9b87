/*
 * Marker source that carries a redirect target. SourceWriter.writeTo tests for this type before
 * calling exists and answers with HTTP 302, putting getRedirectURL in the Location header. getKey
 * returns the same URL, and every other method returns false, null or 0.
 */
package com.ibm.kc.content;

import com.ibm.kc.utils.Sources;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RedirectSource implements Sources.Source
{
    /**
     * Target URL exactly as passed to the constructor; it is neither checked nor changed.
     */
    private String url;

    public RedirectSource(String buildURL)
    {
        url = buildURL;
    }

    @Override
    public boolean exists()
    {
        return false;
    }

    public void refresh()
    {

    }

    public String getMimeType()
    {
        return null;
    }

    @Override
    public String getKey()
    {
        return url;
    }

    public String getRedirectURL()
    {
        return url;
    }

    @Override
    public long getLastModified()
    {
        return 0;
    }

    public long getContentLength()
    {
        return 0;
    }

    @Override
    public InputStream openInputStream() throws IOException
    {
        return null;
    }

    public OutputStream openOutputStream() throws IOException
    {
        return null;
    }

    public void delete()
    {

    }

    public void touch()
    {

    }

    public <T> T as(Class<T> type) throws IOException
    {
        return null;
    }

}
