/*
 * Shows the loaded notes as cards and lets the user either open them or select them for deletion.
 * Selection state lives in the view model's deletion handler, which must be set before any row is
 * bound or clicked. Each holder reads that handler when binding to mark its card, and click
 * handling depends on whether anything is selected. A long press always toggles selection. A plain
 * click toggles it while a selection exists, and otherwise opens either the related entity's page
 * or the note editor.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

public class MyNotesRecyclerAdapter extends RecyclerView.Adapter<MyNotesRecyclerAdapter.ItemViewHolder> {

    /**
     * Null until swapData is first called; getItemCount counts null as zero rows.
     */
    protected List<MyNote> data;
    private MyNotesViewModel viewModel;

    public void setViewModel(MyNotesViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_notes, parent, false);
        return new ItemViewHolder(v);
    }

    @Override public void onBindViewHolder(ItemViewHolder holder, int position) {
        MyNote myNote = data.get(position);
        holder.bindView(myNote);
    }

    @Override public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public List<MyNote> getData() {
        return data;
    }

    /**
     * Replaces the list reference and redraws every row, since no per-item change notices are
     * sent.
     */
    public void swapData(List<MyNote> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Each holder keeps the note it last bound, so clicks act on the note currently shown in that
     * row.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        MyNote myNote;

        View cardContainer;
        TextView notificationTimeElapsed;
        TextView noteText;
        TextView noteContext;

        ItemViewHolder(View itemView) {
            super(itemView);

            cardContainer = itemView.findViewById(R.id.cc_my_notes_card_container);
            notificationTimeElapsed = ((TextView) itemView.findViewById(R.id.cc_my_notes_time_elapsed));
            noteText = ((TextView) itemView.findViewById(R.id.cc_my_notes_text));
            noteContext = ((TextView) itemView.findViewById(R.id.cc_my_notes_context));

            // Listeners are set only on the three text views, so taps on the card outside them are
            // not handled by this holder.
            notificationTimeElapsed.setOnLongClickListener(this);
            noteText.setOnLongClickListener(this);
            noteContext.setOnLongClickListener(this);

            notificationTimeElapsed.setOnClickListener(this);
            noteText.setOnClickListener(this);
            noteContext.setOnClickListener(this);
        }

        void bindView(MyNote myNote) {
            this.myNote = myNote;
            CompassItem compassItem = myNote.getCompassItem();

            notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            noteText.setText(compassItem.getMessage());
            noteContext.setText(myNote.getName());

            ListItemSelectionHandler<CompassItem> deletionHandler = viewModel.getDeletionHandler();
            // Sets the card as selected when its item is in the deletion set, and clears that
            // state otherwise, because recycled views keep their previous state.
            if (!deletionHandler.isEmpty() && deletionHandler.containsItem(myNote.getCompassItem())) {
                cardContainer.setSelected(true);
            } else {
                cardContainer.setSelected(false);
            }
        }

        @Override public boolean onLongClick(View v) {
            toggleSelection();
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

        @Override public void onClick(View v) {
            if (viewModel.getDeletionHandler().isEmpty()) {
                // Only the context label opens the entity page; the time and text views open the
                // editor.
                if (R.id.cc_my_notes_context == v.getId()) {
                    openEntityDetailPage(v);
                } else {
                    openNoteEditPage(v);
                }
            } else {
                toggleSelection();
            }
        }

        private void openEntityDetailPage(View v) {
            String tableName = myNote.getCompassItem().getEntityTableName();
            String id = myNote.getCompassItem().getEntityRecordOid();
            String nxURL = SocialSharingHandler.getNxUrlForContext(tableName, id);

            // Nothing happens when no URL can be built for the entity.
            if (nxURL != null) {
                IntentBuilder intentBuilder = new IntentBuilder();
                v.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxURL));
            }
        }

        private void openNoteEditPage(View v) {
            String nxUrl = SocialSharingHandler.getNxUrlForNote(myNote.getCompassItem().getOid());

            if (!TextUtils.isEmpty(nxUrl)) {
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl);
                // The item itself is also attached under compass_item_tag, so the launched screen
                // gets it together with the URL.
                intent.putExtra("compass_item_tag", myNote.getCompassItem());
                v.getContext().startActivity(intent);
            }
        }

        private void toggleSelection() {
            // The value returned by the handler's toggle sets the card state, which keeps the view
            // in step with the selection set.
            boolean isSelected = viewModel.getDeletionHandler().toggleSelection(myNote.getCompassItem());
            cardContainer.setSelected(isSelected);
        }
    }
}
