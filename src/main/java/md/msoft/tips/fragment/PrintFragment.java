/*
 * Lists printable badge designs from fixed arrays held in the class, shown through BadgeAdapter.
 * It also opens a link in an external viewer whenever an OpenLinkEvent arrives. The fragment stays
 * subscribed to the default EventBus from onCreate to onDestroy, so links are still opened while
 * its view is gone. A finger-driven scroll of the list clears focus from the activity.
 */
package md.msoft.tips.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.adapter.BadgeAdapter;
import md.msoft.tips.data.event.OpenLinkEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PrintFragment extends Fragment implements AbsListView.OnScrollListener {
    public ListView badges_list;
    public BadgeAdapter badgeAdapter;
    /**
     * The titles, sizes and images are ordered alike. Position 4 pairs the fifth title with the Ø
     * 12 cm size and the qr_round drawable. Position 7 pairs the last title with the pixel size
     * and qr_code.
     */
    public String[] badge_title = {
            "Carte de vizită alb-negru",
            "Carte de vizită N.1 colorată",
            "Carte de vizită N.2 colorată",
            "Carte de vizită N.3 colorată",
            "Sticker rotund",
            "Sticker pătrat",
            "Carte A5 pentru text",
            "Codul QR"
    };

    public int[] badge_id = {
            1,2,3,4,5,6,7,8,
    };

    public String[] badge_measure = {
            "5см х 9см",
            "5см х 9см",
            "5см х 9см",
            "5см х 9см",
            "Cerc Ø 12 cm",
            "12 cm x 12 cm",
            "21,0 cm х 14,8 cm",
            "1000px х 1000px",
            "9"
    };

    /**
     * The four card designs and the seventh entry all use the qr_card drawable.
     */
    public int[] badge_img = {R.drawable.qr_card, R.drawable.qr_card, R.drawable.qr_card, R.drawable.qr_card, R.drawable.qr_round, R.drawable.qr_square, R.drawable.qr_card, R.drawable.qr_code};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_print, container, false);

        badges_list = v.findViewById(R.id.badges_list);
        // The adapter gets the application context rather than the activity, together with the
        // title, size and image arrays.
        badgeAdapter = new BadgeAdapter(getActivity().getApplicationContext(), badge_title,badge_measure ,badge_img);

        badges_list.setAdapter(badgeAdapter);
        badges_list.setOnScrollListener(this);

        return v;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the start of a finger-driven scroll clears focus; fling and idle states are
        // ignored. Whichever view in the activity holds focus loses it, not only a view inside the
        // list.
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            try {
                View currentFocusedView = getActivity().getCurrentFocus();
                if (null != currentFocusedView) {
                    currentFocusedView.clearFocus();
                }
            } catch (Exception e) {
                Log.e(MainApplication.TAG, e.getMessage());
            }
        }
    }

    @Subscribe
    public void onEvent(OpenLinkEvent openLinkEvent) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(openLinkEvent.url));
        startActivity(intent);
    }


}
