/*
 * Shows a swipe-refreshable list of either plans or packages, chosen by the "category" argument
 * (PLAN or PACKAGE, with PLAN used when there are no arguments). onCreateView inflates and caches
 * the layout. onActivityCreated then wires the views in iniView and loads data in initData, which
 * builds the matching adapter and fetches its list. A pull to refresh fetches again, and so does
 * each login notification. Plan lists from both paths are trimmed to entries scoped "All" or
 * "Android" and scanned for a one-month plan whose price is handed to the adapter, and
 * ToolUtils.isThunderSurf() picks both the layout and the plan endpoint.
 */
package com.mellelia.eng.alwayshome.client.main.goods.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.HttpRequest;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.main.goods.adapter.PackageListAdapter;
import com.mellelia.eng.alwayshome.client.main.goods.adapter.PlanListAdapter;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GoodListFragment extends BaseFragment {

    /**
     * Values of the "category" argument; any value other than PLAN takes the package path in both
     * initData and onRefresh.
     */
    public static final int PLAN = 0;
    public static final int PACKAGE = 1;

    private PlanListAdapter mPlanAdapter;
    private PackageListAdapter mPackageAdapter;

    /**
     * Category read in initData; onRefresh branches on it too, so a refresh uses whatever category
     * the last initData call stored.
     */
    private int mCcategory;

    /**
     * Inflated once and returned again on later onCreateView calls, so a recreated view reuses the
     * same layout objects.
     */
    private View mView;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mContent;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // iniView must run first, because initData calls setAdapter on mContent, which is only
        // looked up in iniView.
        iniView();
        initData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            // The isThunderSurf layout variant also forces its title text to opaque black (ARGB
            // 0xff000000).
            if (ToolUtils.isThunderSurf()) {
                mView = inflater.inflate(R.layout.fragment_plan_list_ts, container, false);
                TextView textView = mView.findViewById(R.id.title_text);
                textView.setTextColor(0xff000000);
            } else {
                mView = inflater.inflate(R.layout.fragment_plan_list, container, false);
            }
        }
        return mView;
    }

    /**
     * Builds a fresh, empty adapter for the current category and starts the first fetch; the other
     * adapter is nulled so only one is set. The login listener calls this again, which replaces
     * the adapter and reloads.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCcategory = bundle.getInt("category");
        } else {
            mCcategory = PLAN;
        }
        if (mCcategory == PLAN) {
            mPlanAdapter = new PlanListAdapter(getContext(), new ArrayList<PlanDetail>());
            mPackageAdapter = null;
            mContent.setAdapter(mPlanAdapter);
            // The request object is not kept; its creatCall picks the plan endpoint and the
            // overrides below receive the outcome.
            new HttpRequest<BaseHttpResponse<List<PlanDetail>>>(0, 1000, 3) {

                @Override
                public Call<BaseHttpResponse<List<PlanDetail>>> creatCall() {
                    if (ToolUtils.isThunderSurf()) {
                        return HttpExcutor.getInstance().getGoodsServices().getPlanList_ts();
                    } else {
                        return HttpExcutor.getInstance().getGoodsServices().getPlanList();
                    }
                }

                @Override
                public void onHttpSuccess(Call<BaseHttpResponse<List<PlanDetail>>> call, Response<BaseHttpResponse<List<PlanDetail>>> response) {
                    List<PlanDetail> planDetails = response.body().data;
                    // Removes in place each plan whose scope is neither "All" nor "Android"
                    // (exact, case-sensitive match), so response.body().data passed to setData
                    // below is already the filtered list.
                    Iterator<PlanDetail> iterator = planDetails.iterator();
                    while (iterator.hasNext()) {
                        PlanDetail detail = iterator.next();
                        if (detail.plan_scope.equals("All") || detail.plan_scope.equals("Android")) {
                        } else {
                            iterator.remove();
                        }
                    }
                    for (PlanDetail planDetail : planDetails) {
                        // Case-insensitive match on the name: "One Month Plan" lowercases to "one
                        // month plan" and matches. If several plans match, each call overwrites
                        // the last, so the final match's price is kept.
                        if (planDetail.name.toLowerCase().contains("1 month") || planDetail.name.toLowerCase().contains("one month")) {
                            mPlanAdapter.setOneMonthPrice(planDetail.price);
                        }
                    }
                    mPlanAdapter.setData(response.body().data);
                }

                @Override
                public void onHttpFailure(Call<BaseHttpResponse<List<PlanDetail>>> call, Throwable t) {
                    // Failures are only reported; the adapter keeps its empty list.
                    showException(t);
                }
            };
        } else {
            mPackageAdapter = new PackageListAdapter(getContext(), new ArrayList<PackageDetail>());
            mPlanAdapter = null;
            mContent.setAdapter(mPackageAdapter);
            // The package list has one endpoint and no scope filtering, and only the success
            // callback is overridden here.
            HttpExcutor.getInstance().getGoodsServices().getPackageList().enqueue(new BaseHttpCallback<BaseHttpResponse<List<PackageDetail>>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<List<PackageDetail>>> call, Response<BaseHttpResponse<List<PackageDetail>>> response) {
                    mPackageAdapter.setData(response.body().data);
                }
            });
        }
    }

    private void iniView() {
        // Registered under the fixed key "goodlist"; each login reruns initData, rebuilding the
        // adapter and refetching.
        UserManager.addOnLoginListener("goodlist", new UserManager.OnLoginListener() {
            @Override
            public void onLogin() {
                initData();
            }
        });
        mRefreshLayout = mView.findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh repeats initData's fetch for the current category but feeds the existing
                // adapter instead of creating a new one.
                if (mCcategory == PLAN) {
                    Call<BaseHttpResponse<List<PlanDetail>>> call;
                    if (ToolUtils.isThunderSurf()) {
                        call = HttpExcutor.getInstance().getGoodsServices().getPlanList_ts();
                    } else {
                        call = HttpExcutor.getInstance().getGoodsServices().getPlanList();
                    }
                    call.enqueue(new BaseHttpCallback<BaseHttpResponse<List<PlanDetail>>>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse<List<PlanDetail>>> call, Response<BaseHttpResponse<List<PlanDetail>>> response) {
                            List<PlanDetail> planDetails = response.body().data;
                            Iterator<PlanDetail> iterator = planDetails.iterator();
                            while (iterator.hasNext()) {
                                PlanDetail detail = iterator.next();
                                if (detail.plan_scope.equals("All") || detail.plan_scope.equals("Android")) {
                                } else {
                                    iterator.remove();
                                }
                            }
                            for (PlanDetail planDetail : planDetails) {
                                if (planDetail.name.toLowerCase().contains("1 month") || planDetail.name.toLowerCase().contains("one month")) {
                                    mPlanAdapter.setOneMonthPrice(planDetail.price);
                                }
                            }
                            mPlanAdapter.setData(response.body().data);
                            // The spinner is cleared in both callbacks, so it stops whichever way
                            // the request ends.
                            mRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFail(Call<BaseHttpResponse<List<PlanDetail>>> call, @Nullable Response<BaseHttpResponse<List<PlanDetail>>> response) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    HttpExcutor.getInstance().getGoodsServices().getPackageList().enqueue(new BaseHttpCallback<BaseHttpResponse<List<PackageDetail>>>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse<List<PackageDetail>>> call, Response<BaseHttpResponse<List<PackageDetail>>> response) {
                            // mPackageAdapter was created by initData under the same condition
                            // (mCcategory not PLAN) that leads here.
                            mPackageAdapter.setData(response.body().data);
                            mRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFail(Call<BaseHttpResponse<List<PackageDetail>>> call, @Nullable Response<BaseHttpResponse<List<PackageDetail>>> response) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
        // A LinearLayoutManager gives the single-column list that either adapter fills.
        mContent = mView.findViewById(R.id.content);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mContent.setLayoutManager(linearLayoutManager);
    }
}
