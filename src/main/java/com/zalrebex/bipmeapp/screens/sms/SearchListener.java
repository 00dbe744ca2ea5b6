/*
 * Callbacks through which SearchPresenter reports key changes, loaded messages, the selected match
 * and the result count.
 */
package com.zalrebex.bipmeapp.screens.sms;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.List;

public interface SearchListener {
    void onKeyChanged(String key);
    void onResultsLoaded(List<ZangiMessage> results);
    void onItemSelected(long messageId, int position, int results_count);
    void onPositionChanged(int resultsCount);
}
