/*
 * Describes one purchasable period of a plan on a gateway. It holds the amounts as strings (value
 * and specialValue), the period in days, and display texts. Plan parses value and specialValue,
 * and uses getPeriodInDays and getPeriodInMonth to filter and scale them. setPriceGoogle stores a
 * separately formatted store price alongside.
 */
package ua.lormelor.common.models.plans;

public class Price {
    public final int id;
    public String value;
    public String specialValue;
    private final boolean isTopSales;
    public final String description;
    public String currencyDisplay;
    public String currencyCode;
    public final String pgPriceId;
    public final String periodDisplay;
    public final String periodDisplayShort;
    private final int periodInDays;

    // Google
    private String priceGoogle;

    public Price(
            int id,
            String value,
            String specialValue,
            String currencyCode,
            String currencyDisplay,
            String periodDisplay,
            String periodDisplayShort,
            String description,
            String pgPriceId,
            int periodInDays,
            boolean isTopSales) {
        this.id = id;
        this.value = value;
        this.specialValue = specialValue;
        this.currencyCode = currencyCode;
        this.currencyDisplay = currencyDisplay;
        this.periodDisplay = periodDisplay;
        this.periodDisplayShort = periodDisplayShort;
        this.description = description;
        this.pgPriceId = pgPriceId;
        this.periodInDays = periodInDays;
        this.isTopSales = isTopSales;
    }

    public int getId() {
        return id;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrencyDisplay() {
        return currencyDisplay;
    }

    public String getPgPriceId() {
        return pgPriceId;
    }

    public String getPeriodDisplay() {
        return periodDisplay;
    }

    public String getSpecialValue() {
        return specialValue;
    }

    public String getPeriodDisplayShort() {
        return periodDisplayShort;
    }

    public boolean getIsTop() {
        return false;
    }

    public boolean getIsTopSales() {
        return isTopSales;
    }

    public int getPeriodInDays() {
        return periodInDays;
    }

    /**
     * Counts whole 30-day months, truncated: 90 days gives 3, 365 gives 12, and anything under 30
     * gives 0.
     */
    public int getPeriodInMonth() {
        return periodInDays / 30;
    }

    public String getValue() {
        return value;
    }

    public String getPriceGoogle() {
        return priceGoogle;
    }

    /**
     * Converts micros into a two-decimal string. Dividing by 10000 keeps hundredths as an int,
     * then dividing by 100 as a float restores whole units, so 4990000 gives 499 and then "4.99".
     * The replace call turns a comma decimal separator from the default locale into a dot.
     * priceMicros must not be null because it is unboxed.
     */
    public void setPriceGoogle(Long priceMicros) {
        priceGoogle = String.format("%.02f", (float) ((int) (priceMicros / 10000)) / 100).replace(",", ".");
    }
}
