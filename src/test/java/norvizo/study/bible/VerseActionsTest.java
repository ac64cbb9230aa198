package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;

// The actions on a verse in a chapter (ShallGeneration), on Genesis 1 of the sample database.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VerseActionsTest.SpeakingEngine.class)
public class VerseActionsTest {

    static final String VERSE1 = "Sample text of Genesis 1:1, written for this reader's test data.";
    static final String VERSE2 = "Placeholder verse Genesis 1:2, a short line made up for testing.";

    // Robolectric's engine never says it is speaking; this one does from a speak until a stop
    @Implements(TextToSpeech.class)
    public static class SpeakingEngine extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            return !isStopped() && !getSpokenTextList().isEmpty();
        }
    }

    private ActivityController<ShallGeneration> controller;
    private ShallGeneration activity;
    private ListView list;

    // Genesis 1 opened as the app opens it: a tap on chapter 1 in the book's chapter list
    @Before
    public void openGenesisOne() throws Exception {
        Sample.freshInstall();
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class,
                new Intent().putExtra("Book", 1).putExtra("BookName", "Genesis")).setup().get();
        AppPreferences.INSTANCE.getPreferences(chapters).edit().putInt("bookTotal", 66).apply();
        ListView chapterList = chapters.findViewById(R.id.versiculosList);
        Sample.idleUntil(() -> chapterList.getAdapter().getCount() > 0);
        shadowOf(chapterList).performItemClick(0);
        controller = Robolectric.buildActivity(ShallGeneration.class, shadowOf(chapters).getNextStartedActivity()).setup();
        showChapter();
    }

    // also after a recreate, which the main looper carries out
    private void showChapter() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 6 && list.getChildCount() > 2);
    }

    // list positions count the header as 0
    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String field(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
    }

    // long-presses a row: its context menu's item with that id, null when the menu hides it
    private MenuItem menuItem(int position, int id) {
        list.showContextMenuForChild(row(position));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) items.getAdapter().getItem(i);
            if (item.getItemId() == id) return item;
        }
        return null;
    }

    private static double contrast(int text, int background) {
        float a = Color.luminance(text), b = Color.luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private String shareText(String network, String verse, String text) {
        return AppPreferences.INSTANCE.buildShareText(activity, network, "Genesis", "1", verse, text);
    }

    // a tap on an unmarked verse opens the colour sheet, a colour marks and repaints it, a tap on it clears it
    @Test
    public void markAndClear() throws Exception {
        int blue = activity.getResources().getColor(R.color.markBlue);
        tap(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick();
        Sample.idleUntil(() -> field(1, R.id.ver_mark).equals(String.valueOf(blue)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(blue, ((ColorDrawable) row(1).getBackground()).getColor());

        tap(1);
        Sample.idleUntil(() -> field(1, R.id.ver_mark).equals("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getResources().getColor(R.color.colorWhite), ((ColorDrawable) row(1).getBackground()).getColor());
    }

    // the favourite item adds the verse to the favourites, then offers to remove it and does
    @Test
    public void favouriteToggles() throws Exception {
        MenuItem fav = menuItem(1, R.id.fav);
        assertEquals(activity.getString(R.string.fav_add), fav.getTitle().toString());
        activity.onContextItemSelected(fav);
        Sample.idleUntil(() -> field(1, R.id.ver_bis).equals("1"));

        fav = menuItem(1, R.id.fav);
        assertEquals(activity.getString(R.string.fav_del), fav.getTitle().toString());
        activity.onContextItemSelected(fav);
        Sample.idleUntil(() -> field(1, R.id.ver_bis).equals("0"));
        assertEquals(activity.getString(R.string.fav_add), menuItem(1, R.id.fav).getTitle().toString());
    }

    // a note written from the menu shows under its verse; a tap on it opens it with the old text to edit
    @Test
    public void noteSavedShownAndEdited() throws Exception {
        activity.onContextItemSelected(menuItem(1, R.id.note));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Read again");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showChapter();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.ver_nota).getVisibility());
        assertEquals("Read again", field(1, R.id.ver_nota));

        row(1).findViewById(R.id.ver_nota).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText note = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Read again", note.getText().toString());
        note.setText("Read twice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showChapter();
        assertEquals("Read twice", field(1, R.id.ver_nota));
    }

    // the search keeps the verses holding the term, highlighted; clearing it or closing the search brings all back
    @Test
    public void searchFiltersTheChapter() throws Exception {
        MenuItem search = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView query = (SearchView) search.getActionView();
        query.setQuery("PLACEHOLDER", false);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 2 && field(1, R.id.ver_texto).equals(VERSE2));
        Spanned text = (Spanned) ((TextView) row(1).findViewById(R.id.ver_texto)).getText();
        BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("Placeholder".length(), text.getSpanEnd(marks[0]) - text.getSpanStart(marks[0]));
        // the word reads on its highlight, and a verse on a marked row, by day and by night
        ForegroundColorSpan ink = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertTrue(contrast(ink.getForegroundColor(), marks[0].getBackgroundColor()) >= 4.5);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        for (Context mode : new Context[]{activity, activity.createConfigurationContext(night)}) {
            assertTrue(contrast(mode.getColor(R.color.colorPrimary), mode.getColor(R.color.colorMark)) >= 4.5);
            assertTrue(contrast(mode.getColor(R.color.colorBlack), mode.getColor(R.color.colorMark)) >= 4.5);
        }

        query.setQuery("", false);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 6 && field(1, R.id.ver_texto).equals(VERSE1));
        query.setQuery("made up", false);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 2);
        search.collapseActionView();
        Sample.idleUntil(() -> list.getAdapter().getCount() == 6);
    }

    // the sound button speaks book and chapter, then every verse; a second tap stops; the menu's listen speaks one verse
    @Test
    public void listenSpeaksTheChapter() throws Exception {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        activity.findViewById(R.id.sound).performClick();
        List<String> spoken = engine.getSpokenTextList();
        assertEquals(6, spoken.size());
        assertEquals("Genesis 1", spoken.get(0));
        assertEquals(VERSE1, spoken.get(1));
        activity.findViewById(R.id.sound).performClick();
        assertTrue(engine.isStopped());

        activity.onContextItemSelected(menuItem(2, R.id.listen));
        assertEquals(List.of("Genesis 1 2", VERSE2), engine.getSpokenTextList().subList(6, 8));
    }

    // copy puts the verse with its reference on the clipboard
    @Test
    public void copyFillsTheClipboard() {
        activity.onContextItemSelected(menuItem(1, R.id.copy));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(shareText("Other", "1", VERSE1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // share hands the verse to a chooser, with the share subject
    @Test
    public void shareOpensTheChooser() {
        activity.onContextItemSelected(menuItem(1, R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shareText("Other", "1", VERSE1), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // WhatsApp is offered only once installed, and then gets the verse in its own format
    @Test
    public void whatsAppOnlyWhenInstalled() {
        assertNull(menuItem(1, R.id.whats));
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);

        activity.onContextItemSelected(menuItem(1, R.id.whats));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(shareText("WA", "1", VERSE1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Facebook gets the verse as quote and the store link through facebook-share's dialog (its web feed here)
    @Test
    public void facebookSharesTheVerseAsQuote() {
        // as a device does at install and start: INTERNET granted, the SDK's init provider run
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "norvizo.study.bible.FacebookInitProvider");
        activity.onContextItemSelected(menuItem(1, R.id.face));
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", dialog.getComponent().getClassName());
        Bundle params = dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertEquals(shareText("FB", "1", VERSE1), params.getString("quote"));
        assertTrue(params.getString("link").contains("play.google.com/store/apps/details?id=norvizo.study.bible"));
    }

    // share as image, from the menu and from the colour sheet, hands VerseImageActivity the verse tapped
    @Test
    public void shareAsImageNamesTheVerse() {
        activity.onContextItemSelected(menuItem(2, R.id.share_as_img));
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(VerseImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(VERSE2, image.getStringExtra("v_text"));
        assertEquals(2, image.getIntExtra("v_number", 0));

        tap(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_img).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("v_number", 0));
    }

    // with the verse numbers hidden, a shared verse still names its number
    @Test
    public void hiddenNumbersStillNameTheVerse() throws Exception {
        activity.findViewById(R.id.numbers).performClick();
        showChapter();
        assertEquals(View.INVISIBLE, row(2).findViewById(R.id.ver_numero).getVisibility());
        activity.onContextItemSelected(menuItem(2, R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shareText("Other", "2", VERSE2), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
