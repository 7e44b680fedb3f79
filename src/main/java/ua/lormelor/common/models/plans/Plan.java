/*
 * Holds one subscription plan as sent by the server, with its payment gateways and their prices.
 * Categories, a channel map, videos and the user's subscription are attached later through
 * setters. Once the gateways are in place, callers run setSpecialOffer, setMinSpecialValue and
 * setMinValue. These derive display flags and minimum prices from gateway prices whose periods
 * last at least 28 days. Several string getters turn null into an empty string so views can bind
 * them without checks.
 */
package ua.lormelor.common.models.plans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.DebugLog;

import ua.lormelor.common.models.Channel;
import ua.lormelor.common.models.ChannelCategory;
import ua.lormelor.common.models.vod.PlanVod;
import ua.lormelor.common.models.vod.Video;

public class Plan {
    public final int id;
    /**
     * Plan kind. Only isMain interprets it here, treating 1 as the main plan.
     */
    private final int type;
    public String name;
    public final String subtitle;
    public final String description;
    public final boolean canBuy;
    public final String button;
    public ArrayList<ChannelGroup> channels;
    public ArrayList<PaymentGateway> paymentGateways;
    public final String footer;
    private final String topSalesLabel;
    private final String discount;
    private final String numberOfAllChannels;
    private final String numberOfHdChannels;
    private final String numberOfMovies;
    private final String splash;
    private final PlanVod vod;
    private final String benefits;
    private List<ChannelCategory> categories;
    private Map<String, ArrayList<Channel>> channelCats;
    private List<Video> videos;
    private Subscription subscription;

    /**
     * Derived values that stay at zero or false until the setSpecialOffer, setMinSpecialValue and
     * setMinValue passes run. Zero also means that no qualifying price was found.
     */
    private int minSpecialValue = 0;
    private int minValue = 0;
    private boolean hasAddButton = false;
    private boolean hasChangeButton = false;
    private boolean hasSpecialOffer = false;
    private boolean hasSale = false;

    public Plan(
            int id,
            String name,
            String subtitle,
            String description,
            boolean canBuy,
            String button,
            ArrayList<ChannelGroup> channels,
            ArrayList<PaymentGateway> paymentGateways,
            String footer,
            int type,
            String topSalesLabel,
            String discount,
            String numberOfAllChannels,
            String numberOfHdChannels,
            String numberOfMovies,
            String splash,
            PlanVod vod,
            String benefits) {
        this.id = id;
        this.name = name;
        this.subtitle = subtitle;
        this.description = description;
        this.canBuy = canBuy;
        this.button = button;
        this.channels = channels;
        this.paymentGateways = paymentGateways;
        this.footer = footer;
        this.type = type;
        this.topSalesLabel = topSalesLabel;
        this.discount = discount;
        this.numberOfAllChannels = numberOfAllChannels;
        this.numberOfHdChannels = numberOfHdChannels;
        this.numberOfMovies = numberOfMovies;
        this.splash = splash;
        this.vod = vod;
        this.benefits = benefits;
    }

    public String getBenefits() {
        return benefits;
    }

    /**
     * When no categories were set this returns a new empty list that is not stored, so adding to
     * that list does not change the plan.
     */
    public List<ChannelCategory> getCategories() {
        return categories != null ? categories : new ArrayList<>();
    }

    /**
     * Returns an empty string both when there is no vod block and when the block has no splash.
     */
    public String getVodSplash() {
        if (vod == null) {
            return "";
        }
        return vod.getSplash() == null ? "" : vod.getSplash();
    }

    public void setCategories(List<ChannelCategory> categories) {
        this.categories = categories;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public Map<String, ArrayList<Channel>> getChannelCats() {
        return channelCats;
    }

    public void setChannelCats(Map<String, ArrayList<Channel>> channelCats) {
        this.channelCats = channelCats;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public void setVideos(List<Video> videos) {
        this.videos = videos;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public String getButton() {
        return button;
    }

    public boolean getHasSpecialOffer() {
        return hasSpecialOffer;
    }

    public boolean getHasSale() {
        return hasSale;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public int getId() {
        return id;
    }

    public ArrayList<ChannelGroup> getChannels() {
        return channels;
    }

    /**
     * The count fields arrive as display strings rather than numbers, and a null count becomes an
     * empty string.
     */
    public String getChannelsCount() {
        return numberOfAllChannels == null ? "" : numberOfAllChannels;
    }

    public String getChannelsHdCount() {
        return numberOfHdChannels == null ? "" : numberOfHdChannels;
    }

    public String getVideosCount() {
        return numberOfMovies == null ? "" : numberOfMovies;
    }

    /**
     * The hint text is the vod description, or an empty string when the vod block or its
     * description is missing.
     */
    public String getVideosHint() {
        if (vod != null && vod.getDescription() != null) {
            return vod.getDescription();
        }
        return "";
    }

    public boolean isCanBuy() {
        return canBuy;
    }

    public boolean isMain() {
        return type == 1;
    }

    /**
     * Id 0 marks the free plan.
     */
    public boolean isFree() {
        return id == 0;
    }

    public String getDiscount() {
        return discount;
    }

    public int getType() {
        return type;
    }

    public String getSplash() {
        return splash == null ? "" : splash;
    }

    public int getMinVal() {
        return minValue;
    }

    public int getMinSpecialVal() {
        return minSpecialValue;
    }

    public ArrayList<PaymentGateway> getPaymentGateways() {
        return paymentGateways;
    }

    /**
     * Scans every price of every gateway and reads specialValue as a number. Exactly 1 sets both
     * hasSpecialOffer and hasSale, anything above 1 sets only hasSale, and values below 1 set
     * nothing. For example "1.0" sets both flags and "2.5" sets only hasSale. Null or empty values
     * are skipped, and unparsable values are printed and skipped, so one bad price does not stop
     * the scan.
     */
    public void setSpecialOffer() {
        if (paymentGateways == null)
            return;

        for (PaymentGateway gateway : paymentGateways) {
            if (gateway.prices == null)
                continue;

            for (Price price : gateway.prices) {
                if (price.specialValue == null || price.specialValue.isEmpty()) {
                    continue;
                }

                try {
                    float num = Float.parseFloat(price.getSpecialValue());

                    if (num == 1) {
                        hasSpecialOffer = true;
                        hasSale = true;
                    } else if (num > 1) {
                        hasSale = true;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds the lowest per-month special price over WEB gateways only. It considers prices that
     * last at least 28 days and have a special value. The result starts at zero, and zero counts
     * as not yet set, so the first qualifying value always wins and the result stays 0 when
     * nothing qualifies.
     */
    public void setMinSpecialValue() {
        if (paymentGateways == null)
            return;

        minSpecialValue = 0;

        for (PaymentGateway gateway : paymentGateways) {
            if (gateway.type != PaymentGateway.Type.WEB)
                continue;
            if (gateway.prices == null)
                continue;

            for (Price price : gateway.prices) {
                if (price.getPeriodInDays() < 28)
                    continue;
                if (price.getSpecialValue() == null || price.getSpecialValue().isEmpty())
                    continue;

                try {
                    // The cast applies to the parsed float before the division, so the
                    // whole-number price is divided by whole months using integer division. For
                    // example "299.9" over 90 days gives 299 / 3 = 99.
                    int val = (int) Float.parseFloat(price.getSpecialValue()) / price.getPeriodInMonth();

                    if (minSpecialValue == 0 || minSpecialValue > val) {
                        minSpecialValue = val;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DebugLog.log("setMinSpecialValue %s %s", name, minSpecialValue);

    }

    /**
     * Finds the lowest whole-number regular price across WEB and ANDROID gateways, without
     * dividing by months. It compares each candidate against the current minValue, where zero
     * means unset.
     */
    public void setMinValue() {
        if (paymentGateways == null)
            return;

        DebugLog.log("setMinValue");

        for (PaymentGateway gateway : paymentGateways) {
            if (gateway.type != PaymentGateway.Type.WEB && gateway.type != PaymentGateway.Type.ANDROID)
                continue;
            if (gateway.prices == null)
                continue;

            for (Price price : gateway.prices) {
                if (price.getPeriodInDays() < 28)
                    continue;
                if (price.getValue() == null || price.getValue().isEmpty())
                    continue;

                try {
                    // The cast drops the fraction, so "149.99" becomes 149.
                    int val = (int) Float.parseFloat(price.getValue());

                    if (minValue == 0 || minValue > val)
                        minValue = val;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stops after the first price that passed the period and value checks, even if
                // parsing that price failed, so later prices of the same gateway are never
                // compared.
                break;
            }
        }

        DebugLog.log("setMinValue %s %s", name, minValue);
    }

    public boolean hasAddButton() {
        return hasAddButton;
    }

    public boolean hasChangeButton() {
        return hasChangeButton;
    }

    /**
     * Both button flags are set only from outside this class; nothing here derives them.
     */
    public void setHasAddButton(boolean hasAddButton) {
        this.hasAddButton = hasAddButton;
    }

    public void setHasChangeButton(boolean hasChangeButton) {
        this.hasChangeButton = hasChangeButton;
    }

    public String getTopSalesLabel() {
        return topSalesLabel;
    }
}
