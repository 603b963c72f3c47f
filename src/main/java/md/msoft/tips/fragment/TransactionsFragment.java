/*
 * Shows the user's balance and a paged list of payments, with swipe-to-refresh and loading of
 * further pages while scrolling. onCreateView registers with the default EventBus and starts a
 * balance request. The Retrofit callback posts either the parsed result or an ErrorEvent, and the
 * matching onEvent handlers update the balance view. Payment pages come from the
 * PaymentListRepository singleton: FetchPaymentListEvent updates the adapter, onScroll requests
 * further pages, and onRefresh swaps in an empty adapter and invalidates the repository. The
 * getSaldo field also serves as a pending-request flag that onDestroy uses for cancelling.
 */
package md.msoft.tips.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.adapter.PaymentListAdapter;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.event.FetchPaymentListEvent;
import md.msoft.tips.data.model.PaymentInfo;
import md.msoft.tips.data.result.GetSaldoResult;
import md.msoft.tips.repository.PaymentListRepository;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TransactionsFragment extends Fragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    PaymentListAdapter listAdapter;
    ListView list;
    /**
     * Holds the balance call while it is in flight; onResponse sets it back to null, which the
     * list event handler reads as the balance request having finished.
     */
    Call<GetSaldoResult> getSaldo;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Callback<GetSaldoResult> mGetSaldo = new Callback<GetSaldoResult>() {
        @Override
        public void onResponse(Call<GetSaldoResult> call, Response<GetSaldoResult> response) {
            if (response.code() == 200) {
                // A 200 response carrying a non-empty error string is reported as an ErrorEvent.
                // Any other 200 posts the body itself, which reaches onEvent(GetSaldoResult).
                if (response.body().error != null && !response.body().error.isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                } else
                    EventBus.getDefault().post(response.body());
            } else {
                // Error responses usually carry no parsed body
                EventBus.getDefault().post(new ErrorEvent(response.body() != null ? response.body().error : response.message()));
            }

            // Clearing the field lets onEvent(FetchPaymentListEvent) reveal the balance view from
            // now on instead of leaving the progress bar up.
            getSaldo = null;
        }

        @Override
        public void onFailure(Call<GetSaldoResult> call, Throwable t) {
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The singleton must exist before onScroll and the list event handler call getInstance.
        PaymentListRepository.createInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_transactions, container, false);

        // Both the list and the empty-data message stay hidden until the first page event decides
        // which of them to show.
        fragmentView.findViewById(R.id.swipe_refresh_layout).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.no_data).setVisibility(View.GONE);

        swipeRefreshLayout = fragmentView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner keeps running until a FetchPaymentListEvent or ErrorEvent stops it.
        swipeRefreshLayout.setRefreshing(true);

        list = fragmentView.findViewById(R.id.list);
        listAdapter = new PaymentListAdapter(getActivity(), new ArrayList<PaymentInfo>());
        list.setOnScrollListener(this);
        list.setAdapter(listAdapter);
        // Registering before the request is started ensures the subscriber methods are in place
        // when the response event is posted.
        EventBus.getDefault().register(this);

        getCurrentSaldo();

        // The balance text stays hidden behind a progress bar until a result or an error arrives.
        fragmentView.findViewById(R.id.currentSaldo).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.saldoProgressbar).setVisibility(View.VISIBLE);

        return fragmentView;
    }

    private void getCurrentSaldo() {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                .build();
        // Storing the call marks a balance request as pending; onDestroy can cancel it, and
        // onRefresh replaces it with a new one.
        getSaldo = RestClient.apiInterface.getCurrentSaldo(body);
        getSaldo.enqueue(mGetSaldo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the transactions menu is
        // shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.transactions_menu, menu);

        // The icon is wrapped so that the white tint can be applied before it is set back on the
        // item.
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.mi_calendar).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), R.color.white));
        menu.findItem(R.id.mi_calendar).setIcon(drawable);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        if (getSaldo != null && !getSaldo.isCanceled()) {
            getSaldo.cancel();
            getSaldo = null;
        }

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(FetchPaymentListEvent event) {

        // If a balance request is still pending, the balance views are left for the GetSaldoResult
        // or ErrorEvent handler to update.
        if (getSaldo == null) {

            getView().findViewById(R.id.currentSaldo).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.saldoProgressbar).setVisibility(View.GONE);
        }

        if (event.success) {
            // An event flagged allPagesLoaded leaves the adapter data untouched, unless nothing was
            // loaded at all (an empty first page); otherwise only the refresh spinner is stopped below.
            if (!event.allPagesLoaded || PaymentListRepository.getInstance().getAllRecords().isEmpty()) {
                final ArrayList<PaymentInfo> currentData = PaymentListRepository.getInstance().getAllRecords();
                listAdapter.setData(currentData);

                // An empty result shows the no-data message in place of the list; any rows show
                // the list instead.
                if (currentData.size() == 0) {
                    getView().findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.swipe_refresh_layout).setVisibility(View.GONE);
                } else {
                    getView().findViewById(R.id.no_data).setVisibility(View.GONE);
                    getView().findViewById(R.id.swipe_refresh_layout).setVisibility(View.VISIBLE);
                }
            }
        } else {
            Log.e(MainApplication.TAG, event.errorMessage);
        }

        // The spinner stops on both success and failure.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onEvent(GetSaldoResult event) {

        // The saldo is formatted with no decimals in the default locale, so for example 1234.56 is
        // shown as "1235 lei".
        getView().findViewById(R.id.currentSaldo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.saldoProgressbar).setVisibility(View.GONE);

        ((TextView) getView().findViewById(R.id.currentSaldo)).setText(String.format("%.0f lei", event.saldo));
    }

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Any ErrorEvent, from the balance call or from elsewhere, stops the refresh spinner and
        // shows "???" as the balance.
        swipeRefreshLayout.setRefreshing(false);

        ((TextView) getView().findViewById(R.id.currentSaldo)).setText("???");

        getView().findViewById(R.id.currentSaldo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.saldoProgressbar).setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Clear focus as soon as the user starts scrolling by touch
        if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            // Exceptions are only logged, so a failure while clearing focus cannot break
            // scrolling.
            try {
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    focus.clearFocus();
                }
            } catch (Exception e) {
                Log.e(MainApplication.TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // Another page is requested only if more pages remain, no load is running and the
            // adapter exists. AppUtils.canFetchNextPage then decides from the scroll position
            // whether the request goes ahead.
            if (!PaymentListRepository.getInstance().isPagesLoadFinished()) {
                if (!PaymentListRepository.getInstance().isLoadInProgress() && listAdapter != null) {
                    if (AppUtils.canFetchNextPage(firstVisibleItem, visibleItemCount, totalItemCount)) {
                        PaymentListRepository.getInstance().fetchNextPage();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(MainApplication.TAG, e.getMessage());
        }
    }

    @Override
    public void onRefresh() {

        // The balance is requested again alongside the list reload, replacing the stored call.
        getCurrentSaldo();

        // A fresh empty adapter clears the visible rows at once, before the repository is
        // invalidated.
        listAdapter = new PaymentListAdapter(getActivity(), new ArrayList<PaymentInfo>());
        list.setAdapter(listAdapter);
        PaymentListRepository.getInstance().invalidate();
        // Setting the listener again makes AbsListView call onScroll right away with the current
        // counts, which gives onScroll a chance to request the first page again.
        list.setOnScrollListener(this);
    }
}
