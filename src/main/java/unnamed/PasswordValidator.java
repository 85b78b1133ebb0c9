package unnamed;

import android.text.TextUtils;

/**
 * Checks a chat password before it is sent: it must be given. The server judges the rest.
 */
public class PasswordValidator
{
  public enum Error
  {
    ERR_EMPTY
  }

  public static class Result
  {
    public final boolean valid;
    public final Error error;

    Result(Error error)
    {
      this.valid = error == null;
      this.error = error;
    }
  }

  public Result validate(String password)
  {
    if (TextUtils.isEmpty(password)) {
      return new Result(Error.ERR_EMPTY);
    }
    return new Result(null);
  }
}
