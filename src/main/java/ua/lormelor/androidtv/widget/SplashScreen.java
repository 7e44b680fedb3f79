/*
 * A splash-screen view that inflates its own layout, binds its child views, and then recolours and
 * rearranges them from a UserInterface configuration. setUi picks the background colour, a
 * provider or built-in logo, a powered-by logo readable on that colour and an optional tiled
 * pattern, then remembers the configuration. setMessage swaps the logos for a text message; when
 * cleared with null, it reapplies the remembered configuration. Background changes are animated
 * from whatever colour is showing, and every method depends on the fields bound during
 * construction.
 */
package ua.lormelor.androidtv.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.SimpleTarget;

import com.bumptech.glide.request.transition.Transition;

import app.connection.AppUtils;

import ua.lormelor.androidtv.old.R;
import ua.lormelor.common.models.UserInterface;

/**
 * Параметры splash-экрана приожения
 */
public class SplashScreen extends RelativeLayout {

    /**
     * Kept from construction for colour lookups and for Glide in setUi.
     */
    private Context context;

    @BindView(R.id.splash_root)
    View mRootView;

    @BindView(R.id.logo_powered_dark)
    View poweredByDarkLogo;

    @BindView(R.id.logo_powered_white)
    View poweredByWhiteLogo;

    @BindView(R.id.logo_isp)
    ImageView ispLogo;

    @BindView(R.id.logo_lormelor)
    ImageView defaultLogo;

    @BindView(R.id.msg)
    View splashMsgView;

    @BindView(R.id.splash_pattern)
    View splashPattern;

    @BindView(R.id.msg_text)
    TextView splashMsgTextView;

    private UserInterface userInterface;

    public SplashScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void resetSplash() {
        // Only the message and logos are hidden here; the pattern view keeps its current state.
        setSplashColor(ContextCompat.getColor(context, R.color.colorPrimary));
        splashMsgView.setVisibility(GONE);
        poweredByDarkLogo.setVisibility(GONE);
        poweredByWhiteLogo.setVisibility(GONE);
        ispLogo.setVisibility(GONE);
        defaultLogo.setVisibility(GONE);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The views are bound only when the inflater service is available.
        if (inflater != null) {
            View view = inflater.inflate(R.layout.splash_screen, this, true);
            ButterKnife.bind(this, view);
        }
    }

    private void applySplashColorStep(int fromColor, int color, ValueAnimator animation) {
        float fractionAnim = animation.getAnimatedFraction();
        // Each animation frame blends the start and target colours by the elapsed fraction, which
        // runs from 0 to 1 over the 300 ms set in setSplashColor.
        int newColor = AppUtils.interpolateColor(fromColor, color, fractionAnim);
        mRootView.setBackgroundColor(newColor);
    }

    private void setSplashColor(final int color) {
        // Requires the root background to be a ColorDrawable. The start colour is read once at
        // call time, so a call during a running animation starts from the colour shown at that
        // moment.
        int fromColor = ((ColorDrawable) mRootView.getBackground()).getColor();
        ValueAnimator colorAnim = ValueAnimator.ofFloat(0, 1);
        colorAnim.addUpdateListener(animation -> applySplashColorStep(fromColor, color, animation));
        colorAnim.setDuration(300).start();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setMessage(String msg) {
        // The text is set even when msg is null. Showing a message leaves the powered-by logos and
        // the pattern as they are.
        splashMsgTextView.setText(msg);
        if (msg != null) {
            ispLogo.setVisibility(GONE);
            defaultLogo.setVisibility(GONE);
            splashMsgView.setVisibility(VISIBLE);
        } else {
            // Restores the logos from the last configuration; if none was ever set, this falls
            // back to resetSplash.
            setUi(userInterface);
        }
    }

    public void setUi(UserInterface userInterface) {
        if (userInterface == null) {
            resetSplash();
        } else {
            // По умолчанию основного цвет себя
            int color = ContextCompat.getColor(context, R.color.colorPrimary);
            String primaryColorStr = userInterface.getPrimaryColor();
            if (primaryColorStr != null && !primaryColorStr.isEmpty()) {
                // Text Color.parseColor cannot parse, such as a missing '#', keeps colorPrimary.
                try {
                    color = Color.parseColor(primaryColorStr);
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Есть логотип провайдера
            String ispLogoUrl = userInterface.getLogo();
            // A null URL or the literal "DEFAULT_LOGO" selects the built-in logo; any other string
            // is loaded by Glide as the provider logo.
            if (ispLogoUrl != null && !ispLogoUrl.equals("DEFAULT_LOGO")) {
                Glide.with(context)
                        .load(ispLogoUrl)
                        .into(ispLogo);
                splashMsgView.setVisibility(GONE);
                ispLogo.setVisibility(VISIBLE);
                defaultLogo.setVisibility(GONE);
            } else {
                splashMsgView.setVisibility(GONE);
                ispLogo.setVisibility(GONE);
                defaultLogo.setVisibility(VISIBLE);
            }

            if (userInterface.isShowPoweredBy()) {
                // The contrast check uses the target colour, not the colour mid-animation. It
                // shows the white logo on a background that AppUtils.isDarkColor judges dark, and
                // the dark logo otherwise.
                if (AppUtils.isDarkColor(color)) {
                    poweredByWhiteLogo.setVisibility(VISIBLE);
                    poweredByDarkLogo.setVisibility(GONE);
                } else {
                    poweredByWhiteLogo.setVisibility(GONE);
                    poweredByDarkLogo.setVisibility(VISIBLE);
                }
            } else {
                poweredByWhiteLogo.setVisibility(GONE);
                poweredByDarkLogo.setVisibility(GONE);
            }

            if (userInterface.getSplashPattern() != null) {
                // The bitmap arrives asynchronously, and the pattern view is made visible only
                // once it reaches onResourceReady.
                Glide.with(this).asBitmap().load(userInterface.getSplashPattern())
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), resource);
                                // Repeating in both directions tiles the bitmap across the whole
                                // pattern view instead of stretching it.
                                bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                                bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                                splashPattern.setBackground(bitmapDrawable);
                                splashPattern.setVisibility(VISIBLE);
                            }
                        });
            } else {
                splashPattern.setBackground(null);
                splashPattern.setBackgroundColor(Color.TRANSPARENT);
                splashPattern.setVisibility(GONE);
            }
            setSplashColor(color);
        }

        // Stored after applying, null included, so a later setMessage(null) reproduces this state
        // or resets the splash.
        this.userInterface = userInterface;
    }
}
