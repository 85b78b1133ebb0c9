package com.raldavo.serformance.notification;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.raldavo.serformance.tools.ExceptionHandler;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PushJobService extends JobService
{
    private static int lastJobId;

    private static JobInfo buildJobInfo(Context ctx, PersistableBundle extras)
    {
        ComponentName cm = new ComponentName(ctx, PushJobService.class);

        // Each intent gets a job id of its own, as scheduling with an existing id replaces the
        // pending job. The 20 s override deadline forces a run even if the network constraint is
        // unmet.
        return (new JobInfo.Builder(++lastJobId, cm))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(TimeUnit.SECONDS.toMillis(20))
                .setExtras(extras)
                .build();
    }

    private static PersistableBundle toPersistableBundle(Intent i)
    {
        PersistableBundle b = new PersistableBundle();
        copyToPersistable(b, i.getExtras());
        // The action is stored as an extra, so an incoming extra named "intent_action" is
        // overwritten.
        b.putString("intent_action", i.getAction());
        return b;
    }

    /**
     * Copies only Integer, int[] and String values; other types are dropped.
     */
    private static void copyToBundle(Bundle dst, PersistableBundle src)
    {
        if(src == null || dst == null) return;

        Object obj;
        for(String key : src.keySet())
        {
            obj = src.get(key);
            if(obj instanceof Integer) dst.putInt(key, (Integer)obj);
            else if(obj instanceof int[]) dst.putIntArray(key, (int[])obj);
            else if(obj instanceof String) dst.putString(key, (String)obj);
            /** else there are more data types here **/
        }
    }

    /**
     * Copies only Integer, int[] and String values. Other extras never reach the job.
     */
    private static void copyToPersistable(PersistableBundle dst, Bundle src)
    {
        if(src == null || dst == null) return;

        Object obj;
        for(String key : src.keySet())
        {
            obj = src.get(key);
            if(obj instanceof Integer) dst.putInt(key, (Integer)obj);
            else if(obj instanceof int[]) dst.putIntArray(key, (int[])obj);
            else if(obj instanceof String) dst.putString(key, (String)obj);
            /** else there are more data types here **/
        }
    }

    /**
     * "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE.
     */
    private static JobScheduler getJobScheduler(Context ctx)
    { return (JobScheduler)ctx.getSystemService("jobscheduler"); }

    public static void schedule(Context ctx, Intent i)
    {
        JobScheduler sc = getJobScheduler(ctx);
        if(sc == null) return;
        sc.schedule(buildJobInfo(ctx, toPersistableBundle(i)));
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Returning false asks the system not to reschedule a stopped job.
        return false;
    }

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        try
        {
            PersistableBundle jobExtras = params.getExtras();
            Bundle workingBundle = new Bundle();
            copyToBundle(workingBundle, jobExtras);
            // jobFinished is called here only when the message was handled. Otherwise, and after a
            // logged RuntimeException, false is returned so the job ends at once.
            boolean handled = PushMessageService.handle(workingBundle, this);
            if(handled)
            {
                jobFinished(params, false);
                return true;
            }
        }
        catch(RuntimeException e) { ExceptionHandler.logCrash(Thread.currentThread(), e); }
        return false;
    }
}
