/*
 * Shows the live channels stored in the local database, one category at a time, with a side panel
 * of categories, a tab for the favorites fragment, a search overlay and a parental lock on some
 * categories. Loading is a chain of background reads and UI-thread steps. initCategories reads the
 * categories and puts a synthetic "all" entry first. applyCategories sets categoryId and calls
 * carregarCanais. queryChannels then reads the channels, and onChannelsLoaded refills liveChannels
 * and the adapter. Selection state lives in position and categoryId, and the "mode_view"
 * preference picks a grid (0) or a single column (1). Two local broadcasts keep the list in step
 * with other screens: favorite changes refresh one row, and "UPDATE_GENERAL" re-applies the view
 * mode.
 */
package com.torvotra.netplay.activities.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaos.view.PinView;
import com.torvotra.netplay.R;
import com.torvotra.netplay.adapter.CanaisAdapter;
import com.torvotra.netplay.adapter.LiveCategoriesAdapter;
import com.torvotra.netplay.adapter.parental.LiveCatParentalAdapter;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.fragments.mobile.CanaisFavFragment;
import com.torvotra.netplay.interfaces.CanaisListener;
import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.models.LiveCategory;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.utils.Utils;
import com.ferfalk.simplesearchview.SimpleSearchView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Is the listener for both lists: LiveCategoriesAdapter reports category taps to CategoryListener,
 * and the main CanaisAdapter reports channel taps to CanaisListener.
 */
public class CanaisActivity2 extends AppCompatActivity implements CategoryListener, CanaisListener {
    private List<LiveCategory> liveCategories;
    /**
     * Holds "all" for the synthetic first category, or the id of the category whose channels are
     * shown. applyCategories sets it first, and the worker in queryChannels reads it.
     */
    private String categoryId;
    /**
     * adapter is built once, on the first channel load, and then reused through updateData.
     * search_canais_adapter is rebuilt for every search result.
     */
    private CanaisAdapter adapter, search_canais_adapter;
    private MaterialButton btnCategories;
    private TabLayout tabs2;
    private LinearLayout btn_toggle_rv, container_search_info, container_search_noresult;
    private ConstraintLayout containerCategories;
    private RecyclerView rvCategories, rvCanais, rv_search;
    private ImageView icon_toggle_tv;
    private int position = 0, flSearchVisibility, rlMainVisibility;
    private RelativeLayout rvMain;
    private FrameLayout flSearch;
    private Executor executor;
    private ExecutorService searchExecutor;
    private SharedPreferences sharedPreferences;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * The main adapter is built on liveChannels, which is cleared and refilled in place, so its
     * indices match adapter positions for updateItem. canais is replaced by each search result.
     */
    private List<LiveChannel> liveChannels = new ArrayList<>(), canais = new ArrayList<>();
    private AppDatabase db;
    private SimpleSearchView searchView;
    private MenuItem item;
    private boolean ischannel = false;

    /**
     * When a favorite flag changes elsewhere, refreshes the matching row so its favorite state
     * redraws.
     */
    private BroadcastReceiver favStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FAV_STATUS_CHANGED")) {
                String stream_id = intent.getStringExtra("stream_id");
                updateItem(stream_id);
            }
        }
    };

    /**
     * Acts only when a broadcast carries ischannel=true and also has an "isplayer" extra. The
     * toggle button's own broadcast has no "isplayer" extra, so this screen does not re-apply its
     * own toggle.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("UPDATE_GENERAL")) {
                if (intent.hasExtra("ischannel")) {
                    ischannel = intent.getBooleanExtra("ischannel", false);
                    if (ischannel) {
                        if (intent.hasExtra("isplayer")) {
                            updateModeView();
                            // Resets the flag so that a later broadcast must set it again.
                            ischannel = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Converts the screen width to dp and divides it by the wanted column width. For example, 1080
     * px at density 3 is 360 dp, and 360/120 gives 3 columns.
     */
    public static int calculateNoOfColumns(Context context, float columnWidthDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        // Adding 0.5 before the int cast rounds to the nearest whole number. For example, 420 dp
        // gives 3.5 + 0.5 = 4 columns, while 400 dp gives 3.33 + 0.5, which truncates to 3.
        return (int) (screenWidthDp / columnWidthDp + 0.5);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conteudos_mobile2);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);

        // This preferences file holds mode_view, parental_password, parental_question,
        // parental_answer and use_fingerprint, all of which this screen reads.
        sharedPreferences = getSharedPreferences("netplay", Context.MODE_PRIVATE);

        btnCategories = findViewById(R.id.btn_categories);
        rvCategories = findViewById(R.id.rv_categories);
        rvCanais = findViewById(R.id.rv_conteudos);
        btn_toggle_rv = findViewById(R.id.btn_extra);
        icon_toggle_tv = findViewById(R.id.icon_button_extra);
        rvMain = findViewById(R.id.relativeLayout);


        flSearch = findViewById(R.id.fl_search);
        searchView = findViewById(R.id.searchView);
        searchView.setHint("Pesquise por canais...");
        ((TextView) findViewById(R.id.tv_search_info)).setText("Pesquise por todas as transmissões ao vivo na sua playlist.");
        // Starts with the search closed, so rvMain is the visible content.
        searchView.closeSearch();
        container_search_info = findViewById(R.id.container_search_info);
        container_search_noresult = findViewById(R.id.container_search_noresult);

        rv_search = findViewById(R.id.rv_search);

        FloatingActionButton fab = findViewById(R.id.fab_close_categories);

        fab.setOnClickListener(v -> hideCategoriesPanel(
                CanaisActivity2.this, v));

        // Flips mode_view between 0 (grid with computed columns, list icon) and 1 (one column,
        // grid icon), and stores the choice. The adapter is set again so every holder rebinds with
        // the new layout.
        btn_toggle_rv.setOnClickListener(v -> {
            if (adapter.getModeView() == 0) {
                adapter.setModeView(1);
                helpers.ViewHelpers.setColumns(1, rvCanais);
                sharedPreferences.edit().putInt("mode_view", 1).apply();
                icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mode_grid));
                rvCanais.setAdapter(adapter);
            } else if (adapter.getModeView() == 1) {
                adapter.setModeView(0);
                sharedPreferences.edit().putInt("mode_view", 0).apply();
                helpers.ViewHelpers.setColumns(calculateNoOfColumns(this, 120), rvCanais);
                icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bottom_menu));
                rvCanais.setAdapter(adapter);
            }
            // Tells other screens listening for UPDATE_GENERAL that the channel view mode changed.
            // This screen's receiver ignores it because there is no "isplayer" extra.
            Intent intent = new Intent("UPDATE_GENERAL").putExtra("ischannel", true);
            LocalBroadcastManager.getInstance(CanaisActivity2.this).sendBroadcast(intent);
        });

        // Calcular o número de colunas com base no tamanho mínimo da largura desejada
        int columns = calculateNoOfColumns(this, 120);

        // Configurar o RecyclerView com GridLayoutManager
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        rvCanais.setLayoutManager(gridLayoutManager);

        containerCategories = findViewById(R.id.container_categories);

        btnCategories.setOnClickListener(v -> showCategoriesPanel(CanaisActivity2.this, v));

        tabs2 = findViewById(R.id.tabs2);

        // Is final because the tab listener below toggles it.
        final View fragmentContainer = findViewById(R.id.fragmentContainer);

        rvCanais.setVisibility(View.VISIBLE);
        btnCategories.setVisibility(View.VISIBLE);

        // Puts the favorites fragment in place once. After that, the tabs only change the
        // container's visibility.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, new CanaisFavFragment())
                .commit();

        toolbar.setNavigationIconTint(getResources().getColor(R.color.secondaryDark));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // requireNonNull throws if no action bar was set.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        db = AppDatabase.getInstance(this);

        // Tab 0 shows the channel grid and the category button. Tab 1 shows the favorites fragment
        // and hides the search menu item. The item can still be null if the menu has not been
        // created yet.
        tabs2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Obtém o índice da tab selecionada
                int selectedTabIndex = tabs2.getSelectedTabPosition();

                // Define a visibilidade do fragmentContainer com base na tab selecionada
                switch (selectedTabIndex) {
                    case 0:
                        if (item != null) {
                            item.setVisible(true);
                        }
                        rvCanais.setVisibility(View.VISIBLE);
                        fragmentContainer.setVisibility(View.GONE);
                        btnCategories.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        if (item != null) {
                            item.setVisible(false);
                        }
                        rvCanais.setVisibility(View.GONE);
                        fragmentContainer.setVisibility(View.VISIBLE);
                        btnCategories.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Starts the load chain: first the categories, then the first category's channels.
        initCategories();

        // The search overlay and the main layout replace each other, so only one of them is
        // visible at a time.
        searchView.setOnSearchViewListener(new SimpleSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                rvMain.setVisibility(View.GONE);
                flSearch.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchViewShownAnimation() {
            }

            @Override
            public void onSearchViewClosedAnimation() {
            }

            @Override
            public void onSearchViewClosed() {
                flSearch.setVisibility(View.GONE);
                rvMain.setVisibility(View.VISIBLE);
            }
        });

        searchView.setOnQueryTextListener(new SimpleSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard. Results already come from onQueryTextChange,
                // and returning true marks the submit as handled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The previous keystroke's executor is shut down and this search runs on a new
                // one. Searches can finish out of order, so only the newest one's results are
                // shown.
                getSearchExecutor().shutdown();
                ExecutorService search = getSearchExecutor();
                search.execute(() -> {
                    // Wraps the text in % on both sides, so a name matches if it contains the text
                    // anywhere. For example, "esp" becomes "%esp%".
                    List<LiveChannel> found = db.liveChannelDao().searchByName("%" + newText.toString() + "%");
                    // An empty query would become "%%" and match every channel, so the result is
                    // emptied to show the info panel instead.
                    if (newText.toString().isEmpty()) {
                        found.clear();
                    }
                    runOnUiThread(() -> {
                        // This is an identity check against the field. The field changes only when
                        // a newer keystroke or a clear shuts the executor down and
                        // getSearchExecutor makes a new one.
                        if (search != searchExecutor) {
                            return;
                        }
                        canais = found;
                        // These two checks give three states. Empty text shows the info panel.
                        // Text with no match shows the no-result panel. Text with matches hides
                        // both panels.
                        if (canais.isEmpty() && !newText.toString().isEmpty()) {
                            container_search_info.setVisibility(View.GONE);
                            container_search_noresult.setVisibility(View.VISIBLE);
                        } else {
                            container_search_noresult.setVisibility(View.GONE);
                        }
                        if (canais.isEmpty() && newText.toString().isEmpty()) {
                            container_search_noresult.setVisibility(View.GONE);
                            container_search_info.setVisibility(View.VISIBLE);
                        } else {
                            container_search_info.setVisibility(View.GONE);
                        }

                        // Each search hit can come from any category, so each tap checks the
                        // parental status of that channel's own category before opening it.
                        search_canais_adapter = new CanaisAdapter(CanaisActivity2.this, canais, new CanaisListener() {
                            @Override
                            public void CanaisClickListener(LiveChannel channel) {
                                checkIsParental(channel.getCategory_id(), isParental -> {
                                    if (isParental) {
                                        Utils.authenticateParental(CanaisActivity2.this, channel, null, null, channel.getCategory_id());
                                    } else {
                                        Utils.loadAction(CanaisActivity2.this, channel, null, null, channel.getCategory_id());
                                    }
                                });
                            }
                        });
                        // Copies the main list's stored view mode to the search list. Any value
                        // other than 0 or 1 leaves the layout unchanged.
                        if (sharedPreferences.getInt("mode_view", 0) == 0) {
                            helpers.ViewHelpers.setColumns(calculateNoOfColumns(CanaisActivity2.this, 120), rv_search);
                            search_canais_adapter.setModeView(0);
                        } else if (sharedPreferences.getInt("mode_view", 0) == 1) {
                            search_canais_adapter.setModeView(1);
                            helpers.ViewHelpers.setColumns(1, rv_search);
                        }
                        // The lock indicator is turned on because search results span every
                        // category.
                        search_canais_adapter.setParentalIndicator(true);
                        rv_search.setAdapter(search_canais_adapter);
                    });
                });
                return false;
            }

            @Override
            public boolean onQueryTextCleared() {
                // Shutting down makes a new executor for this task. Any older keystroke that is
                // still running then fails its executor check, so its results are dropped.
                getSearchExecutor().shutdown();
                getSearchExecutor().execute(() -> {
                    // Empties the current result list, and the new adapter below is built on that
                    // empty list.
                    canais.clear();
                    runOnUiThread(() -> {
                        container_search_noresult.setVisibility(View.GONE);
                        container_search_info.setVisibility(View.VISIBLE);
                        // The activity itself is the listener here, although the list is empty
                        // when this adapter is set.
                        search_canais_adapter = new CanaisAdapter(CanaisActivity2.this, canais, CanaisActivity2.this);

                        // Calcular o número de colunas com base no tamanho mínimo da largura desejada
                        if (sharedPreferences.getInt("mode_view", 0) == 0) {
                            helpers.ViewHelpers.setColumns(calculateNoOfColumns(CanaisActivity2.this, 120), rv_search);
                            search_canais_adapter.setModeView(0);
                        } else if (sharedPreferences.getInt("mode_view", 0) == 1) {
                            search_canais_adapter.setModeView(1);
                            helpers.ViewHelpers.setColumns(1, rv_search);
                        }
                        rv_search.setAdapter(search_canais_adapter);
                    });
                });
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search before leaving the screen.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * oldPosition is the category row to highlight again if the dialog is cancelled. newPosition
     * and category are what loadCategoryParental opens once the PIN is right.
     */
    public void showPinDialog(int oldPosition, int newPosition, LiveCategory category) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CanaisActivity2.this, R.style.DialogTransparent);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_parental_pin, null);

        final PinView pinView = rootView.findViewById(R.id.pinview);
        ConstraintLayout showpin_bg = rootView.findViewById(R.id.showpin_bg);
        MaterialButton btn_forgot_pass = rootView.findViewById(R.id.btn_forgot_pass);

        builder.setView(rootView);
        final AlertDialog dialog = builder.create();

        // The window exists once create() has run, so the dim amount can be set before show().
        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();

        // Tapping the backdrop cancels the dialog, which runs the cancel listener below.
        showpin_bg.setOnClickListener(v -> {
            dialog.cancel();
        });
        showpin_bg.setOnClickListener(v -> {
            dialog.cancel();
        });

        // cancel() runs the cancel listener first, which reverts the highlighted category, and
        // then the recovery dialog opens.
        btn_forgot_pass.setOnClickListener(v -> {
            dialog.cancel();
            showForgotPassDialog();
        });

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks on every keystroke. A match opens the category at once. A mismatch shows
                // an error only at full length. For example, with a stored "1234", typing "12"
                // shows nothing, and "1235" shows "Pin incorreto".
                String enteredPin = pinView.getText().toString();
                if (enteredPin.equals(sharedPreferences.getString("parental_password", ""))) {
                    loadCategoryParental(category, newPosition);
                    // dismiss() does not fire the cancel listener, so a correct PIN keeps the new
                    // selection.
                    dialog.dismiss();
                } else if (enteredPin.length() == 4 && !enteredPin.equals(sharedPreferences.getString("parental_password", ""))) {
                    pinView.setError("Pin incorreto");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs on backdrop tap, on the back key and on "forgot" after cancel(). It closes the
        // panel, hands focus back to the channel grid, and re-highlights oldPosition because the
        // tapped category was never opened.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                containerCategories.setVisibility(View.GONE);
                btnCategories.setVisibility(View.VISIBLE);
                rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                if (rvCategories.getAdapter() != null) {
                    ((LiveCategoriesAdapter) rvCategories.getAdapter()).setSelectedPosition(oldPosition);
                }
            }
        });
    }

    /**
     * Shows the stored recovery question. A correct answer fills the four code views with the
     * stored PIN, one character each.
     */
    public void showForgotPassDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(CanaisActivity2.this, R.style.DialogTransparent);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_recovery_parental, null);

        TextView tv_code1 = rootView.findViewById(R.id.tv_code_1);
        TextView tv_code2 = rootView.findViewById(R.id.tv_code_2);
        TextView tv_code3 = rootView.findViewById(R.id.tv_code_3);
        TextView tv_code4 = rootView.findViewById(R.id.tv_code_4);

        TextView tv_question = rootView.findViewById(R.id.tv_question);
        TextInputEditText et_response = rootView.findViewById(R.id.et_response);
        MaterialButton btn_show_pass = rootView.findViewById(R.id.btn_showpass);
        MaterialButton btn_close = rootView.findViewById(R.id.dialog_close);

        builder.setView(rootView);
        final AlertDialog dialog = builder.create();

        dialog.getWindow().setDimAmount(0.5f);
        dialog.show();

        tv_question.setText(sharedPreferences.getString("parental_question", ""));

        btn_show_pass.setOnClickListener(v -> verifyRecoveryAnswer(CanaisActivity2.this, et_response, tv_code1, tv_code2,
                tv_code3, tv_code4, v));
        btn_close.setOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Uses strong biometrics only when the use_fingerprint preference is on and the device reports
     * that it can authenticate that way. Every other path goes to the PIN dialog.
     */
    public void authenticateParental(int oldPosition, int newPosition, LiveCategory category) {
        // The main-thread executor means the prompt callbacks run on the UI thread.
        executor = ContextCompat.getMainExecutor(CanaisActivity2.this);
        biometricPrompt = new BiometricPrompt(CanaisActivity2.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        showPinDialog(oldPosition, newPosition, category);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        CanaisActivity2.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadCategoryParental(category, newPosition);
                            }
                        });
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The prompt stays open for another try. Its "Digitar PIN" button and a
                        // lockout reach the PIN dialog through onAuthenticationError.
                        super.onAuthenticationFailed();
                    }
                });

        // When only biometric authenticators are allowed, the prompt needs a negative button text.
        // That button is the route to the PIN.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Autenticação Biométrica")
                .setSubtitle("Toque no sensor de biometria")
                .setNegativeButtonText("Digitar PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();

        if (sharedPreferences.getBoolean("use_fingerprint", false)) {
            if (BiometricManager.from(CanaisActivity2.this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                biometricPrompt.authenticate(promptInfo);
            } else {
                showPinDialog(oldPosition, newPosition, category);
            }
        } else {
            showPinDialog(oldPosition, newPosition, category);
        }
    }

    /**
     * A new single-thread executor is made per call and shut down once its query is queued.
     * categoryId is read when queryChannels runs, so it uses whatever category is current at that
     * moment.
     */
    private void carregarCanais() {
        // shutdown() does not cancel the queued query. It only lets the thread end once that query
        // finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> queryChannels(this));
        executor.shutdown();
    }

    /**
     * Looks up the first channel with this stream id in the current list and redraws that row. It
     * does nothing before the first load or when the channel belongs to another category.
     */
    private void updateItem(String contentId) {
        if (adapter != null) {
            for (int i = 0; i < liveChannels.size(); i++) {
                if (liveChannels.get(i).getStream_id().equals(contentId)) {
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Re-applies the stored mode when another screen has changed it. It writes the same value
     * back, updates the icon, and sets the adapter again so the holders rebind.
     */
    public void updateModeView() {
        if (adapter != null && rvCanais != null && sharedPreferences != null) {
            if (sharedPreferences.getInt("mode_view", 0) == 0) {
                adapter.setModeView(0);
                sharedPreferences.edit().putInt("mode_view", 0).apply();
                helpers.ViewHelpers.setColumns(calculateNoOfColumns(this, 120), rvCanais);
                icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bottom_menu));
                rvCanais.setAdapter(adapter);
            } else if (sharedPreferences.getInt("mode_view", 0) == 1) {
                adapter.setModeView(1);
                helpers.ViewHelpers.setColumns(1, rvCanais);
                sharedPreferences.edit().putInt("mode_view", 1).apply();
                icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mode_grid));
                rvCanais.setAdapter(adapter);
            }
        }
    }

    /**
     * Runs the database lookup on a one-off worker thread and posts the answer to the main looper,
     * so the listener can touch views directly.
     */
    public void checkIsParental(String category_id, final LiveCatParentalAdapter.OnCheckCompleteListener listener) {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        thread.execute(() -> {
            boolean result = db.parentalLivesDao().categoryExists(category_id);
            handler.post(() -> listener.onComplete(result));
        });
        thread.shutdown();
    }

    /** The search executor; after it is shut down, the next call makes a new one. */
    public ExecutorService getSearchExecutor() {
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = Executors.newSingleThreadExecutor();
        }
        return searchExecutor;
    }

    /**
     * Handles three cases after the parental lookup. Tapping the open category just closes the
     * panel. A locked category closes the panel and asks for authentication. Any other category
     * opens at once.
     */
    @Override
    public void CategoryClickListener(LiveCategory liveCategory, final int newPosition) {
        checkIsParental(liveCategory.getCategory_id(), new LiveCatParentalAdapter.OnCheckCompleteListener() {
            @Override
            public void onComplete(boolean result) {
                // position still holds the open category here, because it is only updated after a
                // switch.
                if (newPosition == position) {
                    containerCategories.setVisibility(View.GONE);
                    btnCategories.setVisibility(View.VISIBLE);
                    rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    return;
                }
                if (result) {
                    containerCategories.setVisibility(View.GONE);
                    rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    btnCategories.setVisibility(View.VISIBLE);
                    // The current position is passed as oldPosition, so a cancelled PIN puts the
                    // highlight back on the category that is still open.
                    authenticateParental(position, newPosition, liveCategory);
                } else {
                    // position and categoryId must be set before carregarCanais, because its
                    // worker reads categoryId when it runs.
                    position = newPosition;
                    categoryId = liveCategory.getCategory_id();
                    rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    carregarCanais();
                    containerCategories.setVisibility(View.GONE);
                    btnCategories.setVisibility(View.VISIBLE);
                    // Drops one leading space before removing emojis. For example, " Esportes"
                    // becomes "Esportes" on the button.
                    if (liveCategory.getCategory_name().startsWith(" ")) {
                        btnCategories.setText(removeEmojis(liveCategory.getCategory_name().substring(1)));
                    } else {
                        btnCategories.setText(removeEmojis(liveCategory.getCategory_name()));
                    }
                }
            }
        });

    }

    /**
     * Is called once authentication succeeds. It switches category exactly as an unlocked tap
     * does.
     */
    public void loadCategoryParental(LiveCategory category, int newPosition) {
        position = newPosition;
        categoryId = category.getCategory_id();
        rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        carregarCanais();
        containerCategories.setVisibility(View.GONE);
        btnCategories.setVisibility(View.VISIBLE);
        if (category.getCategory_name().startsWith(" ")) {
            btnCategories.setText(removeEmojis(category.getCategory_name().substring(1)));
        } else {
            btnCategories.setText(removeEmojis(category.getCategory_name()));
        }
    }

    @Override
    public void CanaisClickListener(LiveChannel liveChannel) {
        // In "all", channels come from every category, so each tap checks that channel's own
        // category. A specific category was already checked or unlocked when it was chosen, so its
        // channels play directly.
        if (categoryId.equals("all")) {
            checkIsParental(liveChannel.getCategory_id(), isParental -> {
                if (isParental) {
                    Utils.authenticateParental(CanaisActivity2.this, liveChannel, null, null, "all");
                } else {
                    Utils.loadAction(CanaisActivity2.this, liveChannel, null, null, "all");
                }
            });
        } else {
            if (liveChannel != null) {
                // Starts playback as type "live" with the channel's stream id, a start of 0, and
                // the open category.
                Utils.initializePlayer(CanaisActivity2.this, "live", liveChannel, null, null, liveChannel.getStream_id(), null, 0L, categoryId);
            }
        }
    }

    /**
     * Reads the categories off the UI thread. applyCategories takes over on the UI thread.
     */
    public void initCategories() {
        Executors.newSingleThreadExecutor().execute(() -> loadAllCategories(this));
    }

    private static void loadAllCategories(CanaisActivity2 canaisActivity) {
        LiveCategory liveCategory = new LiveCategory();
        liveCategory.setCategory_id("all");
        liveCategory.setCategory_name("Todos");

        ArrayList<LiveCategory> list = new ArrayList<>();
        list.add(liveCategory);
        list.addAll(canaisActivity.db.liveCategoryDao().getAll());

        // Views may only be touched on the UI thread, so the list is handed over there.
        canaisActivity.runOnUiThread(() -> applyCategories(canaisActivity, list));
    }

    private static void applyCategories(CanaisActivity2 canaisActivity, ArrayList<LiveCategory> liveCategories) {
        canaisActivity.rvCategories.setLayoutManager(new LinearLayoutManager(canaisActivity, LinearLayoutManager.VERTICAL, false));
        canaisActivity.rvCategories.setAdapter(new LiveCategoriesAdapter(canaisActivity, liveCategories, canaisActivity));
        if (liveCategories.get(0).getCategory_name().startsWith(" ")) {
            canaisActivity.btnCategories.setText(removeEmojis(liveCategories.get(0).getCategory_name().substring(1)));
        } else {
            canaisActivity.btnCategories.setText(removeEmojis(liveCategories.get(0).getCategory_name()));
        }
        canaisActivity.categoryId = liveCategories.get(0).getCategory_id();
        canaisActivity.carregarCanais();
        // After 100 ms it scrolls to the selected row. After another 50 ms it focuses that row if
        // it has been laid out; if not, it smooth-scrolls there without focusing.
        canaisActivity.rvCategories.postDelayed(new Runnable() {
            @Override
            public void run() {
                canaisActivity.rvCategories.scrollToPosition(canaisActivity.position);
                canaisActivity.rvCategories.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder viewHolder = canaisActivity.rvCategories.findViewHolderForAdapterPosition(canaisActivity.position);
                        if (viewHolder != null) {
                            viewHolder.itemView.requestFocus();
                        } else {
                            canaisActivity.rvCategories.smoothScrollToPosition(canaisActivity.position);
                        }
                    }
                }, 50);
            }
        }, 100);
    }

    /**
     * Runs on the carregarCanais worker. "all" reads every channel, and any other id reads only
     * that category's channels.
     */
    private void queryChannels(CanaisActivity2 canaisActivity) {
        List<LiveChannel> list;
        if (canaisActivity.categoryId.equals("all")) {
            list = canaisActivity.db.liveChannelDao().getAll();
        } else {
            list = canaisActivity.db.liveChannelDao().getChannelsByCategoryId(canaisActivity.categoryId);
        }
        canaisActivity.runOnUiThread(() -> onChannelsLoaded(canaisActivity, list));
    }

    /**
     * Copies the result into liveChannels in place. The first load builds the adapter and applies
     * the stored view mode. Later loads only push the new data.
     */
    private static void onChannelsLoaded(CanaisActivity2 canaisActivity, List<LiveChannel> channels) {
        canaisActivity.liveChannels.clear();
        canaisActivity.liveChannels.addAll(channels);
        if (canaisActivity.adapter == null) {
            canaisActivity.adapter = new CanaisAdapter(canaisActivity, canaisActivity.liveChannels, canaisActivity);
            // The lock indicator is shown only in "all", since a specific category has already
            // passed the parental check.
            canaisActivity.adapter.setParentalIndicator(canaisActivity.categoryId.equals("all"));
            // Verifica o modo de visualização e ajusta o gerenciador de layout
            if (canaisActivity.sharedPreferences.getInt("mode_view", 0) == 0) {
                int columns = calculateNoOfColumns(canaisActivity, 120);
                canaisActivity.adapter.setModeView(0);
                helpers.ViewHelpers.setColumns(columns, canaisActivity.rvCanais);
                canaisActivity.icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(canaisActivity, R.drawable.ic_bottom_menu));
            } else if (canaisActivity.sharedPreferences.getInt("mode_view", 0) == 1) {
                canaisActivity.adapter.setModeView(1);
                helpers.ViewHelpers.setColumns(1, canaisActivity.rvCanais);
                canaisActivity.icon_toggle_tv.setImageDrawable(ContextCompat.getDrawable(canaisActivity, R.drawable.ic_mode_grid));
            }
            canaisActivity.rvCanais.setAdapter(canaisActivity.adapter);
        } else {
            canaisActivity.adapter.setParentalIndicator(canaisActivity.categoryId.equals("all"));
            canaisActivity.adapter.updateData(canaisActivity.liveChannels);
        }
        // Uses the same delayed scroll-then-focus pattern as the category list, aimed at the first
        // channel, so each newly loaded category starts at the top.
        canaisActivity.rvCanais.postDelayed(new Runnable() {
            @Override
            public void run() {
                canaisActivity.rvCanais.scrollToPosition(0);
                canaisActivity.rvCanais.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder viewHolder = canaisActivity.rvCanais.findViewHolderForAdapterPosition(0);
                        if (viewHolder != null) {
                            viewHolder.itemView.requestFocus();
                        } else {
                            canaisActivity.rvCanais.smoothScrollToPosition(0);
                        }
                    }
                }, 50);
            }
        }, 100);
    }

    /**
     * Removes each run of characters in the listed symbol classes and code-point ranges. Spaces
     * are kept, and the result is not trimmed.
     */
    public static String removeEmojis(String input) {
        return input.replaceAll("[\\p{InEmoticons}\\p{So}\\p{Cn}\\x{1F600}-\\x{1F64F}\\x{1F300}-\\x{1F5FF}\\x{1F680}-\\x{1F6FF}\\x{2600}-\\x{26FF}\\x{2700}-\\x{27BF}\\x{1F1E6}-\\x{1F1FF}\\x{1F900}-\\x{1F9FF}\\x{1FA70}-\\x{1FAFF}\\x{1F018}-\\x{1F270}\\x{238C}-\\x{2454}]+", "");
    }

    /**
     * Closes the panel and lets the channel grid's children take focus again.
     */
    private static void hideCategoriesPanel(CanaisActivity2 canaisActivity, View view) {
        canaisActivity.containerCategories.setVisibility(View.GONE);
        canaisActivity.btnCategories.setVisibility(View.VISIBLE);
        canaisActivity.rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Brings the current category row into focus after the same 100 ms and 50 ms delays. The
     * button becomes INVISIBLE, so it keeps its space in the layout. The channel grid is kept from
     * taking focus while the panel is open.
     */
    private static void showCategoriesPanel(CanaisActivity2 canaisActivity, View view) {
        canaisActivity.rvCategories.postDelayed(new Runnable() {
            @Override
            public void run() {
                canaisActivity.rvCategories.scrollToPosition(canaisActivity.position);
                canaisActivity.rvCategories.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder viewHolder = canaisActivity.rvCategories.findViewHolderForAdapterPosition(canaisActivity.position);
                        if (viewHolder != null) {
                            viewHolder.itemView.requestFocus();
                        } else {
                            canaisActivity.rvCategories.smoothScrollToPosition(canaisActivity.position);
                        }
                    }
                }, 50);
            }
        }, 100);
        canaisActivity.btnCategories.setVisibility(View.INVISIBLE);
        canaisActivity.containerCategories.setVisibility(View.VISIBLE);
        // FOCUS_BLOCK_DESCENDANTS already includes the bits of FOCUS_AFTER_DESCENDANTS, so the
        // combined value blocks focus into the grid.
        canaisActivity.rvCanais.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS | ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * An empty answer gets "Campo obrigatório", and a wrong one gets "Resposta incorreta". Only a
     * matching answer reveals the code.
     */
    private static void verifyRecoveryAnswer(CanaisActivity2 canaisActivity, TextInputEditText textInputEditText, TextView tvCode1, TextView tvCode2, TextView tvCode3, TextView tvCode4, View view) {
        if (helpers.ViewHelpers.isEmpty(textInputEditText)) {
            textInputEditText.setError("Campo obrigatório");
            return;
        }
        if (!helpers.ViewHelpers.textEquals(textInputEditText, canaisActivity.sharedPreferences.getString("parental_answer", ""))) {
            textInputEditText.setError("Resposta incorreta");
            return;
        }
        if (helpers.ViewHelpers.textEquals(textInputEditText, canaisActivity.sharedPreferences.getString("parental_answer", ""))) {
            String parentalPassword = canaisActivity.sharedPreferences.getString("parental_password", "");
            // Puts one character of the stored PIN in each view, from position 0 through 3.
            tvCode1.setText(parentalPassword.substring(0, 1));
            tvCode2.setText(parentalPassword.substring(1, 2));
            tvCode3.setText(parentalPassword.substring(2, 3));
            tvCode4.setText(parentalPassword.substring(3, 4));
        }
    }

    /**
     * Keeps the search item so the tab listener can hide it on the favorites tab. Linking it to
     * the search view makes the toolbar action open the search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the main.xml menu resource
        getMenuInflater().inflate(R.menu.main, menu);

        // Use findItem to get the MenuItem and set it on the SimpleSearchView
        item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow goes through onBackPressed, so it also closes an open search
        // before leaving the screen.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistered first, so each receiver is registered once however often the screen resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(favStatusReceiver, new IntentFilter("FAV_STATUS_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE_GENERAL"));
    }

    @Override
    protected void onDestroy() {
        // Stops both receivers so no broadcast reaches this screen after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        // Stops the search executor from taking new tasks. The field can be null if no search was
        // ever typed.
        if (searchExecutor != null) {
            searchExecutor.shutdown();
        }
        super.onDestroy();
    }
}
