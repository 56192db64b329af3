/*
 * Stand-in for the SimpleSearchView library, which no registry here serves: a search bar with a
 * real text field. The menu item opens it; closing it clears the text (reported as cleared) and
 * hides it. Each edit of the text reaches onQueryTextChange, the keyboard's action
 * onQueryTextSubmit.
 */
package com.ferfalk.simplesearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class SimpleSearchView extends FrameLayout {
    private final EditText editText;
    private boolean searchOpen = true;
    private boolean clearing = false;
    private SearchViewListener searchViewListener;
    private OnQueryTextListener queryTextListener;

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();

        void onSearchViewShownAnimation();

        void onSearchViewClosedAnimation();
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);

        boolean onQueryTextCleared();
    }

    public SimpleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener == null) {
                    return;
                }
                if (clearing) {
                    queryTextListener.onQueryTextCleared();
                } else {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) ->
                queryTextListener != null && queryTextListener.onQueryTextSubmit(editText.getText().toString()));
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /** The item opens the search. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    private void showSearch() {
        searchOpen = true;
        setVisibility(VISIBLE);
        editText.requestFocus();
        if (searchViewListener != null) {
            // Both callbacks fire at once here, with no animation between them, whereas the
            // library reveals the view with an animation and reports the animation callback when
            // it ends.
            searchViewListener.onSearchViewShown();
            searchViewListener.onSearchViewShownAnimation();
        }
    }

    public void closeSearch() {
        clearing = true;
        editText.setText("");
        clearing = false;
        searchOpen = false;
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
            searchViewListener.onSearchViewClosedAnimation();
        }
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        this.queryTextListener = listener;
    }
}
