/*
 * Stand-in for the app's absent native trading engine and the trade server behind it: a Robolectric
 * shadow of com.raldavo.serformance.terminal.TerminalAccounts's native methods (accounts base, demo
 * allocation, password change and one-time passwords), run in memory by Engine.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.raldavo.serformance.terminal.TerminalAccounts;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.types.AccountRecord;

import java.util.List;

@Implements(value = TerminalAccounts.class, isInAndroidSdk = false)
public class ShadowTerminalAccounts extends ShadowTerminalServers {
    /** Caller's order: server hash, name (the login as text), login, password or null. */
    @Implementation
    protected boolean accountsAdd(byte[] params, MQString password, long accountNumber, String tag) {
        return Engine.accountsAdd(params, password == null ? null : password.toString(), accountNumber, tag);
    }

    /**
     * Caller's order: server hash, server name, holder's name, phone, email, country, city, account
     * type label, leverage, deposit.
     */
    @Implementation
    protected boolean accountsAllocate(byte[] params, MQString target, MQString password, MQString investor,
                                       MQString proxy, String name, String comment, String group, int account,
                                       int currency) {
        return Engine.allocate(params, text(password), text(investor), text(proxy), group, account, currency);
    }

    @Implementation
    protected void accountsAllocationCancel() {
        Engine.allocationCancel();
    }

    @Implementation
    protected boolean accountsChangePassword(int what, String password, String danger) {
        return Engine.changePassword(what, password, danger);
    }

    @Implementation
    protected AccountRecord accountsGet(long login) {
        return Engine.accountRecord(login);
    }

    @Implementation
    protected boolean accountsGet(List<AccountRecord> out) {
        return out != null && Engine.accountRecords(out);
    }

    @Implementation
    protected boolean accountsIsBasesVisible() {
        return Engine.basesVisible();
    }

    @Implementation
    protected boolean accountsOTPBind(boolean bind, long login, String password, byte[] hash) {
        return Engine.otpBind(bind, login, password, hash);
    }

    @Implementation
    protected void accountsOTPBindCancel() {
        Engine.otpBindCancel();
    }

    @Implementation
    protected boolean accountsOTPCheck(char[] pin) {
        return Engine.otpCheck(pin);
    }

    @Implementation
    protected int accountsOTPGet() {
        return Engine.otpCode();
    }

    @Implementation
    protected boolean accountsOTPIsSet() {
        return Engine.otpIsSet();
    }

    @Implementation
    protected boolean accountsOTPPassword(char[] oldPassword, char[] newPassword) {
        return Engine.otpPassword(oldPassword, newPassword);
    }

    /** The one-time code typed for the next connect. */
    @Implementation
    protected void accountsOTPSet(String code) {
        Engine.setOtp(code);
    }

    @Implementation
    protected int accountsTotal() {
        return Engine.accountsTotal();
    }

    @Implementation
    protected boolean accountsDelete(long login) {
        return Engine.accountsDelete(login);
    }

    @Implementation
    protected void accountsMQID(long id) {
        Engine.setMetaQuotesId(id);
    }

    @Implementation
    protected boolean accountsSetCampaign(String campaign) {
        Engine.setCampaign(campaign);
        return true;
    }

    @Implementation
    protected boolean accountsBaseInitialize(String path) {
        return Engine.accountsOpen(path);
    }

    @Implementation
    protected void accountsBaseShutdown() {
        Engine.accountsClose();
    }

    @Implementation
    protected boolean accountsOTPInitialize(String path) {
        return Engine.otpOpen(path);
    }

    private static String text(MQString s) {
        return s == null ? null : s.toString();
    }
}
