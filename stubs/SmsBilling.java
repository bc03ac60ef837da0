/**
 * Stands in for the operator's SMS billing, which cannot be had here. BaseScreen.buy hands it the
 * settings read from /res/mc.png (BaseScreen.primaryConfig and secondaryConfig), the amount and
 * the purchase index. It sends nothing and answers unpaid; only a test's own call to setPaid may
 * make it answer paid.
 */
public final class SmsBilling
{
  private static boolean paid = false;
  // The last request, kept so a test can see what was asked for.
  public static String lastPrimary = null;
  public static String lastSecondary = null;
  public static int lastAmount = -1;
  public static int lastIndex = -1;
  public static int requestCount = 0;

  private SmsBilling()
  {
  }

  /** For tests only: the answer that requestPayment gives from now on. */
  public static void setPaid(boolean answer)
  {
    paid = answer;
  }

  /** Returns true when the payment went through; here unpaid unless a test said otherwise. */
  public static boolean requestPayment(String primary, String secondary, int amount, int index)
  {
    lastPrimary = primary;
    lastSecondary = secondary;
    lastAmount = amount;
    lastIndex = index;
    requestCount++;
    return paid;
  }
}
