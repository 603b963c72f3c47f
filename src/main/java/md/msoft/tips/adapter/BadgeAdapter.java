/*
 * Shows one list row per badge from three parallel arrays, inflating a new row each time and
 * filling in title, measure text and image for that index. Each row's button builds a link from
 * the stored user external id and the one-based badge position, then posts it as an OpenLinkEvent
 * on the default EventBus, so whichever subscriber handles that event decides how the link is
 * opened.
 */
package md.msoft.tips.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import md.msoft.tips.R;
import md.msoft.tips.data.event.OpenLinkEvent;
import md.msoft.tips.repository.PreferenceRepository;

import org.greenrobot.eventbus.EventBus;

public class BadgeAdapter extends BaseAdapter {
  public Context context = null;
  public String[] badge_title;
  public String[] badge_measure;
  public int[] badge_img;


  public BadgeAdapter(Context context, String[] badge_title, String[] badge_measure, int[] badge_img) {
    this.context = context;
    this.badge_title = badge_title;
    this.badge_measure = badge_measure;
    this.badge_img = badge_img;

  }

  @Override
  public int getCount() {
    // The row count comes only from the title array, so the measure and image arrays must be at
    // least as long or binding a row throws an index exception.
    return badge_title.length;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override

  public View getView(final int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View rowView = inflater.inflate(R.layout.item_badge, null);
    TextView title = rowView.findViewById(R.id.badge_title);
    TextView measure = rowView.findViewById(R.id.badge_measure);
    ImageView img = rowView.findViewById(R.id.badge_img);
    Button badge_button = rowView.findViewById(R.id.badge_button);

    title.setText(badge_title[position]);
    measure.setText(badge_measure[position]);
    img.setImageResource(badge_img[position]);
    badge_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // position is zero-based, so the first row (position 0) links to badge number 1, the
        // second to 2, and so on.
        String link = "https://app.example/api/user/bage/"+ PreferenceRepository.current().getUserExternalId() +"/"+ (position+1);
        EventBus.getDefault().post(new OpenLinkEvent(link));
      }
    });

    return rowView;
  }
}
