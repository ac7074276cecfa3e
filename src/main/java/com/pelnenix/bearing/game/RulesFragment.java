/*
 * RulesFragment is a rules tab with a "learn more" button. A click reads a page id from the sync
 * task's value store on a pool thread and looks up that page's HTML in the sync data map. When the
 * page is found, the HTML is turned into styled text and opened as a web-content screen through
 * the parent GameFragment. When it is not found, nothing happens.
 */
package com.pelnenix.bearing.game;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

public class RulesFragment extends BaseGameFragment {
    /**
     * Read from the application context when the class loads, and the same string is used as the
     * detail screen's title.
     */
    public static final String TITLE = ApplicationDelegate.getContext().getResources().getString(R.string.game_rules_title);

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rulesPage = inflater.inflate(com.pelnenix.app0V0rELgfuM.R.layout.game_page_layout, container, false);

        // The button listener is wired before the view is returned, so the button works as soon as
        // the page is shown.
        initLearnMoreButton(rulesPage);

        return rulesPage;
    }

    @Override String getTitle() {
        return TITLE;
    }

    private void initLearnMoreButton(View rulesPage) {
        Button learnMore = (Button) rulesPage.findViewById(com.pelnenix.app0V0rELgfuM.R.id.learn_more_button);
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                loadRulesPageDetail();
            }
        });
    }

    private void loadRulesPageDetail() {
        new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void... params) {
                // Without stored values this returns null unless a default is given, and the map
                // lookup then runs with a null key.
                String rulesPageId = currentSyncTask.getValueStore().getAsString("game_info.rules_page");
                
                // A missing sync data map yields null, which makes the click do nothing.
                if (currentSyncTask.getSyncDataMap() != null) {
                    return (String) currentSyncTask.getSyncDataMap().get(rulesPageId);
                }

                return null;
            }

            @Override protected void onPostExecute(String downloadedPage) {
                super.onPostExecute(downloadedPage);

                // A page that is absent or has not been synced yet is skipped silently, with no
                // message to the user.
                if (downloadedPage == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                // Html.fromHtml is given the downloaded page only when it is present.
                bundle.putCharSequence(GameFragment.ARGUMENT_URL_CONTENT, Html.fromHtml(downloadedPage));
                // The bundle carries the styled page and title into WebContentFragment.create. The
                // result is added to the parent GameFragment's screen, so this fragment must be
                // nested inside a GameFragment.
                bundle.putCharSequence(GameFragment.ARGUMENT_TITLE, getString(R.string.game_rules_title));

                ((GameFragment) RulesFragment.this.getParentFragment()).getGameFragmentScreen().addScreen(WebContentFragment.create(bundle));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
