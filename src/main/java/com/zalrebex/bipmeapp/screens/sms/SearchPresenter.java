/*
 * Runs a message search within one conversation and steps through its matches. Changing the key
 * cancels any pending search and resets state and position. searchNext and searchPrevious step
 * within loaded results, or start a query when none is active. A query runs as a SearchTask on the
 * main executor: it finds the matches, loads conversation messages around the first match, then
 * posts to the main thread. There the state becomes COMPLETED and the first or last match is
 * selected. Cancellation is a flag on the task, checked between steps, and is raised by each
 * reset, each new search, the dialog's cancel and cancelAll.
 */
package com.zalrebex.bipmeapp.screens.sms;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrebex.bipmeapp.AppContainer;
import com.zalrebex.bipmeapp.utils.ProgressDialogs;
import com.zalrebex.zangi.AppComponents;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppLogger;

import java.util.List;

class SearchPresenter implements SearchController {

    private Context context;
    private String searchKey;
    /**
     * Index into results. -1 and results.size() are used as starting points just before a step, so
     * the first step lands on a valid index.
     */
    int position;
    /**
     * Assigned only in the main-thread runnable after a successful search; a reset does not clear
     * it.
     */
    List<ZangiMessage> results;
    SearchListener listener;
    String conversationKey;

    private SearchTask currentTask;

    private SearchState state = SearchState.READY_TO_SEARCH;

    final String TAG = SearchPresenter.class.getCanonicalName();

    enum SearchState {
        READY_TO_SEARCH,
        IN_PROGRESS,
        COMPLETED,

    }

    SearchPresenter(Context context, String conversationKey, SearchListener listener) {
        this.context = context;
        this.listener = listener;
        this.conversationKey = conversationKey;

    }

    public String getCurrentSearchKey() {
        return searchKey;
    }

    @Override
    public void setCurrentSearchKey(String key, boolean withQuery) {
        AppLogger.debug(TAG, "setCurrentSearchKey = " + key+ " _withQuery = " + withQuery);

        // TextUtils.equals treats two nulls as equal. Setting the same key again keeps the results
        // and position and sends no onKeyChanged.
        if(!TextUtils.equals(searchKey, key)) {
            searchKey = key;
            resetSearch();
        }

        // withQuery searches backward, so the match at the end of results is selected first.
        if(withQuery) {
            startSearch(getCurrentSearchKey(),false);
        }
    }

    private void resetSearch() {
        cancelPendingSearch();
        setSearchState(SearchState.READY_TO_SEARCH);
        setPosition(0);

        if(listener != null) {
            listener.onKeyChanged(getCurrentSearchKey());
        }
    }

    public boolean isSearching() {
        // IN_PROGRESS counts as searching, so next and previous do not start a second query while
        // one runs; they only step through any existing results.
        return state  == SearchState.COMPLETED || state == SearchState.IN_PROGRESS;
    }

    public void setSearchState(SearchState _state) {
        state = _state;
        AppLogger.debug(TAG,"setSearchState = " + state.toString());
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int anPosition) {
        position = anPosition;
    }

    public List<ZangiMessage> getResults() {
        return results;
    }

    /**
     * Example with 3 results: position 3 becomes 2 and returns true; position 0 becomes -1, is
     * reset to 0 and returns false, so no item is reported.
     */
    private boolean moveToPrevious() {
        boolean canMove = false;

        if( (getResults()!= null) && (!getResults().isEmpty())) {
            position--;
            if( (position >= 0) && (position < getResults().size()) ) {

                canMove = true;
            } else {
                position = 0;
                canMove = false;
            }

        }

        return canMove;
    }

    /**
     * Example with 3 results: position -1 becomes 0 and returns true; position 2 becomes 3, is
     * clamped back to 2 and returns false.
     */
    private boolean moveToNext() {
        boolean canMove = false;

        if( (getResults()!= null) && (!getResults().isEmpty())) {
            position++;
            if( (position >= 0) && (position < getResults().size()) ) {

                canMove = true;
            } else {
                position = getResults().size() - 1;
                canMove = false;
            }

        }

        return canMove;
    }

    @Override
    public void searchPrevious() {

        // When no search is active, Previous starts a query that selects the last match, and Next
        // one that selects the first.
        if(isSearching()) {

            if(moveToPrevious()) {
                long selectedMessageId = getResults().get(getPosition()).getId();
                if(listener != null) {
                    listener.onItemSelected(selectedMessageId, getPosition(), getResults().size());
                }
            }

        } else {
            startSearch(getCurrentSearchKey(), false);
        }
    }

    @Override
    public void searchNext() {
        if(isSearching()) {

            if(moveToNext()) {
                long selectedMessageId = getResults().get(getPosition()).getId();
                if(listener != null) {
                    listener.onItemSelected(selectedMessageId, getPosition(), getResults().size());
                }
            }

        } else {
            startSearch(getCurrentSearchKey(), true);
        }
    }

    private void startSearch(final String query, boolean forward) {
        final boolean nextDirection = forward;
        // A null or empty query does nothing: no dialog, no task, and the state is unchanged.
        if(query != null && !query.isEmpty()) {

            setSearchState(SearchState.IN_PROGRESS);
            final SearchTask task = new SearchTask() {
                @Override
                public void run() {

                    AppLogger.debug(TAG, "sleep START");

                    // The flag is checked before each expensive step and again on the main thread,
                    // since cancelling cannot stop a call already running.
                    if(!isCancelled()) {

                        // Kept by this task until its result is shown, so a superseded task can't
                        // replace the results of a newer key.
                        final List<ZangiMessage> found = AppContainer.getInstance().getMessagingService().searchMessages(query,conversationKey);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        if(null != found && !found.isEmpty()) {
                            // The first match's id is passed as the last argument to
                            // getConversationMessages, so the loaded messages are fetched for that
                            // match.
                            long parentKey = found.get(0).getId();

                            if(!isCancelled()) {

                                AppLogger.debug(TAG, "getConversation start");
                                final List<ZangiMessage> list = AppComponents.getDefault().getMessagingService().getConversationMessages(conversationKey, 50,0, parentKey);
                                AppLogger.debug(TAG, "getConversation end");

                                if(!isCancelled()) {

                                    final Runnable uiR = new Runnable() {
                                        @Override
                                        public void run() {
                                            AppLogger.debug(TAG, "uiR start");
                                            if(!isCancelled()) {
                                                // Set here, on the main thread with the cancel,
                                                // so a cancelled search stays READY_TO_SEARCH; and
                                                // before searchNext/searchPrevious, so isSearching()
                                                // is true and they don't start another query.
                                                setSearchState(SearchState.COMPLETED);
                                                results = found;
                                                if (listener != null) {
                                                    listener.onKeyChanged(query);
                                                }
                                                if (listener != null) {
                                                    listener.onResultsLoaded(list);
                                                }

                                                if (listener != null) {
                                                    listener.onPositionChanged(results.size());
                                                }

                                                // Example with 4 results: forward sets -1, and the
                                                // step lands on index 0; backward sets 4, and the
                                                // step lands on index 3.
                                                if (nextDirection) {
                                                    position = -1;
                                                    searchNext();
                                                } else {
                                                    position = results.size();
                                                    searchPrevious();
                                                }

                                                ProgressDialogs.dismiss();
                                                AppLogger.debug(TAG, "uiR end");
                                            }



                                        }
                                    };

                                    mainHandler.post(uiR);
                                }

                            }
                        } else {
                            // With no matches, only the dialog is dismissed: the state stays
                            // IN_PROGRESS and results keep their previous value.
                            AppLogger.debug(TAG, "null searched start");

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if(!isCancelled()) {
                                        AppLogger.debug(TAG, "null searched end");

                                        ProgressDialogs.dismiss();
                                    }
                                }
                            });


                        }
                    }

                }

            };



            // Cancelling the dialog flags this task and the current one, then returns to
            // READY_TO_SEARCH so the next navigation queries again.
            ProgressDialogs.show(context, "", "Loading...", true,true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    task.setCancelled(true);
                    cancelPendingSearch();
                    ProgressDialogs.dismiss();
                    setSearchState(SearchState.READY_TO_SEARCH);
                }
            });

            // The previous task is flagged before being replaced, so its pending main-thread posts
            // do nothing.
            cancelPendingSearch();
            currentTask = task;
            ZangiApplication.getMainExecutorService().execute(task);
            AppLogger.debug(TAG, "submit");





        }
    }



    /**
     * Inner class, so each task reads the presenter's fields and writes results through it. The
     * cancel flag is the task's only state.
     */
    abstract class SearchTask implements Runnable {
        boolean cancelled = false;

        public boolean isCancelled() {
            return cancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * Only sets the flag; running work stops at its next isCancelled check.
     */
    private void cancelPendingSearch() {
        if(currentTask != null) {
            currentTask.setCancelled(true);
            AppLogger.debug(TAG,"cancelresult");
        }
    }

    /**
     * After the listener is dropped, every later callback is skipped by the null checks. The state
     * and the progress dialog are left as they are.
     */
    @Override
    public void cancelAll() {
        AppLogger.debug(TAG,"cancelAll start");
        cancelPendingSearch();
        if (listener != null) {
            listener.onKeyChanged("");
        }
        listener = null;
        AppLogger.debug(TAG,"cancelAll end");
    }

}
