package unnamed;

import com.raldavo.serformance.types.TradeRecord;

/**
 * Distances in points from a position's current price to its stop loss and take profit, positive
 * while the level is not reached. A level that is not set is infinitely far. The record's fields
 * are read in the roles TradeRecordView shows them: openPrice is the stop loss, closePrice the take
 * profit, commission the current price and direction the digits.
 */
public class TradeLevels
{
  public static double getStopLossDistance(TradeRecord tr)
  {
    if (tr.openPrice == 0)
      return Double.MAX_VALUE;
    // A buy closes at the bid and loses when it falls to the stop; a sell the other way round.
    final double distance = tr.type == 0 ? tr.commission - tr.openPrice : tr.openPrice - tr.commission;
    return MathUtil.round(distance * MathUtil.getPointsFactor(tr.direction), 0);
  }

  public static double getTakeProfitDistance(TradeRecord tr)
  {
    if (tr.closePrice == 0)
      return Double.MAX_VALUE;
    final double distance = tr.type == 0 ? tr.closePrice - tr.commission : tr.commission - tr.closePrice;
    return MathUtil.round(distance * MathUtil.getPointsFactor(tr.direction), 0);
  }
}
