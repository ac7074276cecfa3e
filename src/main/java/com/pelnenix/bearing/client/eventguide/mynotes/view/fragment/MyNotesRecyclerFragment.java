/*
 * Shows the notes from MyNotesAsyncTaskLoader in a recycler view and keeps the options menu in
 * step with the data and the selection. The loader delivers a list to onLoadFinished, which swaps
 * it into the adapter and rebuilds the menu. reload() asks the existing loader to load again after
 * a delete through the view model or a local ACTION_NOTE_SAVED broadcast. The adapter and view
 * model are created with the fragment and linked in onCreate, where the fragment also becomes the
 * selection callback, so every toggle rebuilds the menu.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.IMyNotesAction;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNotesAsyncTaskLoader;
import com.pelnenix.bearing.client.eventguide.mynotes.view.activity.NoteEditActivity;
import com.pelnenix.bearing.client.eventguide.mynotes.view.adapter.MyNotesRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.mynotes.viewmodel.MyNotesViewModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.List;

/**
 * My Notes: the user's notes as cards, newest first. A long press selects a note; while any is
 * selected the menu deletes them. The menu also e-mails the notes. The list reloads when a note
 * was deleted or saved in the editor.
 */
public class MyNotesRecyclerFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<List<MyNote>>,
        IMyNotesAction, AListItemMultiSelectHandler.ListSelectionCallback {

    /**
     * One id both creates the loader and finds it again in reload.
     */
    private static final int NOTES_LOADER = 0;

    /**
     * Created with the fragment, so the adapter and its data outlive a recreated view.
     */
    private final MyNotesRecyclerAdapter adapter = new MyNotesRecyclerAdapter();
    /**
     * Gets this fragment as its action, so deleteSelectedNotes calls back onNotesDeleted here.
     */
    private final MyNotesViewModel viewModel = new MyNotesViewModel(this);

    /**
     * Registered in onCreate and unregistered in onDestroy, so saves made while the editor covers
     * this screen are still heard.
     */
    private final BroadcastReceiver noteSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter and this fragment share the one view model and its deletion handler; with
        // this fragment as the handler's callback, every toggle reaches onToggleSelection.
        adapter.setViewModel(viewModel);
        viewModel.getDeletionHandler().setCallback(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(noteSavedReceiver,
                new IntentFilter(NoteEditActivity.ACTION_NOTE_SAVED));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(noteSavedReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getRecyclerView().setAdapter(adapter);
        EmptyListViewHolder empty = new EmptyListViewHolder(view);
        empty.setTitleText(getString(R.string.my_notes_empty_title));
        empty.setDescriptionText(getString(R.string.my_notes_empty_body));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only once the view exists, so onLoadFinished always finds the adapter already
        // set on the recycler view; initLoader reuses an existing loader when the view is
        // recreated.
        getLoaderManager().initLoader(NOTES_LOADER, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.my_notes_title);
    }

    @Override
    protected int getContentId() {
        return R.layout.my_notes_list_layout;
    }

    /** The notes come from MyNotesAsyncTaskLoader, not from a content URI. */
    @Override
    protected Uri getListUri() {
        return null;
    }

    @Override
    public Loader<List<MyNote>> onCreateLoader(int id, Bundle args) {
        return new MyNotesAsyncTaskLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<MyNote>> loader, List<MyNote> data) {
        // New data can change adapter.isEmpty() and so the share item; invalidating the menu makes
        // onPrepareOptionsMenu run again.
        adapter.swapData(data);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<List<MyNote>> loader) {
        // Drops the list so the adapter holds nothing the loader is releasing.
        adapter.swapData(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_notes, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete shows only while at least one note is selected, share only while the adapter
        // holds notes; with no notes and no selection both are hidden.
        menu.findItem(R.id.action_my_notes_delete).setVisible(!viewModel.getDeletionHandler().isEmpty());
        menu.findItem(R.id.action_my_notes_share).setVisible(!adapter.isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_my_notes_delete:
                // The view model saves each selected note, clears the selection and calls
                // onNotesDeleted, which refreshes the menu and reloads.
                viewModel.deleteSelectedNotes();
                return true;
            case R.id.action_my_notes_share:
                shareNotesByEmail();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens an e-mail app (through a chooser) with the notes' subject and HTML body.
     */
    private void shareNotesByEmail() {
        // The body is built from the notes the adapter holds now, without a reload; a null body
        // ends here and opens nothing.
        Event event = ActiveEventHelper.getActiveEvent(this);
        NotesSharingHelper helper = new NotesSharingHelper();
        String body = helper.getEmailBody(event, adapter.getData());
        if (body == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, helper.getEmailSubject(event));
        // A styled plain-text version and the raw HTML both go in, so apps that ignore
        // EXTRA_HTML_TEXT still get formatted text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        intent.putExtra(Intent.EXTRA_HTML_TEXT, body);
        startActivity(Intent.createChooser(intent, getString(R.string.my_notes_share_action)));
    }

    /** Loads the notes again (when the screen is stopped, as soon as it starts). */
    private void reload() {
        // getLoader gives null before initLoader has run, for example when a broadcast comes
        // before the view was created; then nothing is done here and the first load sees the
        // change anyway.
        Loader<List<MyNote>> loader = getLoaderManager().getLoader(NOTES_LOADER);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /**
     * Requires the host activity to be a GuideActivity for the cast.
     */
    @Override
    public void login() {
        ((GuideActivity) getActivity()).logIn();
    }

    @Override
    public void onNotesDeleted() {
        // The view model has just cleared the selection, so the delete item must go.
        getActivity().supportInvalidateOptionsMenu();
        reload();
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> handler) {
        // A toggle can move the selection between empty and not empty, which decides whether
        // delete shows.
        getActivity().supportInvalidateOptionsMenu();
    }

    /** Deletion is confirmed with the menu's delete action, not through the handler. */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> handler) {
    }
}
