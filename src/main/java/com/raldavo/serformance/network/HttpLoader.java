package com.raldavo.serformance.network;

import android.content.Context;

import com.raldavo.anader.tools.ConnectionSetup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an HTTP resource on the calling thread and hands its body to the subclass in chunks. The
 * id passed to loadData comes back in every callback.
 */
public abstract class HttpLoader
{
    protected final Context appContext;

    public HttpLoader(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns null when there is nothing to load.
     */
    protected abstract String getUrl(int id);

    protected abstract void onDataChunk(int id, byte[] data, int offset, int count);

    /**
     * Called instead of onComplete when the server answers with a code other than 200.
     */
    protected abstract void onError(int id, int httpCode);

    protected abstract void onComplete(int id);

    /**
     * Returns false when there is no URL or the connection fails. A server answer, error codes
     * included, returns true: the callbacks have reported it.
     */
    protected boolean loadData(int id)
    {
        String url = getUrl(id);
        if(url == null) return false;

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            ConnectionSetup.configure(connection);

            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK)
            {
                onError(id, code);
                return true;
            }

            InputStream stream = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int count;
            while((count = stream.read(buffer)) != -1) onDataChunk(id, buffer, 0, count);
            stream.close();

            onComplete(id);
            return true;
        }
        catch(IOException ex) { return false; }
        finally
        {
            if(connection != null) connection.disconnect();
        }
    }
}
