package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small numeric helpers for prices and texture sizes.
 */
public class MathUtil
{
  /**
   * Floor of the base-2 logarithm; 0 for values below 2.
   */
  public static int log2(int value)
  {
    return value < 2 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
  }

  /**
   * Rounds half away from zero to the given number of decimal digits, e.g. 1.2345 with 3 digits
   * gives 1.235.
   */
  public static double round(double value, int digits)
  {
    if (Double.isNaN(value) || Double.isInfinite(value))
      return value;
    return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
  }

  /**
   * Points in one unit of price for a symbol with the given digits, e.g. 5 digits give 100000.
   */
  public static double getPointsFactor(byte digits)
  {
    return Math.pow(10, digits);
  }
}
