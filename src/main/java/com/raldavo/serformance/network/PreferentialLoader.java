/*
 * Fetches the preferential server list as an optional API task: a fixed URL, no request body, and
 * 20 s connect and read timeouts. onData resets app storage, parses the JSON reply, reports the
 * source, campaign and server list through Api.onPreferentialResult, and then stores the list
 * once. The Preferential.Loaded flag makes that storage one-time, and a null body or parse error
 * still sets it via markLoaded. A static counter rises in the constructor and falls in onFinish,
 * so isActive is true while any loader is between creation and finish. isDuplicate treats any
 * other PreferentialLoader as a duplicate task.
 */
package com.raldavo.serformance.network;

import android.text.TextUtils;
import android.util.JsonReader;

import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.tools.AppStorage;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.Api;
import com.raldavo.terr.ServerEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class loads the preferential server list
 */

public class PreferentialLoader extends Api.ApiTask
{
    /**
     * Shared by all instances and changed from whatever threads create and finish tasks, hence
     * atomic.
     */
    private static final AtomicInteger activeCount = new AtomicInteger();

    /**
     * Both start empty and are filled only from utm_campaign and utm_source, so a null body or
     * parse error reports whatever was read so far.
     */
    private String campaign = "";
    private String source = "";

    public PreferentialLoader()
    {
        activeCount.incrementAndGet();
    }

    public static boolean isActive()
    {
        return activeCount.get() != 0;
    }

    public static boolean isLoaded()
    {
        return Settings.getBoolean("Preferential.Loaded", false);
    }

    private List<String> parseServers(final InputStream data)
    {
        // Returned as a LinkedList, which storeLabels accepts; null is returned on any IOException
        // and an empty list when no servers were given.
        List<String> result = new LinkedList<>();
        String resume = "";
        String cookie = null;

        JsonReader reader = new JsonReader(new InputStreamReader(data));

        try
        {
            reader.beginObject();

            while(reader.hasNext())
            {
                String name = reader.nextName();

                switch(name)
                {
                    // Both keys append to one list; resume joins entries with commas, so ["a","b"]
                    // gives "a,b" for the journal.
                    case "servers" :
                    case "server" :

                        reader.beginArray();
                        while(reader.hasNext())
                        {
                            final String srv = reader.nextString();
                            resume= resume.isEmpty() ? srv : resume + "," + srv;
                            result.add(srv);
                        }
                        reader.endArray();
                        break;

                    case "utm_campaign" :
                        campaign = reader.nextString();
                        break;

                    case "utm_source" :
                        source = reader.nextString();
                        break;

                    case "utm_cookie" :
                        cookie = reader.nextString();
                        // A non-empty cookie is saved at once and saved again after the object
                        // closes.
                        if(!TextUtils.isEmpty(cookie)) AppStorage.saveCookie(LMAApplication.getContext(), cookie);
                        break;

                    case "geo":
                        String country = null;
                        String city = null;

                        reader.beginObject();
                        while(reader.hasNext())
                        {
                            String key = reader.nextName();

                            if(TextUtils.equals(key, "country")) country = reader.nextString();
                            else
                            if(TextUtils.equals(key, "city")) city = reader.nextString();
                            else reader.skipValue();
                        }
                        reader.endObject();

                        // City and country are stored only when both are non-empty; one alone is
                        // dropped.
                        boolean isExtra = !TextUtils.isEmpty(country) && !TextUtils.isEmpty(city);

                        if(isExtra)
                        {
                            Settings.putString("city", city);
                            Terminal.saveCountryStatus(country);
                        }
                        break;

                    default:
                        // Skipping unknown values keeps the reader in step with the next key.
                        reader.skipValue();
                }
            }

            reader.endObject();

            // cookie is null here when no utm_cookie key appeared.
            AppStorage.saveCookie(LMAApplication.getContext(), cookie);

        } catch(IOException ex) { return null; }

        // With servers, the campaign is tied to the first one; with none, only source and campaign
        // are kept.
        if(result.size() > 0) Terminal.setCampaignForServer(source, campaign, result.get(0));
        else Terminal.storeCampaign(source, campaign);

        if(!TextUtils.isEmpty(resume) && !TextUtils.isEmpty(campaign))
            Journal.addFormatted("Favorites", "%1$s by '%2$s'", resume, campaign);
        else if(!TextUtils.isEmpty(resume))
            Journal.addFormatted("Favorites", "%1$s", resume);

        return result;
    }

    public static void storeLabels(final List<String> labels)
    {
        // Only the first call before the loaded flag is set stores anything; later calls do
        // nothing.
        if(!isLoaded())
        {
            // Other List types throw InvalidParameterException before any setting is written.
            if(labels instanceof LinkedList) Settings.putObject("Preferential.Labels", (LinkedList<String>)labels);
            else
            if(labels instanceof ArrayList) Settings.putObject("Preferential.Labels", (ArrayList<String>) labels);
            else throw new InvalidParameterException("bad format of an labeled list");

            final TerminalServers st = Terminal.getInstance();
            // With no live Terminal instance the labels are only persisted.
            if(st != null) st.serversPreferential(labels);

            Settings.putBoolean("Preferential.Loaded", true);
            Publisher.publish(100);
        }
    }

    /**
     * Sets the flag without labels, so a later storeLabels call has no effect.
     */
    public static void markLoaded()
    {
        Settings.putBoolean("Preferential.Loaded", true);
        Publisher.publish(100);
    }

    @Override
    public boolean isDuplicate(Api.ApiTask task) { return (task instanceof PreferentialLoader); }

    @Override
    public void onData(InputStream data, int contentLength)
    {
        // Runs before the null check, so storage is reset even when no body arrives.
        AppStorage.reset(LMAApplication.getContext());

        if(data == null)
        {
            markLoaded();
            Api.onPreferentialResult(source, campaign, null);
            return;
        }

        final List<String> labeledList = parseServers(data);

        if(labeledList == null)
        {
            markLoaded();
            Api.onPreferentialResult(source, campaign, null);
            return;
        }

        // The result is reported before storeLabels sets the loaded flag and publishes.
        Api.onPreferentialResult(source, campaign, labeledList);
        storeLabels(labeledList);
    }

    /**
     * Pairs with the constructor's increment so isActive turns false once every loader has
     * finished.
     */
    @Override
    public void onFinish() { activeCount.decrementAndGet(); }

    @Override
    public int getConnectTimeout() { return 20000; /*ms*/ }

    @Override
    public String getBody(Api api, ServerEntry entry) { return null; }

    @Override
    public boolean isOptional() { return true; }

    @Override
    public int getReadTimeout() { return 20000; /*ms*/ }

    @Override
    public String getUrl(ServerEntry entry) { return "https://download.vendor.example/cdn/mobile/mt4/android/confirm"; }
}
