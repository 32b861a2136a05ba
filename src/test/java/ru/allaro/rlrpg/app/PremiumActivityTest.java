/*
 * Robolectric tests of the premium purchase flow in three billing states: a billing service bound
 * with no purchase, no bindable billing service at all, and a service that reports the item as
 * owned. Each state is checked on the main screen's drawer entry and banner, on a skill page's
 * banner, on the premium screen's status text and result code, and on the stored HIDE_ADS flag.
 * The owned case also follows the main screen's restart and picks a theme row that stays locked
 * while unpaid.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.allaro.rlrpg.app.Screens.drawer;
import static ru.allaro.rlrpg.app.Screens.next;
import static ru.allaro.rlrpg.app.Screens.openMain;
import static ru.allaro.rlrpg.app.Screens.returnResult;
import static ru.allaro.rlrpg.app.Screens.tapDrawer;
import static ru.allaro.rlrpg.app.Screens.tapPreference;
import static ru.allaro.rlrpg.app.Screens.tapRow;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /** Test-only billing that reports "remove_ads" as owned (response 7): the one way to be paid. */
    private static class OwnedBilling extends IInAppBillingService.Stub {
        /**
         * 0 is the billing API's OK code, so the app treats purchases as supported.
         */
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The buy request never returns a purchase intent; it answers only with the response
            // code, which the premium screen must read as the item already being owned.
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
    }

    private static boolean bannerAsked(Activity screen) {
        ViewGroup container = (ViewGroup) screen.findViewById(R.id.adView);
        // A banner counts as requested only when the adView container holds exactly one child and
        // that child is an AdView; an empty container means no request was made.
        return container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView;
    }

    /** Whether the first skill's page asks for a banner; the page is then left, which ends its click queue. */
    private static boolean skillPageAsksForABanner(MainScreenActivity main) {
        tapRow(main, R.id.skillListView, 0);
        // The tap only records a start request; the skill page is built from that intent so its
        // own banner code runs.
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        boolean asked = bannerAsked(page.get());
        page.pause().stop();
        return asked;
    }

    private static boolean hideAds() {
        // Reads HIDE_ADS with false as the default, so a missing key counts as ads shown.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(MainScreenActivity.HIDE_ADS, false);
    }

    @Test
    public void unpaidOffersPremiumRefusesThePurchaseAndKeepsTheAds() {
        Host.start();
        MainScreenActivity main = openMain();
        assertTrue(drawer(main).contains(main.getString(R.string.get_premium)));
        assertTrue(bannerAsked(main));
        assertTrue(skillPageAsksForABanner(main));

        tapDrawer(main, R.string.get_premium);
        PremiumActivity premium = next(main, PremiumActivity.class);
        premium.findViewById(R.id.buy).performClick();
        String status = ((TextView) premium.findViewById(R.id.premiumStatus)).getText().toString();
        // The status is passed as the failure message, so an unexpected refusal text shows up when
        // the check fails.
        assertTrue(status, status.startsWith("The purchase was not made"));
        assertFalse(hideAds());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(premium).getResultCode());
    }

    @Test
    public void withoutBillingThereIsNoPremiumEntryAndNoPurchase() {
        // Host.start() returns the application; declaring the billing bind action unbindable makes
        // the app's billing bind fail from the start.
        shadowOf(Host.start()).declareActionUnbindable(Host.BILLING_BIND);
        MainScreenActivity main = openMain();
        assertFalse(drawer(main).contains(main.getString(R.string.get_premium)));
        assertTrue(bannerAsked(main));

        // Built directly, because the drawer offers no entry to start it from.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertFalse(premium.findViewById(R.id.buy).isEnabled());
        String status = ((TextView) premium.findViewById(R.id.premiumStatus)).getText().toString();
        assertTrue(status, status.startsWith("Purchases are not available"));
    }

    @Test
    public void ownedPurchaseHidesAdsAndTheEntryAndOpensLockedThemes() {
        Application app = Host.start();
        MainScreenActivity main = openMain();
        tapDrawer(main, R.string.get_premium);
        Intent bind = new Intent(Host.BILLING_BIND).setPackage("com.android.vending");
        // Registered after the main screen is already open and before the premium screen is built,
        // so only the premium screen's bind, matched on this action and package, receives
        // OwnedBilling.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "OwnedBilling"), new OwnedBilling());
        PremiumActivity premium = next(main, PremiumActivity.class);
        premium.findViewById(R.id.buy).performClick();
        assertEquals(premium.getString(R.string.premium_active),
                ((TextView) premium.findViewById(R.id.premiumStatus)).getText().toString());
        assertTrue(hideAds());

        returnResult(main, premium);
        // Handing the result back makes the main screen start a new instance of itself, which is
        // built here and must no longer offer premium or ads.
        MainScreenActivity rebuilt = next(main, MainScreenActivity.class);
        assertFalse(drawer(rebuilt).contains(rebuilt.getString(R.string.get_premium)));
        assertFalse(bannerAsked(rebuilt));
        assertEquals(View.GONE, rebuilt.findViewById(R.id.adView).getVisibility());
        assertFalse(skillPageAsksForABanner(rebuilt));

        tapDrawer(rebuilt, R.string.settings);
        SettingsActivity settings = next(rebuilt, SettingsActivity.class);
        tapPreference(settings, "theme");
        ThemeSelectorActivity selector = next(settings, ThemeSelectorActivity.class);
        // Row 6 is the theme that the unpaid settings test sees refused; once paid it must be
        // accepted and stored.
        tapRow(selector, R.id.themeList, 6);
        assertTrue(selector.isFinishing());
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(selector).getInt("theme", 0));
    }
}
