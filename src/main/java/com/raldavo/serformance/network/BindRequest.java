/*
 * Registers this device's push token with a bind server over HTTP, using the HMS or GCM endpoint
 * chosen once at construction. bind() must run first: it acquires a Terminal session, clears the
 * response buffer and calls loadData(0). The HttpLoader callbacks overridden here then build the
 * query URL, gather the body text and act on the outcome. On success the returned uid is stored in
 * settings and passed to the session and Api; on failure TerminalNotifications is told.
 */
package com.raldavo.serformance.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.raldavo.serformance.notification.HmsDeviceId;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalNative;
import com.raldavo.serformance.terminal.TerminalNotifications;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.ExceptionHandler;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.terr.Api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class BindRequest extends HttpLoader
{
    public enum Provider { GCM, HMS }
    /**
     * Fixed for the life of this object, so a provider change later needs a new BindRequest.
     */
    private final Provider type;

    /**
     * Holds the decoded body; bind() empties it so a reused object does not mix in an earlier
     * response.
     */
    protected StringBuilder responseBuffer = new StringBuilder();
    /**
     * Set only inside bind(), between acquire and release; while it is null getUrl yields no URL.
     */
    private Terminal bindingSession = null;

    public BindRequest(Context ctx)
    {
        super(ctx);
        type = selectType(ctx);
    }

    /**
     * getUrl chooses the token by this same provider, so the URL provider and the token provider
     * always match.
     */
    private Provider selectType(Context ctx) { return HmsDeviceId.isHmsActive(ctx) ? Provider.HMS : Provider.GCM; }
    private String getBindUrl()
    {
        switch(type)
        {
            // Both providers read the same Push.BindServer setting and differ only in the path
            // segment; an unmatched value would take the GCM path.
            default:
            case GCM: return Settings.getString("Push.BindServer", "https://notify.vendor.example") + "/gcm/bind/mt4";
            case HMS: return Settings.getString("Push.BindServer", "https://notify.vendor.example") + "/hms/bind/mt4";
        }
    }

    @Override
    protected void onDataChunk(int id, byte[] data, int offset, int count)
    {
        try { responseBuffer.append(new String(data, offset, count, "UTF-8")); }
        catch (UnsupportedEncodingException ex) { Journal.addFormatted("GCM", "Unsupported encoding: %1$s", ex.getMessage()); }
    }

    @Override
    protected String getUrl(int id)
    {
        StringBuilder sb = new StringBuilder(getBindUrl());
        String apiKey;
        boolean isHms;
        String deviceId;

        try
        {
            isHms = type == Provider.HMS;
            // The assignments inside the condition fill deviceId and apiKey for the builder below;
            // a missing session, null device ID or empty key for this provider gives null instead
            // of a URL.
            if( bindingSession == null || (deviceId = TerminalNative.getDeviceID()) == null ||
                TextUtils.isEmpty(apiKey = Settings.getApiKey(isHms)))
            { return null; }

            // The token, model, brand, OS release and version code are UTF-8 URL-encoded; the
            // device ID and language code are appended as they are.
            return sb.append("?")
            .append("hid=").append(deviceId)
            .append("&token=").append(URLEncoder.encode(apiKey,"UTF-8"))
            .append("&user=").append(URLEncoder.encode(Build.MODEL,"UTF-8"))
            .append("&device=").append(URLEncoder.encode(Build.BRAND,"UTF-8"))
            .append("&os_build=").append(URLEncoder.encode(Build.VERSION.RELEASE,"UTF-8"))
            .append("&app_build=").append(URLEncoder.encode(String.valueOf(ExceptionHandler.getVersionCode()),"UTF-8"))
            .append("&lang=").append(Locale.getDefault().getLanguage()).toString();
        }
        catch(UnsupportedEncodingException ex) { ex.printStackTrace(); return null; }
    }

    @Override
    protected void onError(int id, int HTTPCode)
    {
        // HTTP 400 ends here without a failure notice; every other error code reports a failed
        // bind.
        if(HTTPCode == 400) return;
        TerminalNotifications.onBindFailed(appContext);
    }

    @Override
    protected void onComplete(int id)
    {
        // expected response: "uid=..."
        String result = responseBuffer.toString();

        if(TextUtils.isEmpty(result) || !result.startsWith("uid="))
        {
            TerminalNotifications.onBindFailed(appContext);
        }
        else
        {
            // Drops the four-character prefix, so "uid=AB12" stores "AB12" under GCM.UID, resets
            // GCM.Status to 0 and GCM.BindBackoff to 5000 ms.
            result = result.substring(4);
            Settings.putString("GCM.UID", result);
            Settings.putInt("GCM.Status", 0);
            Settings.putLong("GCM.BindBackoff", 5000L);
            if(bindingSession != null) bindingSession.setMetaQuotesId(result);
            Api.updateNotificationId(0, result);
            TerminalPublisher.pumpMessage(32761, 0, 0, null);
        }
    }

    public void bind()
    {
        // Acquired before loadData so that getUrl finds a session.
        bindingSession = Terminal.acquireInstance(appContext, null);

        Journal.debug("GCM: Bind request started");

        responseBuffer.setLength(0);
        // A false result from loadData is also reported as a failed bind.
        if (!loadData(0))
        {
            TerminalNotifications.onBindFailed(appContext);
        }
        Journal.debug("GCM: Bind request finished");

        // Released only when acquisition returned an instance, keeping acquire and release paired.
        if(bindingSession != null) Terminal.releaseInstance(false);
    }
}
