/*
 * Shows one tab's audio tracks as a list, followed by a footer row with the number of days since
 * install. Tapping a row calls playTrack, which asks MediaPlayerService to stop or start playback.
 * The fragment then redraws when the service reports a time update or a stop for this tab. The tab
 * index and its track list are set in onCreate, before onCreateView builds the adapter that reads
 * them. The service's static isPlaying, tabIndex and audioIndex fields are read to decide whether
 * a tap toggles the current track off.
 */
package com.seltador.deep.meditation.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.seltador.deep.meditation.AudioItem;
import com.seltador.deep.meditation.R;
import com.seltador.deep.meditation.data.Analytics;
import com.seltador.deep.meditation.data.AppState;
import com.seltador.deep.meditation.data.AppUtil;
import com.seltador.deep.meditation.service.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends Fragment implements MediaPlayerService.PlaybackListener {

  /**
   * Static registry of live fragments: each instance adds itself in onCreate and removes itself in
   * onDestroy.
   */
  private static List<AudioListFragment> instances = new ArrayList<>();

  /**
   * Tab index taken from the "type" argument. It selects the group in AppState.audioGroups and is
   * compared with MediaPlayerService.tabIndex to tell whether the service is on this tab.
   */
  private int type;
  private List<AudioItem> tracks;

  private ListView listView;
  private TrackAdapter adapter;
  private int daysSinceInstall;

  /**
   * Static, so one loaded animation is shared by every instance, and each load in onCreate
   * overwrites it.
   */
  private static LottieComposition composition;

  private void playTrack(int index) {

    // A tap on the footer row lands here with index equal to tracks.size(), so it is ignored.
    if (index >= tracks.size()) return;
    // Any current playback is stopped first. If the tap hit the track already playing on this tab,
    // the tap acts as a toggle and nothing new starts. For example, with tab 1 index 3 playing,
    // tapping index 3 only stops it, while tapping index 4 stops it and then plays 4.
    if (MediaPlayerService.isPlaying) {
      // check if they clicked the same one
      MediaPlayerService.requestStop(getActivity());
      if (MediaPlayerService.tabIndex == type && MediaPlayerService.audioIndex == index) {
        Analytics.logAudioAction("stop", AppState.tabNames.get(type), tracks.get(index).title);
        return;
      }
    }

    Analytics.logAudioAction("play", AppState.tabNames.get(type), tracks.get(index).title);
    MediaPlayerService.requestPlay(getActivity(), type, index);
  }

  public class TrackAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public TrackAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    /**
     * Adds one row for the footer, so 5 tracks give 6 rows, with the footer at position 5. A null
     * list gives no rows at all.
     */
    @Override public int getCount() {
      if (tracks == null) return 0;
      return tracks.size() + 1;
    }

    @Override public Object getItem(int position) {
      return tracks.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    private class ViewHolder {
      /**
       * The URL last sent to Glide for this row, so a recycled row reloads its icon only when the
       * URL changes.
       */
      String iconUrl;
      ImageView icon;
      LottieAnimationView playingAnimation;
      TextView timeText;
      TextView titleText;
      View idleIcon;
      ProgressBar loadingBar;
      View hiddenView;
      View badgeView;

      /**
       * Only footer rows set these two fields, and only track rows set the fields above. getView
       * relies on this to tell the two layouts apart.
       */
      TextView footerText;
      ImageView footerIcon;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder vh;
      if (convertView != null) {
        vh = (ViewHolder) convertView.getTag();
        // Because && binds tighter than ||, this discards a recycled view when the footer position
        // receives a track layout (no footerText) or a track position receives a footer layout (no
        // timeText). In either case a new view of the right kind is inflated.
        if (position == tracks.size() && vh.footerText == null
            || position < tracks.size() && vh.timeText == null) {
          convertView = null;
        }
      }
      if (convertView == null) {
        vh = new ViewHolder();
        if (position == tracks.size()) {
          convertView = inflater.inflate(R.layout.ao, null);
          vh.footerText = convertView.findViewById(R.id.ba);
          vh.footerIcon = convertView.findViewById(R.id.b_);
        } else {
          convertView = inflater.inflate(R.layout.an, null);
          vh.timeText = convertView.findViewById(R.id.a8);
          vh.titleText = convertView.findViewById(R.id.a9);
          vh.loadingBar = convertView.findViewById(R.id.a4);
          vh.idleIcon = convertView.findViewById(R.id.a3);
          vh.hiddenView = convertView.findViewById(R.id.a5);
          vh.badgeView = convertView.findViewById(R.id.a6);
          vh.playingAnimation = convertView.findViewById(R.id.a7);
          vh.playingAnimation.setImageAssetsFolder("images");

          vh.icon = convertView.findViewById(R.id.ad);
        }
        convertView.setTag(vh);
      } else {
        vh = (ViewHolder) convertView.getTag();
      }

      if (position == tracks.size()) {
        // The icon differs on the install day. The text shows the day count followed by a space.
        vh.footerIcon.setImageResource(daysSinceInstall == 1 ? R.drawable.da : R.drawable.dc);
        vh.footerText.setText(daysSinceInstall + " ");
      } else {
        AudioItem item = tracks.get(position);

        // set title
        vh.titleText.setText(item.title);

        // set icon
        String url = item.iconUrl;
        if (!url.equals(vh.iconUrl)) {
          Glide.with(AudioListFragment.this)
              .load(url)
              .diskCacheStrategy(DiskCacheStrategy.ALL)
              .centerCrop()
              .placeholder(R.drawable.d5)
              .into(vh.icon);
          vh.iconUrl = url;
        }

        // While playing, the elapsed-time text replaces the title and the animation runs. While
        // loading, the progress bar shows next to the title. In any other state, the idle icon
        // shows.
        if (item.playState == AudioItem.PlayState.PLAYING) {
          vh.timeText.setText(item.timeText);
          vh.timeText.setVisibility(View.VISIBLE);
          vh.titleText.setVisibility(View.INVISIBLE);
          vh.playingAnimation.setVisibility(View.VISIBLE);
          vh.playingAnimation.playAnimation();

          vh.loadingBar.setVisibility(View.GONE);
          vh.idleIcon.setVisibility(View.INVISIBLE);
        } else {
          if (item.playState == AudioItem.PlayState.LOADING) {
            vh.timeText.setVisibility(View.INVISIBLE);
            vh.titleText.setVisibility(View.VISIBLE);
            vh.playingAnimation.setVisibility(View.INVISIBLE);

            vh.loadingBar.setVisibility(View.VISIBLE);
            vh.idleIcon.setVisibility(View.INVISIBLE);
          } else {
            vh.timeText.setVisibility(View.INVISIBLE);
            vh.titleText.setVisibility(View.VISIBLE);
            vh.playingAnimation.setVisibility(View.INVISIBLE);

            vh.loadingBar.setVisibility(View.GONE);
            vh.idleIcon.setVisibility(View.VISIBLE);
          }
        }
        // This view is hidden on every track row, whatever the play state.
        vh.hiddenView.setVisibility(View.GONE);
        if (item.showBadge) {
          vh.badgeView.setVisibility(View.VISIBLE);
        } else {
          vh.badgeView.setVisibility(View.GONE);
        }
      }
      return convertView;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragment = inflater.inflate(R.layout.am, container, false);
    listView = fragment.findViewById(R.id.cg);
    adapter = new TrackAdapter(getContext());
    listView.setAdapter(adapter);
    // Scrolls to the service's current audio index when that index belongs to this tab.
    if (MediaPlayerService.tabIndex == type) listView.setSelection(MediaPlayerService.audioIndex);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        playTrack(position);
      }
    });

    // Paired with removeListener in onDestroyView(), so events stop once the view is torn down.
    MediaPlayerService.addListener(this);
    return fragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Paired with the removal in onDestroy().
    instances.add(this);
    super.onCreate(savedInstanceState);
    // If no "type" argument is given, the first tab, 0, is used.
    type = getArguments().getInt("type", 0);
    // Holds the shared group list itself, so the adapter draws whatever state its items carry when
    // it is next notified.
    tracks = AppState.audioGroups.get(type);
    // An empty group is logged with the number of groups and the requested tab. The footer row is
    // still shown.
    if (tracks.size() == 0) Analytics.logError("ALFC", "al:" + AppState.audioGroups.size() + ", " + type);

    daysSinceInstall = AppUtil.daysSinceInstall(getActivity());

    // The composition loads asynchronously, and the listener stores it in the static field once it
    // is ready.
    LottieComposition.Factory.fromAssetFileName(getContext(),
        "audio_playing.json", new OnCompositionLoadedListener() {
            @Override public void onCompositionLoaded(LottieComposition composition) {
              AudioListFragment.composition = composition;
            }
          });
  }

  @Override public void onPlaybackEvent(MediaPlayerService.PlaybackEvent event) {
    // Events are ignored unless the service's current tab is this fragment's tab.
    if (type != MediaPlayerService.tabIndex) return;
    // Only time updates and stops redraw the list. The redraw runs through getView, which
    // refreshes each row's state.
    if (event == MediaPlayerService.PlaybackEvent.UPDATE_TIME
        || event == MediaPlayerService.PlaybackEvent.STOP) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override public void onDestroyView() {
    MediaPlayerService.removeListener(this);
    super.onDestroyView();
  }

  @Override public void onDestroy() {
    instances.remove(this);
    super.onDestroy();
  }
}
