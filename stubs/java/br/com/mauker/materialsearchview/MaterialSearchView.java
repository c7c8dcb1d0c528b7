// Stand-in for br.com.mauker.materialsearchview.MaterialSearchView (MaterialSearchView, not served
// by any registry). A small search box shown over the toolbar: an EditText whose changes and IME
// action reach the OnQueryTextListener, and a list of earlier submitted queries (kept in memory)
// filtered by the typed text, and a voice button that asks the hosting activity's speech
// recognizer for a result with REQUEST_VOICE. Hidden until openSearch().
package br.com.mauker.materialsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MaterialSearchView extends FrameLayout {
    /** The request code of the speech recognizer's result, which the hosting activity handles. */
    public static final int REQUEST_VOICE = 42;

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    private final EditText searchText;
    private final ListView suggestionsList;
    private final List<String> history = new ArrayList<>();
    private final List<String> suggestions = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private OnQueryTextListener onQueryTextListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);

        searchText = new EditText(context);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
                filterSuggestions();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                submit();
                return true;
            }
        });
        LinearLayout line = new LinearLayout(context);
        line.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button voice = new Button(context);
        voice.setText("Voice");
        voice.setOnClickListener(v -> ((Activity) getContext()).startActivityForResult(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                REQUEST_VOICE));
        line.addView(voice);
        box.addView(line);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, suggestions);
        suggestionsList = new ListView(context);
        suggestionsList.setAdapter(adapter);
        box.addView(suggestionsList);

        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    /**
     * Sets how dark the tint behind the search box is, from 0 (clear) to 1 (black).
     */
    public void adjustTintAlpha(float alpha) {
        setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionsList.setOnItemClickListener(listener);
    }

    public String getSuggestionAtPosition(int position) {
        return adapter.getItem(position);
    }

    public void setQuery(String query, boolean submit) {
        searchText.setText(query);
        searchText.setSelection(searchText.length());
        if (submit) {
            submit();
        }
    }

    public void openSearch() {
        // Shows the box at once with no animation, unlike the library's openSearch, which plays a
        // reveal animation when animation is turned on.
        setVisibility(VISIBLE);
        filterSuggestions();
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, 0);
    }

    public void closeSearch() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        setVisibility(GONE);
    }

    public boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Keeps the query for the suggestions and hands it to the listener. Unless the listener
     * handles it (returns true), the search closes.
     */
    private void submit() {
        String query = searchText.getText().toString();
        if (query.trim().isEmpty()) {
            return;
        }
        history.remove(query);
        history.add(0, query);
        if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    private void filterSuggestions() {
        String typed = searchText.getText().toString().toLowerCase(Locale.getDefault());
        suggestions.clear();
        for (String query : history) {
            if (query.toLowerCase(Locale.getDefault()).contains(typed)) {
                suggestions.add(query);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
