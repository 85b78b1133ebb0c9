/*
 * Stand-in for the Finteza analytics SDK, which no registry serves: a plain stand-in that lets the
 * app's calls run. It sends nothing anywhere.
 */
package com.raldavo.finteza;

import java.util.Map;

public class FintezaConnect {

    public static void setBroker(String serverName, String company) {
    }

    public static void setBrokerServerName(String serverName) {
    }

    public static void setCampaignParams(String campaign, String source, String serverName, String company) {
    }

    public static void setCampaignParams(String campaign, String source) {
    }

    public static void pushEventOur(String event) {
    }

    public static void pushEventOur(String event, Map<String, String> params) {
    }
}
