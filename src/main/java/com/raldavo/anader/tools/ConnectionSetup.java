/*
 * Offers a static hook that receives an HttpURLConnection and applies no settings to it.
 */
package com.raldavo.anader.tools;

import java.net.HttpURLConnection;

public class ConnectionSetup
{
	public static void configure(HttpURLConnection connection) {
	}
}
