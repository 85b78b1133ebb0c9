/*
 * When installed as a thread's uncaught-exception handler, this calls Journal.add and
 * Journal.shutdown, writes a crash report and then kills the process. The constructor must run
 * first: it fills the static version code and heap size, and it enables reporting only for
 * non-debuggable builds. setActivityName and setRenderMode add optional static header values. The
 * report goes to a crash folder as a UTF-16LE text file. Its name carries an MD5 of the crash
 * site, so repeated crashes at the same place reuse one name. The file holds a header, the
 * crashing thread's cause chain, and a dump of every other live thread.
 */
package com.raldavo.serformance.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Map;

public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {
   	/**
   	 * Public and static so other code can read or override it. The constructor overwrites it, and
   	 * logCrash reads it to choose between writing a file and printing to stderr.
   	 */
   	public static boolean crashReportingEnabled = true;

	private static int versionCode;
	private static String versionName;
	/**
	 * Filled from ActivityManager.getMemoryClass, the per-app heap limit in megabytes. It stays 0
	 * if that service is unavailable.
	 */
	private static int javaHeapMb;
	private static String activityName;
	private static String renderMode;

	public ExceptionHandler(Context context)
	{
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException exc)
		{
			exc.printStackTrace();
		}

		if (packageInfo != null)
		{
			versionCode = packageInfo.versionCode;
			versionName  = packageInfo.versionName;
			// Reporting is on only when the FLAG_DEBUGGABLE bit is clear, so debuggable builds
			// just print stack traces.
			crashReportingEnabled = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
		}
		else
		{
			versionCode = 0;
			crashReportingEnabled = false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null)
		{
			javaHeapMb = am.getMemoryClass();
		}
	}

	private static final String CRASH_MARKER = "MetaTrader4Android";

	/**
	 * Returns early without writing if the crash folder cannot be resolved or crashId is null or
	 * empty. The latter happens when MD5 is unavailable.
	 */
	private static void writeCrashReport(final String crashId, final Thread thread, final String timestamp, final String message, final Throwable exc)
	{
		final StringBuilder path = getCrashPath();
		final StringBuilder os = new StringBuilder("Android ").append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")");

		if (path == null || TextUtils.isEmpty(crashId))
		{
			return;
		}
		final String filePath = path.append("mt4clan").append(".").append(crashId).toString();

		FileOutputStream fileOutputStream;
		try
		{
			fileOutputStream = new FileOutputStream(filePath);
			// Bytes 0xFF then 0xFE form the UTF-16LE byte-order mark, written raw before the
			// encoding writer takes over.
			fileOutputStream.write(255);
			fileOutputStream.write(254);
			final OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-16LE");
			writer.write("Filename    : ");
			writer.write("mt4clan");
			writer.write('.');
			writer.write(crashId);
			writer.write("\r\nTime        : ");
			writer.write(timestamp);
			writer.write("\r\nProgram     : ");
			writer.write("MetaTrader4Android");
			writer.write("\r\nVersion     : 400." + Integer.toString(versionCode));
			writer.write(" (");
			writer.write("12 October 2020");
			writer.write(")");
			writer.write("\r\nRevision    : ");
			writer.write("12047");
			writer.write("\r\nOS          : ");
			writer.write(os.toString());
			writer.write("\r\nProcessors  : ");
			writer.write(Build.BRAND);
			writer.write('/');
			writer.write(Build.MODEL);
			writer.write("\r\nJava Heap   : ");
			writer.write(String.valueOf(javaHeapMb));
			writer.write("MB");
			if (!TextUtils.isEmpty(activityName))
				writer.write("\r\nActivity    : " + activityName);
			if (!TextUtils.isEmpty(renderMode))
				writer.write("\r\nRender mode : " + renderMode);
			final Locale locale = Locale.getDefault();
			if(locale != null) {
				writer.write("\r\nLocale      : ");
				writer.write(locale.toString());
			}
			writer.write("\r\nException   : ");
			writer.write(message);
			writer.write("\r\n");
			writer.write("==========================================================\r\n");
			writer.write("Thread   : ");
			writer.write(thread.getName());
			writer.write("\r\nState    : CRASHED\r\n");

				// Passing false gives one frame per CRLF line, with no exception text. The summary
				// already appears in the Exception header line.
				writer.write(getStackTraceString(exc, false));

			writer.write("==========================================================\r\n");
			final Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
			// The crashing thread is skipped here because its trace was written above. The threads
			// are visited in the map's iteration order.
			for (final Thread key : stackTraces.keySet()) {
				if (key == thread) continue;
				writeThreadDump(writer, key, stackTraces.get(key));
				writer.write("==========================================================\r\n");
			}
			writer.flush();
			// Closing the writer also closes the underlying FileOutputStream.
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the name, the thread state (UNKNOWN if null) and the given frames, one per CRLF line.
	 */
	private static void writeThreadDump(final OutputStreamWriter writer, final Thread thread, final StackTraceElement[] trace)
	{
		final PrintWriter printer = new PrintWriter(writer);
		printer.write("Thread   : ");
		printer.write(thread.getName());
		printer.write("\r\nState    : ");
		final Thread.State state =  thread.getState();
		if (state != null) {
			printer.write(state.toString());
		} else {
			printer.write("UNKNOWN");
		}
		printer.write("\r\n");
		printStackElements(trace, printer, false);
	}

	/**
	 * Builds a wall-clock timestamp followed by the process CPU time as h:mm:ss. getElapsedCpuTime
	 * returns milliseconds, so dividing by 1000 gives seconds. For example, 3725 s becomes
	 * "1:02:05".
	 */
	public static void logCrash(final Thread thread, final Throwable exc)
	{
		final long processTime = Process.getElapsedCpuTime() / 1000;
		final StringBuilder sb = new StringBuilder();
		sb.append(DateFormat.format("yyyy.MM.dd kk:mmz", System.currentTimeMillis()));
		sb.append(" (");
		sb.append(processTime / 3600);
		sb.append(":");
		// Minutes and seconds are zero-padded to two digits; hours are not padded and can exceed
		// 23.
		final long minutes = (processTime / 60) % 60;
		if (minutes < 10) {
			sb.append("0");
		}
		sb.append(minutes);
		sb.append(":");
		final long seconds = processTime % 60;
		if (seconds < 10) {
			sb.append("0");
		}
		sb.append(seconds);
		sb.append(")");
		final String timestamp = sb.toString();
		final String crashId = crashId(exc);
		final String summary = summarizeThrowable(exc);

		if (crashReportingEnabled) {
			writeCrashReport(crashId, thread, timestamp, summary, exc);
		} else {
			exc.printStackTrace();
		}
	}

	/**
	 * Hashes NUL-separated fields with MD5: marker, version code, SDK level, a fixed revision
	 * string, the exception's simple class name, and the top frame's class plus method. The result
	 * is 32 uppercase hex characters, stable for the same crash site and build.
	 */
	private static String crashId(final Throwable exc) {
		final StringBuilder sb = new StringBuilder();
		sb.append(CRASH_MARKER);		sb.append('\0');
		sb.append(versionCode);			sb.append('\0');
		sb.append(Build.VERSION.SDK_INT);	sb.append('\0');
		sb.append("12047");	sb.append('\0');

		StackTraceElement[] stack = exc.getStackTrace();

		sb.append(exc.getClass().getSimpleName());		sb.append('\0');
		if(stack != null && stack.length > 0) {
			sb.append(stack[0].getClassName());			sb.append(stack[0].getMethodName());	sb.append('\0');
		}
		MessageDigest e;
		try {
			e = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}

		byte[] digest = e.digest(sb.toString().getBytes());
		Formatter fmt = new Formatter();
		for(byte b: digest) {
			fmt.format("%02X", b);
		}
		return fmt.toString();
	}

	/**
	 * Produces "exc.toString() at Class:line" when the top frame is in the app's own package.
	 * Other frames get "at Class.method()" instead, for example "java.lang.NullPointerException at
	 * com.raldavo.serformance.ui.X:42". Returns "" for null and the bare toString when there are
	 * no frames.
	 */
	private static String summarizeThrowable(final Throwable exc)
	{
		if (exc == null) return "";

		final StringBuilder sb = new StringBuilder(exc.toString());
		final StackTraceElement[] stack = exc.getStackTrace();
		if (stack == null || stack.length == 0) return sb.toString();
		final String className = stack[0].getClassName();

		sb.append(" at ").append(className);
		if (className.startsWith("com.raldavo.serformance"))
		{
			sb.append(":").append(stack[0].getLineNumber());
		}
		else
		{
			sb.append(".").append(stack[0].getMethodName()).append("()");
		}
		return sb.toString();
	}

	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * Closing the StringWriter has no effect on its buffer, so the text returned before the
	 * finally block stays valid.
	 */
	public static String getStackTraceString(Throwable exc, boolean crash)
	{
		StringWriter stringWriter = null;
		try
		{
			stringWriter = new StringWriter();
			printStackTraceChain(exc, stringWriter, crash);
			return stringWriter.toString();
		}
		finally
		{
			if (stringWriter != null)
			{
				try
				{
					stringWriter.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Appends "/crash/" to the root path and creates the folder if needed. The same builder is
	 * returned, so the caller appends the file name directly to it.
	 */
	private static StringBuilder getCrashPath() {
		final StringBuilder path = FilePaths.getRootPath();
		if (path == null) {
			return null;
		}
		new File(path.append("/crash/").toString()).mkdirs();
		return path;
	}

	/**
	 * Walks the getCause chain until null. With crash=true the output is tab-separated on one line
	 * and starts with each exception's toString. With crash=false each frame is on its own CRLF
	 * line. A cause with an empty message is labelled by its canonical class name.
	 */
	public static void printStackTraceChain(Throwable exc, StringWriter stringWriter, boolean crash)
	{
		PrintWriter printWriter = null;
		try
		{
			printWriter = new PrintWriter(stringWriter);
			// Print chain
			while (exc != null)
			{
				// Message
				if (crash) {
					printWriter.print(exc);
					printWriter.print("\t");
				}
				StackTraceElement[] stack = exc.getStackTrace();
				printStackElements(stack, printWriter, crash);
				exc = exc.getCause();
				if (exc != null)
				{
					if (crash) {
						printWriter.print("\t");
					} else {
						printWriter.print("\r\n");
					}
					printWriter.print("Caused by: ");
					String message = exc.getMessage();
					if (TextUtils.isEmpty(message))
					{
						message = exc.getClass().getCanonicalName();
					}
					printWriter.print(message);
					if (!crash) {
						printWriter.print("\r\n");
					}
				}
			}
		}
		finally
		{
			if (printWriter != null)
			{
				// Closing the PrintWriter also closes the passed StringWriter, whose contents stay
				// readable.
				printWriter.close();
			}
		}
	}

	/**
	 * A missing file name leaves "(:line)". The line number is printed as given, even when
	 * negative.
	 */
	private static void printStackElements(StackTraceElement[] stack, PrintWriter pw, boolean crash) {
		for (StackTraceElement stackItem : stack)
		{
			String className = stackItem.getClassName();
			pw.print("           at ");
			pw.print(className);
			pw.print(".");
			pw.print(stackItem.getMethodName());
			pw.print("(");
			final String fileName = stackItem.getFileName();
			if (!TextUtils.isEmpty(fileName))
			{
				pw.print(fileName);
			}
			pw.print(":");
			pw.print(stackItem.getLineNumber());
			pw.print(")");
			if (crash) {
				pw.print("\t");
			} else {
				pw.print("\r\n");
			}
		}
	}

	public static void setActivityName(String aName) {
		activityName = aName;
	}

	public static void setRenderMode(String mode) {
		renderMode = mode;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			// Each Journal call is guarded against Errors only, so the crash file is still
			// attempted if they fail that way.
			Journal.add("Crashed", e.getMessage());
		}
		catch(Error e1) {}

		try {
			Journal.shutdown();
		}
		catch(Error e1) {}

		logCrash(t, e);
		// The process is killed right after writing, so this handler never returns control to the
		// runtime.
		Process.killProcess(Process.myPid());
	}
}
