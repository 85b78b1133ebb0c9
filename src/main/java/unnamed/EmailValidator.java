package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.raldavo.serformance.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Checks an e-mail address for registration: given, long enough, well formed, and not at one of
 * the throwaway mail domains listed in R.array.fake_email_domains.
 */
public class EmailValidator
{
  private static final int MIN_LENGTH = 6;

  public enum Error
  {
    VALID,
    ERR_EMPTY,
    ERR_LENGTH_MIN,
    ERR_NOT_MATCH_PATTERN,
    ERR_FAKE_EMAIL
  }

  private final List<String> fakeDomains;

  public EmailValidator(Context context)
  {
    fakeDomains = Arrays.asList(context.getResources().getStringArray(R.array.fake_email_domains));
  }

  public Error validateEmail(String email)
  {
    if (TextUtils.isEmpty(email) || email.trim().isEmpty()) {
      return Error.ERR_EMPTY;
    }
    email = email.trim();
    if (email.length() < MIN_LENGTH) {
      return Error.ERR_LENGTH_MIN;
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      return Error.ERR_NOT_MATCH_PATTERN;
    }
    if (fakeDomains.contains(getDomain(email))) {
      return Error.ERR_FAKE_EMAIL;
    }
    return Error.VALID;
  }

  /**
   * The part after the last '@', lower-cased, or null when there is none.
   */
  public String getDomain(String email)
  {
    if (email == null) {
      return null;
    }
    int at = email.lastIndexOf('@');
    if (at < 0 || at == email.length() - 1) {
      return null;
    }
    return email.substring(at + 1).trim().toLowerCase(Locale.ROOT);
  }
}
