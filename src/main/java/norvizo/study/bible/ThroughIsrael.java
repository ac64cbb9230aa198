/*
 * Shows the saved favorite verses in a list and lets the user copy, share, bookmark, annotate and
 * color-mark each one. onCreate builds the toolbar, opens the BibleDatabase, lays a loading
 * overlay over the content, adds a header and installs a row adapter that starts with no cursor;
 * onCreateLoader supplies a CursorLoader over OverchargeNaomi.favsUri, onLoadFinished hides the
 * overlay and swaps the rows in, and onLoaderReset drops them. Color marking takes two steps: the context menu's mark item calls
 * showColorSheet, which saves the verse id and list position in SharedPreferences, and
 * onColorSelected later reads them back to toggle the mark and animate that row. After every
 * change, LoaderManager.getInstance(owner).restartLoader is called with id 112, the same id passed in onCreate.
 */
package norvizo.study.bible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

/**
 * Implements LoaderManager.LoaderCallbacks<Cursor> through the callbacks at the end of the class, which
 * are the only places the adapter's cursor changes.
 */
public class ThroughIsrael extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Built while the field is initialized, before onCreate runs; only its show(int) is used, with
     * the row's ver_id parsed as an int.
     */
    private NoteDialog notes = new NoteDialog(this);

    /**
     * Both context and owner are set to this in onCreate; owner is the argument given to LoaderManager.getInstance
     * on every refresh.
     */
    public Context context;
    private AppCompatActivity owner;

    private ListView listView;
    private VerseCursorAdapter adapter;
    private RelativeLayout loadingLayout;
    /**
     * Read from the "fontSize" preference; 0 leaves the layout's own text sizes in place.
     */
    private int fontSize;
    private BottomSheetDialog colorDialog;
    /**
     * Background of an unmarked row; onCreateContextMenu compares a row's background with it to
     * decide whether to offer marking or unmarking.
     */
    private int whiteColor;
    private int markColor;
    /**
     * Overwritten on every getView call, so they only ever refer to the views of the row bound
     * most recently.
     */
    private TextView titleView, idView, verseText, verseNumView, markView, chapterView, bookView, bookIdView;
    /**
     * Recomputed in sp for each bound row: a text size of 42 px at a scaledDensity of 3.0 gives
     * 14.
     */
    private float verseTextSize;
    private float bookTextSize;
    private String decryptKey;
    private BibleDatabase store;
    private SharedPreferences prefs;

    private final AnalyticsLogger screenTracker = AnalyticsLogger.INSTANCE;
    private final AppPreferences appPrefs = AppPreferences.INSTANCE;

    /**
     * Paired with rowViews by index, so the column "libro" fills ver_book; both arrays must keep
     * the same order and length.
     */
    String[] columns = new String[]{"_id", "texto", "numero", "capitulo", "libro", "mark"};
    int[] rowViews = new int[]{R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark};

    // Method to change selected verse color mark
    public void onColorSelected(View v) {
        // Reads the selection that showColorSheet saved; if nothing was saved, the defaults "1"
        // and 0 apply.
        String selvId = prefs.getString("ver_id_color", "1");
        int selPos = prefs.getInt("ver_position_color", 0);
        // selPos is the position taken from the context menu info, which counts the header view
        // added in onCreate.
        View currentBox = appPrefs.getViewByPosition(selPos, listView);

        int gray = getResources().getColor(R.color.obondsAccording);
        int blue = getResources().getColor(R.color.ofilthinessMightest);
        int green = getResources().getColor(R.color.sworshipWords);
        int skyBlue = getResources().getColor(R.color.fwastePerished);
        int marineBlue = getResources().getColor(R.color.pfoolishlyGlorified);
        int pink = getResources().getColor(R.color.mequalityFountain);
        int yellow = getResources().getColor(R.color.kcoffinChrist);
        int orange = getResources().getColor(R.color.mcommunedGreatly);
        int violet = getResources().getColor(R.color.pcertainRighteous);
        int brown = getResources().getColor(R.color.wlifeSackcloth);

        // Each branch toggles the mark with its own color. A true result means the verse is now
        // marked, so the row fades from white to the color over 300 and a snackbar confirms it;
        // otherwise the row fades back to white.
        switch (v.getId()) {
            case R.id.gray: {
                boolean checked = store.toggleMark(selvId, gray);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, gray, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, gray, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.green: {
                boolean checked = store.toggleMark(selvId, green);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, green, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, green, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.blue: {
                boolean checked = store.toggleMark(selvId, blue);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, blue, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, blue, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.skyblue: {
                boolean checked = store.toggleMark(selvId, skyBlue);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, skyBlue, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, skyBlue, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.marineblue: {
                boolean checked = store.toggleMark(selvId, marineBlue);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, marineBlue, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, marineBlue, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.pink: {
                boolean checked = store.toggleMark(selvId, pink);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, pink, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, pink, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.yellow: {
                boolean checked = store.toggleMark(selvId, yellow);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, yellow, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, yellow, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.orange: {
                boolean checked = store.toggleMark(selvId, orange);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, orange, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, orange, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.violet: {
                boolean checked = store.toggleMark(selvId, violet);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, violet, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, violet, whiteColor, 300, 0);
                }
            }
            break;
            case R.id.brown: {
                boolean checked = store.toggleMark(selvId, brown);
                if (checked) {
                    appPrefs.animateBackground(context, currentBox, whiteColor, brown, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
                } else {
                    appPrefs.animateBackground(context, currentBox, brown, whiteColor, 300, 0);
                }
            }
            break;
        }

        // Runs for every button: refresh with id 112, then close the sheet if one was opened.
        v.setSelected(true);
        LoaderManager.getInstance(owner).restartLoader(112, null, this);
        if (colorDialog != null) colorDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The transition is set before super.onBackPressed finishes the activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position counts the non-selectable header view; the row's root must be a
        // RelativeLayout or the cast throws.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemPosition = info.position;
        RelativeLayout verItem = (RelativeLayout) info.targetView;

        TextView viewId = verItem.findViewById(R.id.ver_id);
        TextView viewNum = verItem.findViewById(R.id.ver_num);
        TextView viewText = verItem.findViewById(R.id.ver_texto);
        TextView viewChap = verItem.findViewById(R.id.ver_chap);
        TextView viewBook = verItem.findViewById(R.id.ver_book);
        TextView viewMark = verItem.findViewById(R.id.ver_mark);

        // The row text is read after getView rewrote it, so ver_book holds the processed book name
        // and ver_chap ends in a colon: chapter "3:" and number "16" give the header "✝ Name
        // 3:16".
        String verId = String.valueOf(viewId.getText());
        String verNum = String.valueOf(viewNum.getText());
        String verChap = String.valueOf(viewChap.getText());
        String verText = String.valueOf(viewText.getText());
        String verBook = String.valueOf(viewBook.getText());
        String verMark = String.valueOf(viewMark.getText());
        String verHeader = "\u271D " + verBook + " " + verChap + verNum;
        String verContent = "\n\n\"" + verText + "\"";
        String verBible = "\n\n" + getResources().getString(R.string.title);
        // The store link is built from this app's own package name.
        String verLink = "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        // The same text is used for copy, the direct send and the chooser share.
        String completeVerse = verHeader + verContent + verBible + verLink;

        switch (item.getItemId()) {
            case R.id.copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // If the clipboard service is missing, nothing is copied and no snackbar
                    // appears, but the item still counts as handled.
                    clipboard.setText(completeVerse);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
                }
                return true;

            case R.id.whats:
                Intent sendWhats = new Intent();
                sendWhats.setAction(Intent.ACTION_SEND);
                // setPackage limits the send to one app; onCreateContextMenu only shows this item
                // when appPrefs.isWhatsAppInstalled returns true.
                sendWhats.setPackage("com.whatsapp");
                sendWhats.putExtra(Intent.EXTRA_TEXT, completeVerse);
                sendWhats.setType("text/plain");
                startActivity(sendWhats);

                return true;

            case R.id.share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
                sendIntent.putExtra(Intent.EXTRA_TEXT, completeVerse);
                sendIntent.setType("text/plain");
                // Wrapped in a chooser so the user picks the target each time, titled with the
                // share string.
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));

                return true;

            case R.id.fav:
                // toggleBookmark returns true when the verse became a favorite and false when it
                // was removed, which decides the snackbar text.
                if (store.toggleBookmark(verId)) {
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
                } else {
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
                }
                // Refresh with id 112 so the list follows the bookmark change.
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;

            case R.id.note:
                // ver_id must hold an integer, otherwise parseInt throws NumberFormatException.
                notes.show(Integer.parseInt(verId));
                return true;

            case R.id.mark:
                // getView always calls setBackgroundColor on the row, so its background is a
                // ColorDrawable whose current color becomes the start of the fade.
                ColorDrawable cd = (ColorDrawable) verItem.getBackground();
                int cdc = cd.getColor();
                // A mark of "0" means unmarked, so the color sheet opens; any other value is
                // cleared with toggleMark(verId, 0) and the row fades back to white.
                if (verMark.equals("0")) {
                    showColorSheet(verId, itemPosition);
                } else {
                    store.toggleMark(verId, 0);
                    appPrefs.animateBackground(context, verItem, cdc, whiteColor, 300, 0);
                    appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
                }
                // This refresh also runs when only the sheet was opened; onColorSelected refreshes
                // again once a color is picked.
                LoaderManager.getInstance(owner).restartLoader(112, null, this);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.valiantly_devour);

        context = this;
        // owner keeps the activity for the LoaderManager calls made from inner listeners, where this
        // would mean the listener.
        owner = this;
        appPrefs.setupWindow(this, getWindow());

        // Toolbar Setup
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with no parent, so the toolbar title view comes from this custom layout,
            // not from the activity layout.
            @SuppressLint("InflateParams") View customNav = inflater.inflate(R.layout.thing_gentiles, null);
            titleView = customNav.findViewById(R.id.toolbar_title);
            bar.setCustomView(customNav);
            bar.setDisplayShowCustomEnabled(true);
        }

        if (screenTracker != null) {
            // Logged under the screen name "Favorites", matching the title set below.
            screenTracker.logScreen(this, "Favorites");
        }

        titleView.setText(getResources().getString(R.string.favorites));

        // Database Setup
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // Passed with every book name and verse text to appPrefs.decrypt when rows are bound.
        decryptKey = appPrefs.getDecryptKey(context);
        fontSize = prefs.getInt("fontSize", 0);
        // Uses id 112, the same id every later refresh call passes.
        LoaderManager.getInstance(this).initLoader(112, null, this);
        whiteColor = getResources().getColor(R.color.colorWhite);
        markColor = getResources().getColor(R.color.colorMark);
        // Opened once here and used by getView for book names and chapter counts, and by the menu
        // handlers for bookmarks and marks.
        store = new BibleDatabase(this);
        store.openDatabase();
        listView = findViewById(R.id.versiculosList);

        //LOADING SCREEN
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setIndeterminate(true);
        // The spinner is first set as the list's empty view and then placed in the overlay.
        listView.setEmptyView(spinner);
        // RelativeLayout.LayoutParams sizes are in pixels, so the spinner box is 100 by 100 px
        // whatever the screen density.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(100, 100);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(spinner, rl);
        ViewGroup rootView = findViewById(android.R.id.content);
        rootView.addView(loadingLayout);

        // List header
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.favorites));
        // setTextSize(float) uses sp, so the header is 34 sp; padding is 15 dp on the start, top
        // and bottom.
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        header.setPadding(appPrefs.dpToPx(context, 15), appPrefs.dpToPx(context, 15), 0, appPrefs.dpToPx(context, 15));
        header.setGravity(Gravity.START);
        // A new TextView has no layout params yet, so the else branch normally runs; a list header
        // needs AbsListView.LayoutParams.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        header.setLayoutParams(params);
        // Added as not selectable; it still shifts every position in position-based callbacks by
        // one.
        listView.addHeaderView(header, null, false);

        // Cursor setup
        adapter = new VerseCursorAdapter(this, R.layout.defendest_testified, null,
                columns, rowViews, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View verItem = super.getView(position, convertView, parent);

                idView = verItem.findViewById(R.id.ver_id);
                verseText = verItem.findViewById(R.id.ver_texto);
                verseNumView = verItem.findViewById(R.id.ver_num);
                markView = verItem.findViewById(R.id.ver_mark);
                chapterView = verItem.findViewById(R.id.ver_chap);
                bookView = verItem.findViewById(R.id.ver_book);
                bookIdView = verItem.findViewById(R.id.book_id);

                final ImageView menu = verItem.findViewById(R.id.ver_menu);

                // Before this bind, ver_book holds the numeric "libro" value; parsing throws if
                // the column is not an integer.
                int bookNumber = Integer.parseInt(bookView.getText().toString());
                String bookName = store.getBookName(bookNumber);
                String chapterNumber = chapterView.getText().toString();
                String parsedBookName = appPrefs.decrypt(bookName, decryptKey);
                String parsedVerseText = appPrefs.decrypt(verseText.getText().toString(), decryptKey);
                String verseMark = String.valueOf(markView.getText());

                // The book number is copied into book_id before ver_book is replaced by the name,
                // because the click handler parses book_id to open the chapter.
                bookIdView.setText(bookView.getText().toString());
                verseText.setText(Html.fromHtml(parsedVerseText));
                bookView.setText(parsedBookName);
                // The chapter text now ends in a colon, so the click handler runs it through
                // appPrefs.extractNumber before parsing it.
                chapterView.setText(chapterNumber + ":");

                // A mark value of 1 means the default mark color
                int rowColor = Integer.parseInt(verseMark);
                if (rowColor == 1) rowColor = markColor;

                verItem.setBackgroundColor(verseMark.equals("0") ? whiteColor : rowColor);
                verseTextSize = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
                bookTextSize = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

                // With a font size of 16, the book, chapter and verse number become 18 sp and the
                // verse text 16 sp.
                if (fontSize > 0) {
                    bookView.setTextSize(fontSize + 2);
                    chapterView.setTextSize(fontSize + 2);
                    verseNumView.setTextSize(fontSize + 2);
                    verseText.setTextSize(fontSize);
                }

                //Listen verse click events
                verItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View ver) {
                        // Reads the row's own views instead of the shared fields, which may belong
                        // to a different row by the time of the click.
                        TextView numberView = ver.findViewById(R.id.ver_num);
                        TextView bookTitle = ver.findViewById(R.id.ver_book);
                        TextView bookChap = ver.findViewById(R.id.ver_chap);
                        TextView bookID = ver.findViewById(R.id.book_id);
                        String title = bookTitle.getText().toString();
                        String chapter = appPrefs.extractNumber(bookChap.getText().toString());
                        int chapterInt = Integer.parseInt(chapter);
                        // book_id, not ver_book, holds the number, since ver_book now shows the
                        // processed name.
                        int bookIdInt = Integer.parseInt(bookID.getText().toString());
                        int verseNum = Integer.parseInt(numberView.getText().toString());

                        // OPEN CHAPTER
                        appPrefs.openChapter(context, title, chapterInt, bookIdInt, verseNum, store.getChapterCount(bookIdInt), 0);
                    }
                });

                // Opens the context menu from the row's menu icon as well as by long press.
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });
                return verItem;
            }
        };

        // Registering the list makes the menu info an AdapterContextMenuInfo, which both context
        // menu handlers cast to.
        registerForContextMenu(listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                // Selects the row and refreshes with id 112.
                LoaderManager.getInstance(owner).restartLoader(112, null, ThroughIsrael.this);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tabernacles_hearken, menu);

        MenuItem item = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem listenItem = menu.findItem(R.id.listen);

        // targetView is the long-pressed row; its ver_id decides the bookmark title.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        RelativeLayout verItem = (RelativeLayout) info.targetView;

        TextView verId = verItem.findViewById(R.id.ver_id);
        String verseId = String.valueOf(verId.getText());
        // The listen item is always hidden on this screen.
        listenItem.setVisible(false);

        if (appPrefs.isWhatsAppInstalled(context)) {
            whatsItem.setVisible(true);
        } else {
            whatsItem.setVisible(false);
        }

        // The default fav title stays unless the verse is already bookmarked.
        if (store.isBookmarked(verseId)) {
            item.setTitle(getResources().getText(R.string.fav_del));
        }

        ColorDrawable cd = (ColorDrawable) verItem.getBackground();
        int cdc = cd.getColor();

        // A white background means unmarked, so the item offers marking; any other color offers
        // removing the mark, matching what onContextItemSelected does.
        if (cdc == whiteColor) {
            markItem.setTitle(getResources().getText(R.string.mark));
        } else {
            markItem.setTitle(getResources().getText(R.string.mark_del));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        store.closeDatabase();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the "ExtraData" preference every time the screen comes back to the front.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, OverchargeNaomi.favsUri, null, null, null, null);
    }

    @SuppressLint("InflateParams")
    public void showColorSheet(String verseId, int position) {
        // The verse id and position go to SharedPreferences because onColorSelected takes only the
        // clicked view and reads them back from there.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ver_id_color", verseId);
        editor.putInt("ver_position_color", position);
        editor.apply();
        View modalBottomSheet = getLayoutInflater().inflate(R.layout.sheet_mark_colors, null);
        // Kept in a field so onColorSelected can dismiss it; a new dialog is built on each call.
        colorDialog = new BottomSheetDialog(this);
        colorDialog.setContentView(modalBottomSheet);
        colorDialog.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hides the overlay and swaps the new rows into the adapter; an empty result shows a long
        // snackbar instead of rows.
        loadingLayout.setVisibility(View.INVISIBLE);
        adapter.swapCursor(data);
        int rowCount = data.getCount();

        if (rowCount == 0) {
            appPrefs.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
