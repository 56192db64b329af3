/*
 * Robolectric tests of the TV home's category list behind a parental PIN, the mobile movie and
 * series lists with their detail screens, and two media helpers. The helpers are
 * ContainerExtractorsFactory, and SubtitleParsers with CueMapper fed real SubRip text. The UI
 * tests log in first so the lists come from the stored account data. They find each RecyclerView
 * by position under the content view and check row colours, fonts and the activity each click
 * starts. The media tests call the helpers directly and check extractor types and cue times.
 */
package com.torvotra.netplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.mkv.ContainerExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.CueMapper;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.Subtitle;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleParsers;
import androidx.recyclerview.widget.RecyclerView;

import com.chaos.view.PinView;
import com.torvotra.netplay.activities.mobile.DetailsMovieActivity;
import com.torvotra.netplay.activities.mobile.DetailsSerieActivity;
import com.torvotra.netplay.activities.mobile.MoviesActivity2;
import com.torvotra.netplay.activities.mobile.SeriesActivity2;
import com.torvotra.netplay.activities.tv.HomeActivity;
import com.torvotra.netplay.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TvMediaTest extends AppTest {

    /**
     * Handles both layouts, a root that is itself the RecyclerView or a container whose child at
     * index is one. For the first, index is ignored.
     */
    private static RecyclerView child(android.app.Activity activity, int index) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (RecyclerView) (root instanceof RecyclerView ? root : root.getChildAt(index));
    }

    /**
     * Reads the solid colour of the row's constraint view, and fails with a cast error if that
     * background is not a ColorDrawable.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.constraint).getBackground()).getColor();
    }

    @Test
    public void tvHomeSelectsCategoriesBehindTheParentalPin() {
        // The parental password 1234 is stored before login, so the PIN dialog below checks
        // against it.
        Utils.prefs(ctx).edit().putBoolean("is_tv", true).putString("parental_password", "1234").commit();
        Intent intent = login();
        // The lock is set before HomeActivity is built so the home reads it at setup. The third
        // category is then expected to ask for the PIN.
        lock("parental_movies", "12");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Categories load asynchronously, so the test polls for the adapter.
        waitFor(() -> child(home, 0).getAdapter() != null);
        RecyclerView categories = child(home, 0);
        RecyclerView movies = child(home, 1);
        assertEquals(3, categories.getAdapter().getItemCount());
        View selected = row(categories, 0);
        // The selected row gets background 0xFFE20000 and a bold name, while other rows use
        // gray_darkest.
        assertEquals(0xFFE20000, background(selected));
        assertEquals(Typeface.BOLD, ((TextView) selected.findViewById(R.id.name)).getTypeface().getStyle());
        View other = row(categories, 1);
        assertEquals(ctx.getColor(R.color.gray_darkest), background(other));
        // Focus alone turns a row white with black text, and losing focus restores gray, apart
        // from selection.
        other.getOnFocusChangeListener().onFocusChange(other, true);
        assertEquals(Color.WHITE, background(other));
        assertEquals(Color.BLACK, ((TextView) other.findViewById(R.id.name)).getCurrentTextColor());
        other.getOnFocusChangeListener().onFocusChange(other, false);
        assertEquals(ctx.getColor(R.color.gray_darkest), background(other));

        // Clicking an unlocked category loads its one film and moves the selection to that row.
        row(categories, 1).performClick();
        waitFor(() -> movies.getAdapter() != null && movies.getAdapter().getItemCount() == 1);
        assertEquals("Turma da Floresta", text(row(movies, 0), R.id.name));
        assertEquals(0xFFE20000, background(row(categories, 1)));

        // The dialog shown so far is kept so the wait can tell when the PIN dialog opens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        row(categories, 2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        PinView pin = ShadowDialog.getLatestDialog().findViewById(R.id.pinview);
        // A wrong PIN leaves the locked category unselected and the movie list unchanged.
        pin.setText("0000");
        idle();
        assertEquals(ctx.getColor(R.color.gray_darkest), background(row(categories, 2)));
        assertEquals("Turma da Floresta", text(row(movies, 0), R.id.name));
        // The right PIN selects the category and loads its film.
        pin.setText("1234");
        waitFor(() -> "Filme Noturno".equals(text(row(movies, 0), R.id.name)));
        assertEquals(0xFFE20000, background(row(categories, 2)));
        row(movies, 0).performClick();
        assertEquals(DetailsMovieActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moviesAndSeriesListAndOpenTheirDetails() {
        login();
        MoviesActivity2 movies = start(MoviesActivity2.class);
        waitFor(() -> child(movies, 0).getAdapter() != null);
        // Four movies and three series, the same counts LoginActivityTest reads from the database.
        assertEquals(4, child(movies, 0).getAdapter().getItemCount());
        row(child(movies, 0), 1).performClick();
        waitFor(() -> shadowOf(movies).peekNextStartedActivity() != null);
        // Each details screen is built from the intent the list started, and its first content
        // child holds the title.
        DetailsMovieActivity movie = Robolectric.buildActivity(DetailsMovieActivity.class, shadowOf(movies).getNextStartedActivity()).setup().get();
        assertEquals("Central do Brasil", ((TextView) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        SeriesActivity2 series = start(SeriesActivity2.class);
        waitFor(() -> child(series, 0).getAdapter() != null);
        assertEquals(3, child(series, 0).getAdapter().getItemCount());
        row(child(series, 0), 0).performClick();
        waitFor(() -> shadowOf(series).peekNextStartedActivity() != null);
        DetailsSerieActivity serie = Robolectric.buildActivity(DetailsSerieActivity.class, shadowOf(series).getNextStartedActivity()).setup().get();
        assertEquals("Novela das Nove", ((TextView) ((ViewGroup) serie.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void containerFactoryBuildsOneExtractorOfItsType() {
        DefaultSubtitleParserFactory parsers = new DefaultSubtitleParserFactory();
        // The second argument picks the container: 0 gives Matroska, 1 fragmented MP4, and -3
        // plain MP4. Only for 0 is the single-extractor length checked.
        Extractor[] mkv = new ContainerExtractorsFactory(parsers, 0).createExtractors();
        assertEquals(1, mkv.length);
        assertTrue(mkv[0] instanceof MatroskaExtractor);
        assertTrue(new ContainerExtractorsFactory(parsers, 1).createExtractors()[0] instanceof FragmentedMp4Extractor);
        assertTrue(new ContainerExtractorsFactory(parsers, -3).createExtractors()[0] instanceof Mp4Extractor);
    }

    @Test
    public void subtitleHelpersParseRealCues() {
        // Two SubRip cues, at 1.0 to 2.0 s and 3.5 to 4.0 s.
        byte[] srt = "1\n00:00:01,000 --> 00:00:02,000\nOlá\n\n2\n00:00:03,500 --> 00:00:04,000\nMundo\n".getBytes(StandardCharsets.UTF_8);
        SubtitleParser parser = new DefaultSubtitleParserFactory().create(new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build());
        List<CuesWithTiming> cues = new ArrayList<>();
        SubtitleParsers.parseToConsumer(parser, srt, SubtitleParser.OutputOptions.allCues(), cues::add);
        assertEquals(2, cues.size());
        // In mode 0, CueMapper gives the start time in microseconds, so 3.5 s becomes 3_500_000. A
        // start of TIME_UNSET maps to 0.
        assertEquals(3_500_000L, new CueMapper(0).apply(cues.get(1)));
        assertEquals(0L, new CueMapper(0).apply(new CuesWithTiming(Collections.emptyList(), C.TIME_UNSET, 1000)));
        Cue cue = cues.get(0).cues.get(0);
        // In mode 1, it maps a Cue to a Bundle that Cue.fromBundle reads back.
        assertEquals("Olá", Cue.fromBundle((Bundle) new CueMapper(1).apply(cue)).text.toString());

        Subtitle subtitle = SubtitleParsers.parseToSubtitle(parser, srt, 0, srt.length);
        // Four event times, the start and end of each cue: 1.0, 2.0, 3.5 and 4.0 s. At 3.6 s the
        // second cue shows.
        assertEquals(4, subtitle.getEventTimeCount());
        assertEquals(1_000_000L, subtitle.getEventTime(0));
        assertEquals("Mundo", subtitle.getCues(3_600_000L).get(0).text.toString());
    }
}
