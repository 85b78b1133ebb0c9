package com.raldavo.serformance.network;

import android.content.Context;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.tools.Journal;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the servers base with the white labels (broker server labels) bundled with the app, a JSON
 * array of labels in res/raw/white_labels. TerminalServers runs it when a new servers base starts
 * empty. The three options go to the base with the labels.
 */
public class WhiteLabelsLoader
{
    private final boolean force;
    private final boolean second;
    private final boolean third;
    private List<String> labels = null;

    public WhiteLabelsLoader(boolean force, boolean second, boolean third)
    {
        this.force = force;
        this.second = second;
        this.third = third;
    }

    public void loadRawLabels(Context context)
    {
        try
        {
            InputStream stream = context.getResources().openRawResource(R.raw.white_labels);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while((count = stream.read(buffer)) != -1) data.write(buffer, 0, count);
            stream.close();

            handOn(data.toString("UTF-8"));
        }
        catch(IOException | JSONException ex)
        {
            Journal.addFormatted("Servers", "Can't read bundled labels: %1$s", ex.getMessage());
        }
    }

    /**
     * Hands a JSON array of labels (bundled, or fetched from the web API) to the servers base with
     * the three options. Without a terminal they are dropped.
     */
    public void handOn(String json) throws JSONException
    {
        JSONArray array = new JSONArray(json);
        labels = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) labels.add(array.getString(i));

        TerminalServers servers = Terminal.getInstance();
        if(servers != null) servers.serversWhiteLabels(labels, force, second, third);
    }

    public void release()
    {
        labels = null;
    }
}
