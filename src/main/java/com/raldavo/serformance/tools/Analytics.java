/*
 * Two enums give screens and windows a fixed label. trackView and trackWindow consult
 * isTrackingEnabled, and only when it returns true do they join an action word with that label and
 * send the text through FintezaConnect.pushEventOur.
 */
package com.raldavo.serformance.tools;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.finteza.FintezaConnect;

public class Analytics {
    // tracking is currently switched off
    private static boolean isTrackingEnabled() {
        boolean isPhone = !DisplayUtils.isTablet();
        return false;
    }

    public enum ViewEvent {
        SYMBOLS("Symbols"),
        MARKET_WATCH("MarketWatch");

        /**
         * Set once by the constant's constructor and sent after the action word.
         */
        private String label;

        ViewEvent(String label) {
            this.label = label;
        }

        public void trackView() {
            if (Analytics.isTrackingEnabled()) {
                trackEvent("View", label);
            }
        }
    }

    public enum WindowEvent {
        JOURNAL("Journal"),
        TRADE("Trade"),
        MAIL("Mail"),
        HISTORY("History"),
        NEWS("News");

        private String label;

        WindowEvent(String label) {
            this.label = label;
        }

        public void trackWindow() {
            if (Analytics.isTrackingEnabled()) {
                trackEvent("Window", label);
            }
        }
    }

    /**
     * Joins with one space, so WindowEvent.MAIL would send "Window Mail".
     */
    private static void trackEvent(String action, String label) {
        FintezaConnect.pushEventOur(action + " " + label);
    }
}
