/*
 * Binds the leaderboard players and the user's Me entry to a RecyclerView. The list has one more
 * item than there are players: positions 0 to size-1 show the players in the given order, and the
 * last position shows Me, with the localized "you" label in place of a name, in bold.
 */
package com.pelnenix.bearing.game.widget;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;

import java.util.List;

/**
 * The leaderboard's lines: the players in the hub's order, then the user's own line.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.ViewHolder> {

    private final List<LeaderboardPlayer> players;
    private final Me me;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_item, parent, false));
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        // With 3 players, positions 0 to 2 are players and position 3 is Me. me must be non-null,
        // since getItemCount always includes that last row.
        boolean isMe = position == players.size();
        LeaderboardPlayer player = isMe ? me : players.get(position);
        holder.rank.setText(String.valueOf(player.getRank()));
        holder.name.setText(isMe ? holder.itemView.getContext().getString(R.string.game_leaderboard_you) : player.getName());
        holder.score.setText(String.valueOf(player.getScore()));
        // The typeface is set both ways because a recycled holder may still carry the bold style
        // from the Me row.
        holder.name.setTypeface(null, isMe ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override public int getItemCount() {
        return players.size() + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView rank;
        final TextView name;
        final TextView score;

        ViewHolder(View itemView) {
            super(itemView);
            rank = (TextView) itemView.findViewById(R.id.leaderboard_rank);
            name = (TextView) itemView.findViewById(R.id.leaderboard_name);
            score = (TextView) itemView.findViewById(R.id.leaderboard_score);
        }
    }
}
