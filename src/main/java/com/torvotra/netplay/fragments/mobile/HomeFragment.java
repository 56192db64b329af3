/*
 * Shows the mobile home screen. It loads channel, movie and series counts and three horizontal
 * rows from the local database on a background thread, builds a play-history row on each resume,
 * and sets up an optional sports web view. Tapping a row item first checks on a worker thread
 * whether the item's category is in the matching parental table. If it is, the tap goes through a
 * biometric prompt or a PIN dialog; otherwise it goes straight to loadAction(), which plays a live
 * channel or opens a details screen. Two local broadcasts redraw one entry or all rows while the
 * view exists.
 */
package com.torvotra.netplay.fragments.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaos.view.PinView;
import com.torvotra.netplay.R;
import com.torvotra.netplay.activities.mobile.CanaisActivity2;
import com.torvotra.netplay.activities.mobile.DetailsMovieActivity;
import com.torvotra.netplay.activities.mobile.DetailsSerieActivity;
import com.torvotra.netplay.activities.mobile.MoviesActivity2;
import com.torvotra.netplay.activities.mobile.SeriesActivity2;
import com.torvotra.netplay.adapter.CanaisAdapter;
import com.torvotra.netplay.adapter.HistoryAdapter;
import com.torvotra.netplay.adapter.SeriesAdapter;
import com.torvotra.netplay.adapter.VodAdapter;
import com.torvotra.netplay.adapter.parental.LiveCatParentalAdapter;
import com.torvotra.netplay.adapter.parental.SeriesCatParentalAdapter;
import com.torvotra.netplay.adapter.parental.VodCatParentalAdapter;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CanaisListener;
import com.torvotra.netplay.interfaces.SeriesListener;
import com.torvotra.netplay.interfaces.VodListener;
import com.torvotra.netplay.models.LiveChannel;
import com.torvotra.netplay.models.Series;
import com.torvotra.netplay.models.Vod;
import com.torvotra.netplay.utils.Utils;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import helpers.ViewHelpers;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the click listener for all three adapters created in init(), so taps on a row item
 * arrive at CanaisClickListener, VodClickListener or SerieClickListener.
 */
public class HomeFragment extends Fragment implements CanaisListener, VodListener, SeriesListener {

    /**
     * Set in onCreateView before the background load starts, and used later by the three parental
     * checks.
     */
    private AppDatabase db;
    /**
     * Filled by init() from livesCount, moviesCount and seriesCount.
     */
    private TextView tvLivesCount, tvMoviesCount, tvSeriesCount;

    private CardView card_tv, card_movies, card_series;
    /**
     * Holds the whole history section; it is hidden when the stored history is empty and shown
     * otherwise.
     */
    private LinearLayout ll_historyplays;
    /**
     * Preferences file "netplay", read for the fingerprint switch and the parental PIN, question
     * and answer.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Shown from onCreateView until init() finishes.
     */
    private FrameLayout loaderView;

    /**
     * Written by the background load in onCreateView and read on the main thread by init() and
     * updateItem(). They stay null until that load finishes, which is why updateItem() and
     * updateGeneral() first check that a row has an adapter.
     */
    private List<LiveChannel> liveChannels;
    private List<Vod> vodsRecentAdded;
    private List<Series> seriesRecentAdded;

    private RecyclerView rv_lives,rv_historyplays, rv_movies_recent_added, rv_series_recent_added;
    /**
     * Kept as a field, while the movie and series adapters are reached through their
     * RecyclerViews. A non-null value also means the lists have been loaded, because init()
     * creates it only after the load.
     */
    private CanaisAdapter canais_adapter;
    /**
     * Totals written on the background thread and shown by init(); they stay 0 until then.
     */
    private int livesCount = 0;
    private int moviesCount = 0;
    private int seriesCount = 0;

    private View view;
    /**
     * All three are rebuilt on each authenticateParental() call.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * Passes the "stream_id" extra to updateItem(), which redraws the matching entry in each row.
     */
    private BroadcastReceiver favStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FAV_STATUS_CHANGED")) {
                String streamId = intent.getStringExtra("stream_id");
                updateItem(streamId);
            }
        }
    };

    /**
     * Redraws all three rows through updateGeneral().
     */
    private BroadcastReceiver parentalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("UPDATE_GENERAL")) {
                updateGeneral();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home_mobile, container, false);

        // The sports view id is looked up by name at run time; when findViewById finds nothing,
        // the null check skips all web setup.
        int resId = getResources().getIdentifier("web_sports_home", "id", requireContext().getPackageName());
        android.webkit.WebView web_sports_home = view.findViewById(resId);
        if (web_sports_home != null) {
            web_sports_home.setVerticalScrollBarEnabled(false);
            web_sports_home.setHorizontalScrollBarEnabled(false);
            WebSettings sportsWebSettings = web_sports_home.getSettings();
            // JavaScript must be enabled because SportsHomeWebViewClient injects a script after
            // each page load that rebuilds the page into game cards.
            sportsWebSettings.setJavaScriptEnabled(true);
            sportsWebSettings.setDomStorageEnabled(true);
            sportsWebSettings.setLoadWithOverviewMode(true);
            sportsWebSettings.setUseWideViewPort(true);
            web_sports_home.setInitialScale(32);
            web_sports_home.setWebViewClient(new SportsHomeWebViewClient(this));

            web_sports_home.loadUrl("https://sports-feed.example/sports-app.php");
        }

        tvLivesCount = view.findViewById(R.id.tv_lives_count);
        tvMoviesCount = view.findViewById(R.id.tv_movies_count);
        tvSeriesCount = view.findViewById(R.id.tv_series_count);

        card_tv = view.findViewById(R.id.card_tv);
        card_movies = view.findViewById(R.id.card_movies);
        card_series = view.findViewById(R.id.card_series);

        ll_historyplays = view.findViewById(R.id.ll_historyplays);
        sharedPreferences = getActivity().getSharedPreferences("netplay", Context.MODE_PRIVATE);

        loaderView = view.findViewById(R.id.loader_view);
        rv_lives = view.findViewById(R.id.rv_lives);
        rv_historyplays = view.findViewById(R.id.rv_history);
        rv_movies_recent_added = view.findViewById(R.id.rv_movies_recent_added);
        rv_series_recent_added = view.findViewById(R.id.rv_series_recent_added);

        // Shown before the background load starts; only init() hides it, so it stays up if that
        // load throws.
        loaderView.setVisibility(View.VISIBLE);

        card_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CanaisActivity2.class);
                startActivity(intent);
            }
        });

        card_movies.setOnClickListener(v -> startMoviesActivity(v));
        card_series.setOnClickListener(v -> startSeriesActivity(v));

        // Bind generic sports home click in case an extra icon with tag exists
        View sportsIconAny = view.findViewWithTag("sports_home");
        if (sportsIconAny != null) {
            sportsIconAny.setOnClickListener(new SportsClick(this));
        }

        // Must be assigned before the worker below runs, because the worker reads it.
        db = AppDatabase.getInstance(getContext());

        // Runs the six queries on a new single thread, then posts init() to the UI thread, since
        // views may only be touched there. If any query throws, the stack trace is printed and
        // init() is never posted, which leaves the loader visible and the rows empty.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    liveChannels = db.liveChannelDao().getLivesChannel();
                    seriesRecentAdded = db.seriesDao().getLastSeriesAdded();
                    vodsRecentAdded = db.vodDao().getLastVodsAdded();
                    livesCount = db.liveChannelDao().getLiveCount();
                    moviesCount = db.vodDao().getVodCount();
                    seriesCount = db.seriesDao().getSerieCount();

                    // Atualiza a UI na thread principal
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            init();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returned before the load finishes; init() fills the rows later.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history row is rebuilt on every resume with a fresh adapter that replaces the
        // previous one, so plays added on other screens show up on return. Utils.getHistoryPlays
        // is read twice: once to decide visibility and once for the adapter.
        if (getContext() != null) {
            if (Utils.getHistoryPlays(getContext()).isEmpty()) {
                ll_historyplays.setVisibility(View.GONE);
            } else {
                ll_historyplays.setVisibility(View.VISIBLE);
                HistoryAdapter historyAdapter = new HistoryAdapter(getContext(), Utils.getHistoryPlays(getContext()));
                // When items are removed, the adapter reports the new count; at 0 the whole
                // section is hidden without waiting for the next resume.
                historyAdapter.setOnItemRemovedListener(new HistoryAdapter.ListenerHistoryPlays() {
                    @Override
                    public void onItemRemoved(int newItemCount) {
                        if (newItemCount == 0) {
                            ll_historyplays.setVisibility(View.GONE);
                        } else {
                            ll_historyplays.setVisibility(View.VISIBLE);
                        }
                    }
                });
                rv_historyplays.setAdapter(historyAdapter);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                rv_historyplays.setLayoutManager(layoutManager);
            }
        }

        // Registered on every resume, once each, and kept while paused so changes made in other
        // screens still reach the rows. Each receiver reacts only to its own action string.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(favStatusReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(parentalReceiver);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(favStatusReceiver, new IntentFilter("FAV_STATUS_CHANGED"));
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(parentalReceiver, new IntentFilter("UPDATE_GENERAL"));
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onResume, so broadcasts stop calling updateItem() and
        // updateGeneral() once the view is gone; requireContext() throws if the fragment is no
        // longer attached here.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(favStatusReceiver);
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(parentalReceiver);
        super.onDestroyView();
    }

    /**
     * One id is matched against live stream ids, movie stream ids and series ids, and only the
     * first match in each row is redrawn. Each row is skipped until init() has given it an
     * adapter.
     */
    private void updateItem(String streamId){
        //atualilzar status das listas de canai, vods e series se o id contiver o mesmo no favStatusReceiver
        if (canais_adapter != null) {
            // Index i is the adapter position, because canais_adapter was built from this same
            // list in init().
            for (int i = 0; i < liveChannels.size(); i++) {
                LiveChannel live = liveChannels.get(i);
                if (live.getStream_id().equals(streamId)) {
                    canais_adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
        if (rv_movies_recent_added != null && rv_movies_recent_added.getAdapter() != null) {
            for (int i = 0; i < vodsRecentAdded.size(); i++) {
                Vod vod = vodsRecentAdded.get(i);
                if (vod.getStream_id().equals(streamId)) {
                    rv_movies_recent_added.getAdapter().notifyItemChanged(i);
                    break;
                }
            }
        }
        if (rv_series_recent_added != null && rv_series_recent_added.getAdapter() != null) {
            for (int i = 0; i < seriesRecentAdded.size(); i++) {
                Series series = seriesRecentAdded.get(i);
                // Series are matched by series id, and the same id is checked against all three
                // rows, so a channel or movie whose stream id equals a series id also redraws that
                // series entry.
                if (series.getSeries_id().equals(streamId)) {
                    rv_series_recent_added.getAdapter().notifyItemChanged(i);
                    break;
                }
            }
        }


    }

    @Override
    public void CanaisClickListener(LiveChannel canal) {
        // Only the channel argument is non-null on either path, which is how loadAction() picks
        // its live branch.
        checkLiveIsParental(canal.getCategory_id(), new LiveCatParentalAdapter.OnCheckCompleteListener() {
            @Override
            public void onComplete(boolean isParental) {
                if (isParental) {
                    // Exibe o BiometricDialog
                    authenticateParental(canal, null, null);
                } else {
                    // Executa a ação habitual
                    loadAction(canal, null, null);
                }
            }
        });
    }

    @Override
    public void SerieClickListener(Series serie) {
        // Same flow as for channels; only the series argument is set, so loadAction() opens the
        // series details screen.
        checkSerieIsParental(serie.getCategory_id(), new SeriesCatParentalAdapter.OnCheckCompleteListener() {
            @Override
            public void onComplete(boolean isParental) {
                if (isParental) {
                    // Exibe o BiometricDialog
                    authenticateParental(null, null, serie);
                } else {
                    // Executa a ação habitual
                    loadAction(null, null, serie);
                }
            }
        });
    }

    @Override
    public void VodClickListener(Vod vod) {
        // Same flow again; only the movie argument is set, so loadAction() opens the movie details
        // screen.
        checkVodIsParental(vod.getCategory_id(), new VodCatParentalAdapter.OnCheckCompleteListener() {
            @Override
            public void onComplete(boolean isParental) {
                if (isParental) {
                    // Exibe o BiometricDialog
                    authenticateParental(null, vod, null);
                } else {
                    // Executa a ação habitual
                    loadAction(null, vod, null);
                }
            }

        });
    }

    /**
     * Builds a new prompt on every call with a main-thread executor, so ParentalAuthCallback runs
     * on the UI thread and receives the same item to pass on. The biometric prompt appears only
     * when the "use_fingerprint" preference is true and strong biometrics report
     * BIOMETRIC_SUCCESS; otherwise showPinDialog() is used.
     */
    public void authenticateParental(LiveChannel canal, Vod vod, Series serie) {
        executor = ContextCompat.getMainExecutor(getContext());
        biometricPrompt = new BiometricPrompt(HomeFragment.this, executor, new ParentalAuthCallback(HomeFragment.this, canal, vod, serie));
        // Configuração do PromptInfo
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Autenticação Biométrica")
                .setSubtitle("Toque no sensor de biometria")
                .setNegativeButtonText("Digitar PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build();
        if (sharedPreferences.getBoolean("use_fingerprint", false)) {
            BiometricManager biometricManager = BiometricManager.from(getContext());
            // Any other result, such as no hardware or nothing enrolled, falls to the default case
            // and opens the PIN dialog.
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    // O dispositivo suporta biometria.
                    biometricPrompt.authenticate(promptInfo);
                    break;
                default:
                    // A biometria não é suportada ou não está ativada. Exibir um diálogo com PinView.
                    showPinDialog(canal, vod, serie);
                    break;
            }
        } else {
            // Exibir um diálogo com PinView para autenticação.
            showPinDialog(canal, vod, serie);
        }
    }

    /**
     * A live category is parental when the parental lives table contains its id. Each call creates
     * a fresh single-thread executor, shut down once the check is queued, and the result is posted
     * to the main looper.
     */
    public void checkLiveIsParental(String categoria_id, LiveCatParentalAdapter.OnCheckCompleteListener listener) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            boolean categoryExists = db.parentalLivesDao().categoryExists(categoria_id);
            // Posting through the main-looper Handler lets the listener open dialogs or start
            // activities, which must happen on the UI thread.
            handler.post(() -> listener.onComplete(categoryExists));
        });
        executor.shutdown();
    }

    /**
     * Same pattern as checkLiveIsParental(), but it looks the id up in the parental series table.
     */
    public void checkSerieIsParental(String categoria_id, SeriesCatParentalAdapter.OnCheckCompleteListener listener) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            boolean categoryExists = db.parentalSeriesDao().categoryExists(categoria_id);
            handler.post(() -> listener.onComplete(categoryExists));
        });
        executor.shutdown();
    }

    /**
     * Same pattern again, looking the id up in the parental movies table; VodClickListener passes
     * movie categories here.
     */
    public void checkVodIsParental(String categoria_id, VodCatParentalAdapter.OnCheckCompleteListener listener) {

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            boolean categoryExists = db.parentalMoviesDao().categoryExists(categoria_id);
            handler.post(() -> listener.onComplete(categoryExists));
        });
        executor.shutdown();
    }

    /**
     * Must run on the main thread after the background load has filled the lists and counts, which
     * is why onCreateView posts it. Each adapter gets this fragment as its click listener and has
     * its parental indicator turned on. Creating canais_adapter here is what lets updateItem() and
     * updateGeneral() begin acting on the rows.
     */
    public void init() {
        tvLivesCount.setText(String.valueOf(livesCount));
        tvMoviesCount.setText(String.valueOf(moviesCount));
        tvSeriesCount.setText(String.valueOf(seriesCount));

        canais_adapter = new CanaisAdapter(getContext(), liveChannels, this);
        canais_adapter.setParentalIndicator(true);
        rv_lives.setAdapter(canais_adapter);
        rv_lives.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        VodAdapter vodAdapter = new VodAdapter(getContext(), vodsRecentAdded, this);
        vodAdapter.setParentalIndicator(true);
        rv_movies_recent_added.setAdapter(vodAdapter);
        rv_movies_recent_added.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        SeriesAdapter seriesAdapter = new SeriesAdapter(getContext(), seriesRecentAdded, this);
        seriesAdapter.setParentalIndicator(true);

        rv_series_recent_added.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rv_series_recent_added.setAdapter(seriesAdapter);

        loaderView.setVisibility(View.GONE);
    }

    /**
     * Chooses a branch by which argument is non-null; any other combination, such as all null or
     * two set, does nothing. Example: VodClickListener passes (null, vod, null), so the second
     * branch opens DetailsMovieActivity with the movie's stream id and the Vod itself.
     */
    public void loadAction(LiveChannel canal, Vod vod, Series serie) {
        if (canal != null && vod == null && serie == null) {
            if (getContext() != null){
                // Only this branch checks for a context; the movie and series branches start their
                // activities without that check.
                Utils.initializePlayer(getContext(), "live", canal, null, null, canal.getStream_id(), null, 0, canal.getCategory_id());
            }
        } else if (canal == null && vod != null && serie == null) {
            Intent intent = new Intent(getContext(), DetailsMovieActivity.class);
            intent.putExtra("movie_id", vod.getStream_id());
            // putExtra with the model object compiles only because Vod is Serializable or
            // Parcelable, so the details screen receives both the id and the full object.
            intent.putExtra("vod", vod);
            startActivity(intent);
        } else if (canal == null && vod == null && serie != null) {
            Intent intent = new Intent(getContext(), DetailsSerieActivity.class);
            intent.putExtra("serie_id", serie.getSeries_id());
            intent.putExtra("serie", serie);
            startActivity(intent);
        }
    }

    private void startMoviesActivity(View v) {
        Intent intent = new Intent(getContext(), MoviesActivity2.class);
        startActivity(intent);
    }

    private void startSeriesActivity(View v) {
        Intent intent = new Intent(getContext(), SeriesActivity2.class);
        startActivity(intent);
    }

    /**
     * Opened from the PIN dialog's forgot button. The local view shadows the fragment's field, so
     * every lookup here is in the dialog layout, and the question shown comes from the
     * "parental_question" preference.
     */
    public void showForgotPassDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTransparent);

        View view = getLayoutInflater().inflate(R.layout.dialog_recovery_parental, null);

        TextView tv_code_1 = view.findViewById(R.id.tv_code_1);
        TextView tv_code_2 = view.findViewById(R.id.tv_code_2);
        TextView tv_code_3 = view.findViewById(R.id.tv_code_3);
        TextView tv_code_4 = view.findViewById(R.id.tv_code_4);
        TextView tv_question = view.findViewById(R.id.tv_question);
        TextInputEditText et_response = view.findViewById(R.id.et_response);
        MaterialButton btn_showpass = view.findViewById(R.id.btn_showpass);
        MaterialButton dialog_close = view.findViewById(R.id.dialog_close);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setDimAmount(0.5f); // ajustar o valor conforme necessário
        dialog.show();

        tv_question.setText(sharedPreferences.getString("parental_question", ""));

        btn_showpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is checked only when this button is pressed, never while the user
                // types.
                checkRecoveryAnswer(et_response, tv_code_1, tv_code_2, tv_code_3, tv_code_4, v);
            }
        });


        dialog_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Checks run in order: empty field, wrong answer, then reveal. Each failure sets an error on
     * the field and returns. On a match, the first four characters of the saved parental password
     * go one into each code box, so the saved password must have at least four characters for
     * substring(3, 4).
     */
    private void checkRecoveryAnswer(TextInputEditText et_response, TextView tv_code_1, TextView tv_code_2, TextView tv_code_3, TextView tv_code_4, View v) {

        if (ViewHelpers.isEmpty(et_response)) {
            et_response.setError("Campo obrigatório");
            return;
        }

        if (!ViewHelpers.textEquals(et_response, sharedPreferences.getString("parental_answer", ""))) {
            et_response.setError("Resposta incorreta");
            return;
        }

        if (ViewHelpers.textEquals(et_response, sharedPreferences.getString("parental_answer", ""))) {
            String parentalPassword = sharedPreferences.getString("parental_password", "");
            // Example: a four-character saved value fills boxes 1 to 4 with its characters at
            // indexes 0 to 3, in order.
            tv_code_1.setText(parentalPassword.substring(0, 1));
            tv_code_2.setText(parentalPassword.substring(1, 2));
            tv_code_3.setText(parentalPassword.substring(2, 3));
            tv_code_4.setText(parentalPassword.substring(3, 4));
        }


    }

    /**
     * The arguments are passed unchanged to loadAction() once the PIN matches. Tapping the
     * background cancels the dialog, and the forgot button replaces it with the recovery dialog.
     */
    public void showPinDialog(LiveChannel canal, Vod vod, Series serie) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DialogTransparent);

        View view = getLayoutInflater().inflate(R.layout.dialog_parental_pin, null);

        ConstraintLayout showpin_bg = view.findViewById(R.id.showpin_bg);
        PinView pinView = view.findViewById(R.id.pinview);
        MaterialButton btn_forgot_pass = view.findViewById(R.id.btn_forgot_pass);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setDimAmount(0.5f); // ajustar o valor conforme necessário
        dialog.show();

        showpin_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btn_forgot_pass.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                dialog.cancel();
                showForgotPassDialog();
            }
        });

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nada a fazer aqui
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the whole entered text with the "parental_password" preference on every
                // change, so the item opens as soon as the last matching digit is typed, with no
                // confirm button.
                String enteredPin = pinView.getText().toString();
                // Verifique se o PIN digitado é igual ao PIN salvo
                if (enteredPin.equals(sharedPreferences.getString("parental_password", ""))) {
                    // loadAction() runs before dismiss(), so the next screen starts while the
                    // dialog is still showing.
                    loadAction(canal, vod, serie);
                    dialog.dismiss();
                } else {
                    // Para dar uma experiência melhor ao usuário, mostre uma mensagem de erro apenas quando o PIN estiver com o comprimento correto
                    if (enteredPin.length() == 4 && !enteredPin.equals(sharedPreferences.getString("parental_password", ""))) {
                        pinView.setError("Pin incorreto");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nada a fazer aqui
            }
        });
    }

    /**
     * Full redraw of all three rows. Each row is redrawn only after init() has given it an
     * adapter.
     */
    public void updateGeneral() {
        if (canais_adapter != null) {
            canais_adapter.notifyDataSetChanged();
        }
        if (rv_movies_recent_added != null && rv_movies_recent_added.getAdapter() != null) {
            rv_movies_recent_added.getAdapter().notifyDataSetChanged();
        }
        if (rv_series_recent_added != null && rv_series_recent_added.getAdapter() != null) {
            rv_series_recent_added.getAdapter().notifyDataSetChanged();
        }
    }

}
