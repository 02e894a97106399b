/*
 * Shows purchasable plans and starts a subscription when a row's buy button is tapped.
 * onCreateViewHolder and onBindViewHolder both branch on ToolUtils.isThunderSurf(). One branch
 * builds a single-button row with an optional savings line that is worked out from the price set
 * through setOneMonthPrice. The other branch builds a name/remark/price/button row. Every buy
 * button shares onBuyOnClick, which reads the PlanDetail stored in the button's tag. It books free
 * plans directly over HTTP. For paid plans it either logs events and opens PaySelectionActivity,
 * or shows a confirmation dialog for the plan cached under last_payment.
 */
package com.mellelia.eng.alwayshome.client.main.goods.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.application.AlwayshomeApplication;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.SimpleHttpCallback;
import com.mellelia.eng.alwayshome.base.view.BaseListAdapter;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.model.DeviceInfo;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.pay.PaySelectionActivity;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.JsonUtil;
import com.mellelia.eng.alwayshome.client.utils.PayUtils;
import com.mellelia.eng.alwayshome.client.utils.PreferencesUtils;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;
import com.mellelia.eng.alwayshome.client.view.PaymentConfirmDialog;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PlanListAdapter extends BaseListAdapter<PlanDetail> {
    /**
     * The constructor's Context, used for device info, the event logger and resources. The
     * listener also uses the inherited context for preferences and for starting activities.
     */
    private Context mcontext;
    /**
     * Zero means unknown. Savings text and per-plan styling are skipped until a positive value is
     * set, so rows bound before setOneMonthPrice keep no description.
     */
    private double mOneMonthPrice = 0;

    ArrayList<RecyclerView.ViewHolder> mHolders = new ArrayList<>();

    public void setOneMonthPrice(double oneMonthPrice){
        mOneMonthPrice = oneMonthPrice;
    }

    /**
     * One listener is shared by every row. It depends on onBindViewHolder having stored the row's
     * PlanDetail as the button's tag.
     */
    private View.OnClickListener onBuyOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view) {
            DeviceInfo device = DeviceInfo.getDeviceInfo(mcontext);
            // the device's trial account cannot subscribe
            if(ToolUtils.isThunderSurf()){
                if(UserManager.getUserData().user.username.contains(device.getTrialUserEmail().toLowerCase())){
                    return;
                }
            }
            final PlanDetail planDetail = (PlanDetail)view.getTag();

            // A price of exactly 0 is treated as a free trial and booked with amount "0" and type
            // "Free_Trial". Only the success path is handled here: it runs PayUtils.afterPayMent
            // and records has_try_free_plan as true.
            if(planDetail.price == 0)
            {
                if(ToolUtils.isThunderSurf()){
                    HttpExcutor.getInstance().getGoodsServices().bookPlan_ts("Android", AppConstant.deviceId, planDetail.id, "0", "Free_Trial").enqueue(new SimpleHttpCallback<BaseHttpResponse>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse> distcardResponseCall, Response<BaseHttpResponse> response) {
                            PayUtils.afterPayMent();
                            PreferencesUtils.putBoolean(context,R.string.has_try_free_plan,true);
                        }
                    });
                }
                else {
                    HttpExcutor.getInstance().getGoodsServices().bookPlan("Android", AppConstant.deviceId, planDetail.id, "0", "Free_Trial").enqueue(new SimpleHttpCallback<BaseHttpResponse>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse> distcardResponseCall, Response<BaseHttpResponse> response) {
                            PayUtils.afterPayMent();
                            PreferencesUtils.putBoolean(context,R.string.has_try_free_plan,true);
                        }
                    });
                }
            }
            else
            {
                // An empty or missing cache means no earlier payment is stored, so the full
                // purchase flow runs. Otherwise the dialog is shown for the cached plan rather
                // than for the plan that was tapped.
                String paymentCache = PreferencesUtils.getString(context, R.string.last_payment);
                if (TextUtils.isEmpty(paymentCache)) {

                    // Logs a subscribe event with the plan name as the order id, USD as the
                    // currency and the plan price as the value.
                    Bundle params = new Bundle();
                    params.putString("fb_order_id", planDetail.name);
                    params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
                    AppEventsLogger logger = AppEventsLogger.newLogger(mcontext);

                    logger.logEvent(AppEventsConstants.EVENT_NAME_SUBSCRIBE, planDetail.price, params);


                    // Failures from Branch or from building the JSON are caught and printed, so
                    // they never stop the payment screen from opening.
                    try {
                        Branch branch = Branch.getInstance(AlwayshomeApplication.getInstance());

                        JSONObject revenueProperties = new JSONObject();
                        revenueProperties.put("price", planDetail.price );

                        branch.userCompletedAction("subscribe", revenueProperties);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    // The plan goes to PaySelectionActivity as a Serializable extra under
                    // "detail", so PlanDetail must stay Serializable.
                    Intent intent = new Intent(context, PaySelectionActivity.class);
                    Bundle b = new Bundle();
                    b.putSerializable("detail", planDetail);
                    intent.putExtras(b);
                    context.startActivity(intent);

                    // Returns without reaching the confirmation dialog branch.
                    return;
                } else {
                    PlanDetail lastPaymentPlan = JsonUtil.getGson().fromJson(paymentCache, PlanDetail.class);
                    PaymentConfirmDialog dialog = new PaymentConfirmDialog(context, lastPaymentPlan);
                    dialog.show();
                }
            }
        }
    };

    public PlanListAdapter(Context context, List<PlanDetail> list) {
        super(context, list);
        mcontext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The layout and holder type are picked by the same flag that onBindViewHolder uses for
        // its casts, so the flag must not change between creating and binding a row.
        if(ToolUtils.isThunderSurf()) {
            View view = (View) inflater.inflate(R.layout.item_good_list_ts, parent, false);
            return new ViewHolder_TS(view);
        }

        View view = (View) inflater.inflate(R.layout.item_good_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(ToolUtils.isThunderSurf()) {

            ViewHolder_TS childHoder = (ViewHolder_TS)holder;
            final PlanDetail plan = (PlanDetail)data.get(position);

            // For example, name "1 Month", remark "Basic" and price 9.99 give the button text "1
            // Month Basic    9.99$".
            String s =plan.name +" " + plan.remark + "    " + plan.price + "$";

            childHoder.buy.setText(s);
            // The listener and the tag are set on every bind, so a recycled row always carries its
            // current plan.
            childHoder.buy.setOnClickListener(onBuyOnClick);
            childHoder.buy.setTag(plan);
            childHoder.price = plan.price;

            // Plan types are recognised by case-insensitive substrings of the name. The first
            // matching branch wins.
            if(mOneMonthPrice > 0) {
                if (plan.name.toLowerCase().contains("1 year") ||
                        plan.name.toLowerCase().contains("one year")) {
                    // For example, with a one-month price of 10 and a yearly price of 96, the
                    // monthly cost is 8. The text then reads saving $24.00, 20%, and $8.00/month.
                    double priceByMonth = childHoder.price/12.0;
                    childHoder.description.setText(String.format("Save $%.2f, %d%% · $%.2f/month",
                            (mOneMonthPrice - priceByMonth)*12, (int)((mOneMonthPrice - priceByMonth)/mOneMonthPrice* 100) , priceByMonth));

                } else if (plan.name.toLowerCase().contains("6 month") ||
                        plan.name.toLowerCase().contains("six month")) {
                    // The monthly cost is the price divided by 6. For example, with a one-month
                    // price of 10 and a six-month price of 54, the monthly cost is 9, which gives
                    // 10% and $9.00/month.
                    double priceByMonth = childHoder.price/6.0;
                    childHoder.description.setText(String.format("Save $%.2f, %d%% · $%.2f/month",
                            (mOneMonthPrice - priceByMonth)*12,(int)((mOneMonthPrice - priceByMonth)/mOneMonthPrice* 100), priceByMonth));

                } else if (plan.name.toLowerCase().contains("1 month") ||
                        plan.name.toLowerCase().contains("one month")) {

                    // The one-month plan gets the blue text and button3 background but no savings
                    // line.
                    int color = mcontext.getResources().getColor(R.color.common_blue_ts);
                    childHoder.buy.setTextColor(color);
                    childHoder.buy.setBackground(ContextCompat.getDrawable(mcontext, R.drawable.button3));
                } else if ((plan.name.toLowerCase().contains("1st") ||
                        plan.name.toLowerCase().contains("first")) && plan.name.toLowerCase().contains("special deal")) {
                    // A "special deal" plan that also names "1st" or "first" gets the same
                    // highlighted style plus a fixed new-user notice.
                    int color = mcontext.getResources().getColor(R.color.common_blue_ts);
                    childHoder.buy.setBackground(ContextCompat.getDrawable(mcontext,R.drawable.button3));
                    childHoder.buy.setTextColor(color);
                    childHoder.description.setText("Exclusive for new users only! One time charge, no auto renew.");
                }

            }
            if (!mHolders.contains(holder)) mHolders.add(holder);
        }
        else {
            // This layout has separate name, remark, price and buy views.
            ViewHolder childHoder = (ViewHolder)holder;
            final PlanDetail plan = (PlanDetail)data.get(position);
            childHoder.name.setText(plan.name);
            childHoder.remark.setText(" " + plan.remark);

            // Free plans show the name and price in orange with a "TRY" button. Paid plans below
            // reset these so that recycled rows don't keep the free styling.
            if(plan.price == 0) {
                int color = mcontext.getResources().getColor(R.color.orange);
                childHoder.name.setTextColor(color);
                childHoder.price.setText("free  ");
                childHoder.price.setTextColor(color);
                childHoder.buy.setText("TRY");
                childHoder.buy.setBackgroundColor(color);
            }else{
                childHoder.price.setText(plan.price + "$");
                // A recycled row that showed a free plan gets the paid plan's look back.
                childHoder.name.setTextColor(0xFF212121);
                childHoder.buy.setText("Buy");
                childHoder.buy.setBackgroundColor(mcontext.getResources().getColor(R.color.common_blue_ts));
            }

            childHoder.buy.setOnClickListener(onBuyOnClick);
            childHoder.buy.setTag(plan);
        }
    }

    /**
     * The holder for the flagged layout. price keeps the bound plan's price for the savings
     * calculation.
     */
    private class ViewHolder_TS extends RecyclerView.ViewHolder {

        TextView buy ;
        TextView description ;
        double price;

        public ViewHolder_TS(View itemView) {
            super(itemView);

            buy = (TextView)itemView.findViewById(R.id.buy);
            description = (TextView)itemView.findViewById(R.id.description);
        }
    }

    /**
     * The holder for the standard item_good_list layout. The four views are looked up once per
     * inflated row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name ;
        TextView remark;
        TextView price;
        TextView buy ;

        public ViewHolder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.name);
            remark = (TextView)itemView.findViewById(R.id.remark);
            price = (TextView)itemView.findViewById(R.id.price);
            buy = (TextView)itemView.findViewById(R.id.buy);

            // Under the flag, the text colours are forced to black when the row is created, before
            // any binding colours are applied.
            if(ToolUtils.isThunderSurf()){
                name.setTextColor(Color.BLACK);
                remark.setTextColor(Color.BLACK);
                price.setTextColor(Color.BLACK);
            }

        }
    }
}
