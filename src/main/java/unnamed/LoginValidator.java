/*
 * Validates a login in two steps, emptiness first and then a whole-string regular expression
 * match, and returns the first failure as an Error in an immutable Result.
 */
package unnamed;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks a chat login: it must be given and hold only Latin letters, digits, '-' and '_'.
 */
public class LoginValidator
{
  private static final Pattern LOGIN_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]+");

  public enum Error
  {
    ERR_EMPTY,
    ERR_NOT_MATCH_PATTERN
  }

  public static class Result
  {
    public final boolean valid;
    public final Error error;

    Result(Error error)
    {
      // valid is derived from error, so the two fields can never disagree.
      this.valid = error == null;
      this.error = error;
    }
  }

  public Result validate(String login)
  {
    if (TextUtils.isEmpty(login)) {
      return new Result(Error.ERR_EMPTY);
    }
    if (!LOGIN_PATTERN.matcher(login).matches()) {
      return new Result(Error.ERR_NOT_MATCH_PATTERN);
    }
    return new Result(null);
  }
}
