/*
 * The playlist and cache controller can each be swapped or left null, and each setter redraws
 * every row. Binding reads the item at the row's position, asks the controller for its cache
 * status and shows the playing mark for the current index. Holders pass taps and long presses on
 * as adapter positions.
 */
package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the episode's title, its cache status and a mark on the episode being
 * played. A tap goes to the click listener and a long press builds the row's context menu through
 * the menu listener, when there is one.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.EpisodeHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    /**
     * Inflated for every row, so it must contain views with the ids episode_title, episode_status
     * and episode_playing.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null; rows then show the NONE status, whose text is empty.
     */
    private AudioCacheController cacheController;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                              Playlist playlist, AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws everything, since both the row count and each row's content may change.
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        // With no playlist there are no rows, so onBindViewHolder never runs without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        // With no controller or no item at this position, NONE is used, which blanks the status
        // text.
        CacheItem.CacheStatus status = cacheController == null || item == null
                ? CacheItem.CacheStatus.NONE : cacheController.getStatus(item.uri);
        holder.status.setText(status.getDisplayText(context));
        // playlist is not null here, because a null playlist gives a count of 0 and no row is
        // bound.
        boolean playing = playlist.isCurrentIndex(position)
                && (playlist.state == AudioService.PlayerState.Playing
                || playlist.state == AudioService.PlayerState.Preparing);
        // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned whether or not
        // a row is playing.
        holder.playing.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
    }

    class EpisodeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        final View playing;

        EpisodeHolder(View row) {
            super(row);
            title = row.findViewById(R.id.episode_title);
            status = row.findViewById(R.id.episode_status);
            playing = row.findViewById(R.id.episode_playing);
            row.setOnClickListener(this);
            // Registered only when a menu listener exists, so onCreateContextMenu never runs with
            // a null listener.
            if (menuListener != null) row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed, and the listener then receives -1.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition());
        }
    }
}
