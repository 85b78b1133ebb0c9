/*
 * Holds the login and both passwords of a demo account; the constructor converts its MQString
 * arguments to String.
 */
package com.raldavo.serformance.types;

import com.raldavo.serformance.tools.MQString;

public class DemoResultRecord {
    private DemoResultRecord(long login, MQString password, MQString investorPassword) {
        this.login = login;
        this.password = password.toString();
        this.investorPassword = investorPassword.toString();
    }
    public final long login;
    public final String password;
    public final String investorPassword;
}
