package com.mellelia.eng.alwayshome.client.main.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.MainActivity;
import com.mellelia.eng.alwayshome.client.main.goods.fragment.GoodListFragment;
import com.mellelia.eng.alwayshome.client.pay.PaySelectionActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/**
 * Robolectric tests of the Plans tab, driven through AppHost. Each test starts from an account
 * that has no plan.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansJobsTest {
    private AppHost host;
    private Activity main;

    /** A registered account without a plan, logged in and on the Plans tab. */
    @Before
    public void openThePlans() throws Exception {
        host = new AppHost();
        host.backend.addAccount("dee@example.com", "secret5");
        main = host.logIn("dee@example.com", "secret5");
        host.followUntilIdle();
        main.findViewById(R.id.plans).performClick();
        host.followUntilIdle();
    }

    /**
     * Binds every adapter position into a fresh holder and returns the first row whose buy button
     * text starts with the plan name plus a space. The space stops a name from matching a longer
     * name that shares its prefix. If no row matches, this throws instead of returning null.
     */
    private RecyclerView.ViewHolder row(String planName) {
        RecyclerView list = main.findViewById(R.id.content);
        // Gives the list a size before rows are bound outside any real window.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.buy)).getText().toString().startsWith(planName + " ")) return holder;
        }
        throw new AssertionError("no row " + planName);
    }

    private void buy(String planName) {
        row(planName).itemView.findViewById(R.id.buy).performClick();
    }

    @Test
    public void theListShowsThisPlatformsPlansWithTheYearsSaving() {
        RecyclerView list = main.findViewById(R.id.content);
        assertEquals(MainActivity.PAGE_PLAN, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(4, list.getAdapter().getItemCount());
        String saving = ((TextView) row("1 Year").itemView.findViewById(R.id.description)).getText().toString();
        // Only the start of the text is fixed, so anything after the percent is free to change.
        assertTrue(saving, saving.startsWith("Save $29.89, 24%"));
    }

    @Test
    public void theFreePlanIsBookedOnce() throws Exception {
        buy("Free 1 Day");
        // Booking happens off the click, so the test polls until a plan appears or the limit runs
        // out.
        assertTrue(host.waitFor(() -> UserManager.getUserData().plan != null, 10));
        assertEquals("Free 1 Day", UserManager.getUserData().plan.name);
        assertEquals("Normal", UserManager.getUserData().plan_status);
        assertTrue(PreferencesUtils.getBoolean(host.app, R.string.has_try_free_plan));
    }

    @Test
    public void aPaidPlanIsBookedOnlyWhenThePaymentWasMade() throws Exception {
        buy("1 Month");
        Activity pay = host.followUntilNextActivity(10);
        assertTrue(pay instanceof PaySelectionActivity);

        pay.findViewById(R.id.pay_alipay).performClick();
        // By default the stubbed payment fails. It must show this toast and book nothing.
        assertTrue(host.waitFor(() -> "The payment was not completed.".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertNull(UserManager.getUserData().plan);

        // With this status, the next payment counts as made, as the asserts below show.
        PayTask.setNextResultStatus("9000");
        pay.findViewById(R.id.pay_alipay).performClick();
        assertTrue(host.waitFor(() -> pay.isFinishing() && UserManager.getUserData().plan != null, 10));
        assertEquals("1 Month", UserManager.getUserData().plan.name);
        // After a paid booking, the pager returns to the home page.
        assertTrue(host.waitFor(() -> ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem() == MainActivity.PAGE_HOME, 10));
    }

    @Test
    public void theLastPaymentIsOfferedAgainUnderTheSameRule() throws Exception {
        // A stored last payment for another plan makes the next purchase show a dialog naming it.
        // Confirming that dialog here books nothing and leaves the main screen open.
        PlanDetail last = JsonUtil.getGson().fromJson(
                "{\"id\":3,\"pid\":\"month-1\",\"name\":\"1 Month\",\"price\":9.99,\"plan_scope\":\"All\"}", PlanDetail.class);
        PreferencesUtils.putString(host.app, R.string.last_payment, JsonUtil.getGson().toJson(last));
        buy("6 Months");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.payment)).getText().toString().contains("1 Month"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        host.followUntilIdle();
        assertNull(UserManager.getUserData().plan);
        assertFalse(main.isFinishing());
    }

    @Test
    public void thePackageListShowsThePackages() throws Exception {
        // The fragment is hosted in a bare activity. commitNow makes its view exist before the
        // list is read.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GoodListFragment packages = new GoodListFragment();
        Bundle category = new Bundle();
        category.putInt("category", GoodListFragment.PACKAGE);
        packages.setArguments(category);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, packages).commitNow();
        RecyclerView list = packages.getView().findViewById(R.id.content);
        assertTrue(host.waitFor(() -> list.getAdapter().getItemCount() == 2, 10));
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        // The row shows the package name behind a literal "name:" prefix.
        assertEquals("name:Extra 10 GB", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
    }
}
