/*
 * Shows the user's verse notes as a list loaded through a cursor loader from OverchargeNaomi.notsUri.
 * Each row is shaded by its mark colour and can be opened at its chapter or given a context menu
 * to share, copy, mark, annotate or bookmark the verse. Every change to a mark or bookmark goes
 * through BibleDatabase and then restarts the same loader, so the list re-renders from fresh data.
 * Colour marking takes two steps. showMarkSheet saves the verse id and list position in
 * SharedPreferences and opens a colour sheet, and onColorSelected reads those saved values back
 * when a swatch is tapped.
 */
package norvizo.study.bible;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read from the "fontSize" preference with a default of 0. Only a value above zero overrides
     * the text sizes of the row layout.
     */
    int fontSize;
    /**
     * Built at field initialisation with this activity, and opened later with a verse id from the
     * context menu.
     */
    private NoteDialog noteDialog = new NoteDialog(this);
    private final AppPreferences appUtils = AppPreferences.INSTANCE;
    private final AnalyticsLogger tracker = AnalyticsLogger.INSTANCE;
    /**
     * Both are resolved in onCreate. whiteColor is the background of an unmarked row and is the
     * value onCreateContextMenu compares against. markColor replaces a stored mark value of 1.
     */
    int whiteColor, markColor;
    /**
     * Kept in step with viewIds, nine entries each in the same order, so index i of one pairs with
     * index i of the other (for example "_id" with R.id.ver_id). Both arrays are handed to the
     * adapter together.
     */
    String[] columns = {"_id", "texto", "numero", "capitulo", "libro", "mark", "bis", "notas", "date"};
    int[] viewIds = {R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark, R.id.ver_bis, R.id.ver_nota, R.id.note_date};
    private RelativeLayout loadingLayout;
    public Context context;
    private AppCompatActivity owner;
    /**
     * Opened in onCreate and used for book names, chapter counts, and the mark and bookmark
     * toggles.
     */
    private BibleDatabase notesStore;
    private ListView notesList;
    private VerseCursorAdapter adapter;
    private TextView titleView, verseIdView, verseNumView, markView, chapterView, bookView, bookIdView, verseText, bisView;
    private String decryptKey;
    private BottomSheetDialog markSheet;
    private SharedPreferences prefs;
    /**
     * Recomputed on every getView call from the last row bound, in sp units.
     */
    float verseTextSp, bookTextSp;

    // Applies the colour picked in the mark sheet to the verse saved by showMarkSheet.
    public void onColorSelected(View anchor) {
        // These are the values showMarkSheet stored. If the sheet was never opened through it, the
        // defaults "1" and 0 are used.
        String verId = prefs.getString("ver_id_color", "1");
        int position = prefs.getInt("ver_position_color", 0);
        // The row view is looked up by the saved list position so that its background can be
        // animated in place before the reload redraws it.
        View holder = appUtils.getViewByPosition(position, notesList);


        int colorGray = getResources().getColor(R.color.markGray);
        int colorBlue = getResources().getColor(R.color.markBlue);
        int colorGreen = getResources().getColor(R.color.markGreen);
        int colorSkyBlue = getResources().getColor(R.color.markSkyBlue);
        int colorMarineBlue = getResources().getColor(R.color.markMarineBlue);
        int colorPink = getResources().getColor(R.color.markPink);
        int colorYellow = getResources().getColor(R.color.markYellow);
        int colorOrange = getResources().getColor(R.color.markOrange);
        int colorViolet = getResources().getColor(R.color.markViolet);
        int colorBrown = getResources().getColor(R.color.markBrown);

        // The clicked swatch's id picks one of the ten colours resolved above. Every branch
        // follows the same pattern: when toggleMark returns true, the row fades from white to that
        // colour and a confirmation is shown; when it returns false, the row fades from that
        // colour back to white.
        int clickedId = anchor.getId();
        switch (clickedId) {
            case R.id.gray:
                if (notesStore.toggleMark(verId, colorGray)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorGray, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorGray, whiteColor, 300, 0);
                }
                break;
            case R.id.blue:
                if (notesStore.toggleMark(verId, colorBlue)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorBlue, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.green:
                if (notesStore.toggleMark(verId, colorGreen)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorGreen, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorGreen, whiteColor, 300, 0);
                }
                break;
            case R.id.skyblue:
                if (notesStore.toggleMark(verId, colorSkyBlue)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorSkyBlue, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorSkyBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.marineblue:
                if (notesStore.toggleMark(verId, colorMarineBlue)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorMarineBlue, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorMarineBlue, whiteColor, 300, 0);
                }
                break;
            case R.id.pink:
                if (notesStore.toggleMark(verId, colorPink)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorPink, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorPink, whiteColor, 300, 0);
                }
                break;
            case R.id.yellow:
                if (notesStore.toggleMark(verId, colorYellow)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorYellow, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorYellow, whiteColor, 300, 0);
                }
                break;
            case R.id.orange:
                if (notesStore.toggleMark(verId, colorOrange)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorOrange, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorOrange, whiteColor, 300, 0);
                }
                break;
            case R.id.violet:
                if (notesStore.toggleMark(verId, colorViolet)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorViolet, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorViolet, whiteColor, 300, 0);
                }
                break;
            case R.id.brown:
                if (notesStore.toggleMark(verId, colorBrown)) {
                    appUtils.animateBackground(context, holder, whiteColor, colorBrown, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appUtils.animateBackground(context, holder, colorBrown, whiteColor, 300, 0);
                }
                break;
        }
        // After the database change, the loader is restarted with the same id used in onCreate so
        // that rows rebuild with the stored mark.
        anchor.setSelected(true);
        LoaderManager.getInstance(owner).restartLoader(0x70, null, this);
        // markSheet is created only in showMarkSheet, so it stays null if a colour arrives without
        // the sheet having been shown.
        if (markSheet != null) {
            markSheet.dismiss();
        }

    }

    @Override
    public void onBackPressed() {
        // The transition is set before super so that it applies to the finish the back press
        // triggers.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The cast holds because the menu is registered on notesList. The position counts the
        // list's header view, so the first note is at position 1.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int position = adapterContextMenuInfo.position;
        RelativeLayout holder = (RelativeLayout) adapterContextMenuInfo.targetView;
        TextView menuVerId = holder.findViewById(R.id.ver_id);
        TextView menuVerNum = holder.findViewById(R.id.ver_num);
        TextView menuVerText = holder.findViewById(R.id.ver_texto);
        TextView menuChapNum = holder.findViewById(R.id.ver_chap);
        TextView menuBookName = holder.findViewById(R.id.ver_book);
        TextView menuMark = holder.findViewById(R.id.ver_mark);
        // All values are read from the row's TextViews as getView left them, not from the cursor.
        // As a result, the chapter text already ends in ":" and the book view holds the name
        // rather than the number.
        String capitulo = String.valueOf(menuChapNum.getText());
        String verId = String.valueOf(menuVerId.getText());
        String verNum = String.valueOf(menuVerNum.getText());
        String verText = String.valueOf(menuVerText.getText());
        String bookName = String.valueOf(menuBookName.getText());
        String mark = String.valueOf(menuMark.getText());
        // For book "John", chapter text "3:" and verse "16", this gives "✝ John 3:16", then the
        // quoted verse text, then the app title and a store listing built from the package name.
        String message = "✝ " + bookName + " " + capitulo + "" + verNum + "\n\n" + "\"" + verText + "\"" + "\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

        switch (menuItem.getItemId()) {
            // Sends the plain-text message straight to the one package named in the intent.
            // onCreateContextMenu hides this item when appUtils reports that the app is not
            // installed.
            case R.id.whats:
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setPackage("com.whatsapp");
                share.putExtra(Intent.EXTRA_TEXT, message);
                share.setType("text/plain");
                startActivity(share);
                break;
            // The chooser lets the user pick any app that accepts plain text.
            case R.id.share:
                share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                share.putExtra(Intent.EXTRA_TEXT, message);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share, getResources().getString(R.string.share)));
                break;
            case R.id.copy:
                // The copy and its snackbar are skipped if the system returns no clipboard
                // service.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setText(message);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                break;
            case R.id.mark:
                // The cast relies on getView having set the row background with
                // setBackgroundColor. The current colour becomes the starting point of the fade to
                // white.
                int fillColor = ((ColorDrawable) holder.getBackground()).getColor();
                // A stored mark of "0" means the row is unmarked, so the colour sheet opens. Any
                // other value clears the mark by passing 0 to toggleMark.
                if (mark.equals("0")) {
                    showMarkSheet(verId, position);
                } else {
                    notesStore.toggleMark(verId, 0);
                    appUtils.animateBackground(context, holder, fillColor, whiteColor, 300, 0);
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // This runs in both branches. In the sheet branch, the list reloads before any
                // colour is chosen, and onColorSelected reloads again afterwards.
                LoaderManager.getInstance(owner).restartLoader(0x70, null, this);
                break;
            case R.id.note:
                // The verse id text comes from the "_id" column; a non-numeric value would throw
                // here.
                noteDialog.show(Integer.parseInt(verId));
                break;
            case R.id.fav:
                // A true result is reported as the bookmark being added, and false as it being
                // removed.
                if (notesStore.toggleBookmark(verId)) {
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                LoaderManager.getInstance(owner).restartLoader(0x70, null, this);
                break;
            default:
                // Items not handled here are passed to the superclass, so the activity's own
                // result for them is used.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notes);
        // Both fields hold this activity. They are used by helpers and by LoaderManager calls made
        // from inner listeners.
        context = this;
        owner = this;
        appUtils.setupWindow(this, getWindow());
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
            titleView = customView.findViewById(R.id.toolbar_title);
            supportActionBar.setCustomView(customView);
            supportActionBar.setDisplayShowCustomEnabled(true);
        }

        // tracker is a singleton instance, and the screen is logged as "Notes".
        if (tracker != null) {
            tracker.logScreen(this, "Notes");
        }
        titleView.setText(getResources().getString(R.string.notes));
        // prefs must be assigned here because onResume, showMarkSheet and onColorSelected all read
        // it.
        prefs = appUtils.getPreferences(context);
        decryptKey = appUtils.getDecryptKey(context);
        fontSize = prefs.getInt("fontSize", 0);
        // onLoadFinished dereferences adapter and loadingLayout, which are set later in this
        // method. This works because the loader manager delivers results only once the activity
        // has started, which is after onCreate returns.
        LoaderManager.getInstance(this).initLoader(0x70, null, this);

        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        // The database is opened before any row is bound, because getView calls getBookName for
        // every row.
        notesStore = new BibleDatabase(this);
        notesStore.openDatabase();
        notesList = findViewById(R.id.versiculosList);
        // A white overlay holding a progress bar is laid over the whole content area until the
        // first load result arrives.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);

        // The same progress bar also serves as the list's empty view while no rows are shown.
        notesList.setEmptyView(progressBar);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, layoutParams);
        ((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);
        // The title header scrolls with the list. Its size, colour and padding are set in code.
        TextView notesHeader = new TextView(this);
        notesHeader.setText(getResources().getString(R.string.notes));
        notesHeader.setTextSize(34.0f);
        notesHeader.setTextColor(getResources().getColor(R.color.colorPrimary));
        notesHeader.setPadding(appUtils.dpToPx(context, 15.0f), appUtils.dpToPx(context, 15.0f), 0, appUtils.dpToPx(context, 15.0f));
        notesHeader.setGravity(Gravity.START);
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) notesHeader.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        notesHeader.setLayoutParams(params);
        // The header is added as not selectable, so taps on it are not reported as item clicks. It
        // still takes position 0 in list positions.
        notesList.addHeaderView(notesHeader, null, false);
        // getView is overridden so that, after the columns are bound, raw values are turned into
        // display text, background colour and listeners.
        adapter = new VerseCursorAdapter(this, R.layout.item_note, null, columns, viewIds, 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View row = super.getView(position, view, parent);
                // These fields are reassigned for every row, so after binding they point at the
                // last row drawn, not at any fixed row.
                verseIdView = row.findViewById(R.id.ver_id);
                verseText = row.findViewById(R.id.ver_texto);
                verseNumView = row.findViewById(R.id.ver_num);
                markView = row.findViewById(R.id.ver_mark);
                chapterView = row.findViewById(R.id.ver_chap);
                bookView = row.findViewById(R.id.ver_book);
                bookIdView = row.findViewById(R.id.book_id);
                ImageView menuButton = row.findViewById(R.id.ver_menu);
                bisView = row.findViewById(R.id.ver_bis);
                // At this point the book view still holds the "libro" number bound from the
                // cursor.
                int bookId = Integer.parseInt(bookView.getText().toString());
                String bookName = notesStore.getBookName(bookId);
                String chapter = chapterView.getText().toString();
                bookName = appUtils.decrypt(bookName, decryptKey);
                String parsedVerseText = appUtils.decrypt(verseText.getText().toString(), decryptKey);
                String verseUnderlined= String.valueOf(bisView.getText());
                String verseMark = String.valueOf(markView.getText());
                // The number is copied to book_id before the book view is overwritten with the
                // name. The row click handler parses it from there.
                bookIdView.setText(bookView.getText().toString());
                verseText.setText(Html.fromHtml(parsedVerseText));
                bookView.setText(bookName);
                // A chapter of "3" is shown as "3:". This is what lets the share message read
                // "3:16".
                chapterView.setText(chapter + ":");
                // The mark column holds 0 for none, 1 for the default highlight (shown as
                // markColor), or a stored colour int. For example, "1" gives markColor, "0" gives
                // white, and a saved blue int is used as is.
                int colorEntry = Integer.parseInt(verseMark);
                if (colorEntry == 1) {
                    colorEntry = markColor;
                }
                int bgColor = verseMark.equals("0") ? whiteColor : colorEntry;
                row.setBackgroundColor(bgColor);
                // A "bis" value of "1" sets the verse text in italics. Anything else resets it to
                // normal, which matters because recycled rows keep their previous typeface.
                if (verseUnderlined.equals("1")) {
                    verseText.setTypeface(null, Typeface.ITALIC);
                } else {
                    verseText.setTypeface(null, Typeface.NORMAL);
                }

                // Pixel size divided by scaledDensity gives sp. For example, 48 px at a
                // scaledDensity of 3 gives 16 sp.
                verseTextSp = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // Headings are set 2 sp above the verse text. A fontSize of 14 gives 16 sp for the
                // book, chapter and number, and 14 sp for the verse.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }
                // Tapping a row opens its chapter. The values are read back from the row's own
                // views, so they match what the row displays.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView verseNum = view.findViewById(R.id.ver_num);
                        TextView bookName = view.findViewById(R.id.ver_book);
                        TextView chapter = view.findViewById(R.id.ver_chap);
                        TextView bookId = view.findViewById(R.id.book_id);
                        String book = bookName.getText().toString();
                        String chapterText = chapter.getText().toString();
                        // The trailing ":" added above is removed so the chapter can be parsed,
                        // for example "3:" becomes "3".
                        String chapterNum = appUtils.extractNumber(chapterText);
                        int chapterInt = Integer.parseInt(chapterNum);
                        int bookIdInt = Integer.parseInt(bookId.getText().toString());
                        int verseNumInt = Integer.parseInt(verseNum.getText().toString());
                        // The book's chapter count is passed along with the book, chapter and
                        // verse to the chapter screen.
                        int maxChapter = notesStore.getChapterCount(bookIdInt);
                        appUtils.openChapter(context, book, chapterInt, bookIdInt, verseNumInt, maxChapter, 0);
                    }
                });

                // The row's menu icon opens the same context menu as a long press, because the
                // list is registered for it below.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openContextMenu(view);
                    }
                });

                return row;
            }
        };
        notesList.setAdapter(adapter);
        // Long presses on rows now call onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(notesList);
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // This only marks the tapped view as selected and reloads the list.
                view.setSelected(true);
                LoaderManager.getInstance(owner).restartLoader(0x70, null, NotesActivity.this);
            }
        });

    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        // The menu is inflated fresh on every opening, so titles changed earlier do not carry over
        // between rows.
        getMenuInflater().inflate(R.menu.menu_verse, contextMenu);
        MenuItem fav = contextMenu.findItem(R.id.fav);
        MenuItem mark = contextMenu.findItem(R.id.mark);
        MenuItem whats = contextMenu.findItem(R.id.whats);
        MenuItem listen = contextMenu.findItem(R.id.listen);
        RelativeLayout holder = (RelativeLayout) ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).targetView;
        TextView verId = holder.findViewById(R.id.ver_id);
        String verseId = String.valueOf(verId.getText());
        // The listen item is hidden on this screen.
        listen.setVisible(false);
        if (appUtils.isWhatsAppInstalled(context)) {
            whats.setVisible(true);
        } else {
            whats.setVisible(false);
        }
        // The title is changed only for verses that are already bookmarked; otherwise the inflated
        // default is kept.
        if (notesStore.isBookmarked(verseId)) {
            fav.setTitle(getResources().getText(R.string.fav_del));
        }
        // The row background decides whether the item reads as add mark or remove mark. Only an
        // exact match with whiteColor counts as unmarked.
        int color = ((ColorDrawable) holder.getBackground()).getColor();
        if (color == whiteColor) {
            mark.setTitle(getResources().getText(R.string.mark));
        } else {
            mark.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notesStore.closeDatabase();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up arrow finishes the activity, and the call still falls through to the superclass.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the activity resumes, the "ExtraData" preference is reset to an empty string.
        prefs.edit().putString("ExtraData", "").apply();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the target verse id and its list position under the keys onColorSelected reads, then
     * opens the colour sheet. A later call overwrites both keys and replaces markSheet.
     */
    public void showMarkSheet(String ver_id, int position) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", ver_id);
        editor.putInt("ver_position_color", position);
        editor.apply();
        View view = getLayoutInflater().inflate(R.layout.sheet_mark_colors, null);
        markSheet = new BottomSheetDialog(this);
        markSheet.setContentView(view);
        markSheet.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loading overlay's visibility changes on every result, including an empty one.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(cursor);
        // An empty result still leaves the swapped cursor in place, and a long notice is shown
        // instead of rows.
        if (cursor.getCount() == 0) {
            appUtils.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.notes_empty)), "LONG");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg) {
        // The id and args are ignored. The whole provider URI is queried with no projection,
        // selection or sort order, so row order is whatever the provider returns.
        return new CursorLoader(this, OverchargeNaomi.notsUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
        // to close.
        adapter.swapCursor(null);
    }


}
