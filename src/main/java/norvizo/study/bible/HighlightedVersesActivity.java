/*
 * Lists the highlighted verses from OverchargeNaomi.highUri through a CursorLoader with id 112,
 * bound by a VerseCursorAdapter whose getView decrypts and restyles each row. A BibleDatabase
 * opened in onCreate and closed in onDestroy supplies book names and chapter counts, and toggles
 * bookmarks and marks. Tapping a row opens its chapter. The per-row context menu shares, copies,
 * bookmarks, marks or opens a note. Marking goes through showColorPicker, which stores the verse
 * id and row position in SharedPreferences for onColorSelected to read back. Each change restarts
 * loader 112 so the list reloads with the new state.
 */
package norvizo.study.bible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

@SuppressLint("Registered")
public class HighlightedVersesActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Opened in onCreate and closed in onDestroy; adapter rows, menu actions and color picks all
	 * query or update it, so it must not be used after onDestroy.
	 */
	private BibleDatabase highlightStore;
	/**
	 * Built at construction with this activity; its show method takes the verse _id read from a
	 * row.
	 */
	private NoteDialog noteOpener = new NoteDialog(this);
	private ListView verseList;
	private SharedPreferences prefs;
	public Context context;
	private AppCompatActivity owner;
	/**
	 * Read once in onCreate and passed to appPreferences.decrypt for both the book name and the
	 * verse text of each row.
	 */
	private String decryptKey;
	private final AnalyticsLogger screenTracker = AnalyticsLogger.INSTANCE;
	private final AppPreferences appPreferences = AppPreferences.INSTANCE;
	/**
	 * These row views are reassigned on every getView call, so they refer to the most recently
	 * bound row, not to any particular verse.
	 */
	private TextView verseIdView;
	private TextView verseTextView;
	private TextView verseNumView;
	private TextView chapterView;
	private TextView bookNumberView;
	private TextView bookIdView;
	private TextView markView;
	private TextView toolbarTitle;
	private RelativeLayout loadingLayout;
	/**
	 * Kept so onColorSelected can dismiss the sheet that showColorPicker opened; it stays null
	 * until a picker is first shown.
	 */
	private BottomSheetDialog colorSheet;
	private float verseTextSize;
	private float numberTextSize;
	/**
	 * Taken from the "fontSize" preference; 0, the default, keeps the text sizes defined in the
	 * layout.
	 */
	private int fontSize;
	private VerseCursorAdapter adapter;
	/**
	 * Background of an unmarked row; onCreateContextMenu compares a row's background against it to
	 * choose the mark or unmark title.
	 */
	private int grayColor;
	/**
	 * Color used when a verse's stored mark value is 1.
	 */
	private int markColor;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_highlighted);
		context = this;
		owner = this;

		appPreferences.setupWindow(this, getWindow());

		ActionBar actionBar = getSupportActionBar();
		// The custom toolbar_title view replaces the default title text; toolbarTitle is assigned
		// only inside this block and is read just after it.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.toolbar_title, null);
			toolbarTitle = customView.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		if (screenTracker != null) {
			screenTracker.logScreen(this, "Highlighted");
		}

		toolbarTitle.setText(getResources().getString(R.string.highlighted));

		prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
		decryptKey = appPreferences.getDecryptKey(context);
		fontSize = prefs.getInt("fontSize", 0);

		// Id 112 must match every restartLoader call in this class, since those calls re-run the
		// same query after each change.
		LoaderManager.getInstance(this).initLoader(112, null, this);
		grayColor = getResources().getColor(R.color.colorDarkGray);
		markColor = getResources().getColor(R.color.colorMark);

		highlightStore = new BibleDatabase(this);
		// Must be open before the adapter's getView asks it for book names.
		highlightStore.openDatabase(); // open database

		verseList = findViewById(R.id.versiculosList);

		// A white overlay with a centered 100x100 spinner covers the content until onLoadFinished
		// hides it after the first query.
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(getResources().getColor(
				R.color.colorWhite));
		ProgressBar progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		progress.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		progress.setIndeterminate(true);
		verseList.setEmptyView(progress);
		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
				100, 100);
		layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(progress, layoutParameters);
		((ViewGroup) findViewById(android.R.id.content)).addView(loadingLayout);

		// THE LIST HEADER
		TextView header = new TextView(this);
		header.setText(getResources().getString(R.string.highlighted));
		header.setTextSize(34);
		header.setTextColor(getResources().getColor(R.color.colorPrimary));
		header.setPadding(appPreferences.dpToPx(context, 15), appPreferences.dpToPx(context, 15), 0,
				appPreferences.dpToPx(context, 15));
		header.setGravity(Gravity.START);
		// A new TextView normally has no layout params yet, so either branch ends with full-width,
		// wrap-height AbsListView params for the header.
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header
				.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		header.setLayoutParams(layoutParams);
		// Added as not selectable, so it takes no item clicks, but it still occupies position 0
		// and shifts each verse's list position by one.
		verseList.addHeaderView(header, null, false);

		// The cursor starts as null and onLoadFinished swaps in the real one. Each projection
		// column is copied into the view at the same index in viewIds, and getView then restyles
		// the result.
		adapter = new VerseCursorAdapter(this, R.layout.verse_item,
				null, projection, viewIds, 0) {

			@SuppressLint("Recycle") @Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// The base adapter has already copied the raw column values into the row's views,
				// so the reads below see the stored book number, chapter, mark and encrypted text.
				final View view = super.getView(position, convertView, parent);

				verseIdView = view.findViewById(R.id.ver_id);
				verseTextView = view.findViewById(R.id.ver_texto);
				verseNumView = view.findViewById(R.id.ver_num);
				markView = view.findViewById(R.id.ver_mark);
				chapterView = view.findViewById(R.id.ver_chap);
				bookNumberView = view.findViewById(R.id.ver_book);
				bookIdView = view.findViewById(R.id.book_id);
				ImageView imgOptions = view.findViewById(R.id.ver_menu);

				// At this point ver_book still holds the numeric libro column, and a non-numeric
				// value throws NumberFormatException.
				int parsedBookNumber = Integer.parseInt((bookNumberView.getText()
						.toString()));
				String book = highlightStore.getBookName(parsedBookNumber);
				String strChapter = chapterView.getText().toString();

				String book_display = appPreferences.decrypt(book, decryptKey);
				String verse_display = appPreferences.decrypt(verseTextView.getText().toString(),
						decryptKey);

				String strMark = String.valueOf(markView.getText());

				// Copies the book number into book_id before ver_book is overwritten with the
				// name, because the row click handler reads the number from book_id.
				bookIdView.setText(bookNumberView.getText().toString());
				verseTextView.setText(Html.fromHtml(verse_display));

				// A mark of 0 means unmarked, and 1 is replaced by colorMark. Any other value is
				// used directly as a color int, which is what onColorSelected stores: mark 1 shows
				// markColor, while a value equal to markYellow's int is shown as is.
				int color = Integer.parseInt(strMark);
				if (color == 1) {
					color = markColor;
				}

				bookNumberView.setTypeface(Typeface.DEFAULT);
				// Marked rows get a block glyph prefix drawn in the mark color, for example "█
				// Genesis". The share and click code later replace or strip that glyph.
				if (!strMark.equals("0")) {

					bookNumberView.setText(appPreferences.colorize("\u2588 " + book_display, "\u2588",
							color));

				} else {

					bookNumberView.setText(book_display);
				}
				// The colon lets the share text join chapter and verse: "3:" followed by "16"
				// reads "3:16".
				chapterView.setText(strChapter + ":");

				// Converts the pixel sizes back to sp; for example, 42 px at a scaledDensity of
				// 3.0 gives 14.
				verseTextSize = (verseTextView.getTextSize() / HighlightedVersesActivity.this.getResources()
						.getDisplayMetrics().scaledDensity);
				numberTextSize = (bookNumberView.getTextSize() / HighlightedVersesActivity.this
						.getResources().getDisplayMetrics().scaledDensity);

				// setTextSize(float) takes sp, so with fontSize 16 the book, chapter and verse
				// number become 18 sp and the verse text 16 sp.
				if (fontSize > 0) {
					bookNumberView.setTextSize(fontSize + 2);
					chapterView.setTextSize(fontSize + 2);
					verseNumView.setTextSize(fontSize + 2);
					verseTextView.setTextSize(fontSize);
				}

				// A new listener is set on every bind, so a recycled view reads the views of
				// whichever row it now shows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						TextView viNum = v.findViewById(R.id.ver_num);
						TextView viBook = v.findViewById(R.id.ver_book);
						TextView viChap = v.findViewById(R.id.ver_chap);
						TextView viBookId = v.findViewById(R.id.book_id);
						String book = viBook.getText().toString();

						// The chapter text carries the colon added in getView, so it goes through
						// extractNumber before parsing.
						String strChapter = appPreferences.extractNumber(viChap.getText().toString());
						int intChapter = Integer.parseInt(strChapter);
						int bookId = Integer.parseInt(viBookId.getText().toString());
						int verseNumber = Integer.parseInt(viNum.getText().toString());
						// The chapter count is looked up by the numeric book id, not by the
						// displayed name.
						int chapterCount = highlightStore.getChapterCount(Integer
								.parseInt(viBookId.getText().toString()));

						// Removing the "█ " prefix gives openChapter the bare book name.
						appPreferences.openChapter(context, book.replace("\u2588 ", ""), intChapter, bookId,
								verseNumber, chapterCount, 0);
					}
				});

				imgOptions.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Sends the options icon tap to the context menu instead of handling it
						// here.
						openContextMenu(v);
					}
				});

				return view;
			}
		};

		verseList.setAdapter(adapter);
		// Registering the list gives each long-pressed row an AdapterContextMenuInfo, which both
		// menu callbacks cast and read.
		registerForContextMenu(verseList);

		verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// HIGHLIGHT SELECTED VERSE
				view.setSelected(true);
				// Restarting loader 112 re-queries the highlight list.
				LoaderManager.getInstance(owner).restartLoader(112, null, HighlightedVersesActivity.this);
			}
		});

	}

	/**
	 * Instance initializers run at construction, before onCreate, so both arrays exist when the
	 * adapter is built; projection[i] is bound to viewIds[i].
	 */
	String[] projection = new String[] { "_id", "texto", "numero", "capitulo", "libro", "mark" };
	int[] viewIds = new int[] { R.id.ver_id, R.id.ver_texto, R.id.ver_num, R.id.ver_chap, R.id.ver_book, R.id.ver_mark };

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.verse_menu, menu);

		// item to set bookmark text
		MenuItem favItem = menu.findItem(R.id.fav);
		MenuItem markItem = menu.findItem(R.id.mark);
		MenuItem shareItem = menu.findItem(R.id.whats);
		MenuItem listenItem = menu.findItem(R.id.listen);

		// Both casts assume the menu came from a list row whose root view is a RelativeLayout.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RelativeLayout row = (RelativeLayout) info.targetView;

		TextView versIDView = row.findViewById(R.id.ver_id);
		String strVerseID = String.valueOf(versIDView.getText());

		// Listening is never offered on this screen.
		listenItem.setVisible(false);

		// The direct-share item is visible only when appPreferences reports the target app as
		// installed.
		if (appPreferences.isWhatsAppInstalled(context)) {
			shareItem.setVisible(true);
		} else {
			shareItem.setVisible(false);
		}

		// The title changes to the remove text only for verses already bookmarked; otherwise the
		// inflated title stays.
		if (highlightStore.isBookmarked(strVerseID)) {
			favItem.setTitle(getResources().getText(R.string.fav_del));
		}

		// Expects a ColorDrawable background. A row still at grayColor counts as unmarked and
		// offers marking, and any other color offers removal.
		ColorDrawable colorDrawable = (ColorDrawable) row.getBackground();
		if (colorDrawable.getColor() == grayColor) {
			markItem.setTitle(getResources().getText(R.string.mark));
		} else {
			markItem.setTitle(getResources().getText(R.string.mark_del));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// This position counts the header as 0 and is saved so the color picker can find the row
		// again.
		final int position = info.position;
		RelativeLayout row = (RelativeLayout) info.targetView;

		TextView versIDView = row.findViewById(R.id.ver_id);
		TextView versNumView = row.findViewById(R.id.ver_num);
		TextView versTextView = row.findViewById(R.id.ver_texto);
		TextView versChapView = row.findViewById(R.id.ver_chap);
		TextView versBookView = row.findViewById(R.id.ver_book);
		TextView versMarkView = row.findViewById(R.id.ver_mark);

		String strVerseID = String.valueOf(versIDView.getText());
		String strVerseNum = String.valueOf(versNumView.getText());
		String strVerseChap = String.valueOf(versChapView.getText());
		String strVerseText = String.valueOf(versTextView.getText());
		String strVerseBook = String.valueOf(versBookView.getText());
		String strVerseMark = String.valueOf(versMarkView.getText());
		// Swaps the mark glyph for a cross: book "█ Genesis", chapter "1:" and number "3" give "✝
		// Genesis 1:3".
		String cross = strVerseBook.replace("\u2588", "\u271d");
		// The message holds the reference, the quoted text, the app title and a store page address
		// built from this package name.
		String strShareMessage = cross + " " + strVerseChap + strVerseNum + "\n\n" + "\"" + strVerseText
				+ "\"" + "\n\n" + getResources().getString(R.string.title)
				+ "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

		if (item.getItemId() == R.id.whats) {
			Intent whatsappIntent = new Intent();
			whatsappIntent.setAction(Intent.ACTION_SEND);
			// Targets one package directly; onCreateContextMenu hides this item when that app is
			// not installed.
			whatsappIntent.setPackage("com.whatsapp");
			whatsappIntent.putExtra(Intent.EXTRA_TEXT, strShareMessage);
			whatsappIntent.setType("text/plain");
			startActivity(whatsappIntent);
			return true;
		}

		else if (item.getItemId() == R.id.share) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
			sendIntent.putExtra(Intent.EXTRA_TEXT, strShareMessage);
			sendIntent.setType("text/plain");
			// Unlike the direct share, the chooser lets the user pick any app that accepts plain
			// text.
			startActivity(Intent.createChooser(sendIntent,
					getResources().getString(R.string.share)));
			return true;
		}

		else if (item.getItemId() == R.id.copy) {
			// Uses the older android.text ClipboardManager and copies the same share message.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setText(strShareMessage);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
			}
			return true;
		}

		else if (item.getItemId() == R.id.fav) {
			// The result of toggleBookmark chooses between the added and removed messages.
			if (highlightStore.toggleBookmark(strVerseID)) {
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
			} else {
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
			}
			LoaderManager.getInstance(owner).restartLoader(112, null, HighlightedVersesActivity.this);
			return true;
		}

		else if (item.getItemId() == R.id.mark) {
			Drawable backgroundDrawable = row.getBackground();
			ColorDrawable colorDrawable = (ColorDrawable) backgroundDrawable;
			int colorCode = colorDrawable.getColor();
			// An unmarked row opens the color picker, and the store is updated later in
			// onColorSelected. A marked row is reset to 0 at once, and its background animates
			// from its current color to grayColor over 300 ms.
			if (strVerseMark.equals("0")) {
				showColorPicker(strVerseID, position);
			} else {
				highlightStore.toggleMark(strVerseID, 0);
				appPreferences.animateBackground(context, row, colorCode, grayColor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
			}
			// Runs for both branches, including right after the picker opens.
			LoaderManager.getInstance(owner).restartLoader(112, null, HighlightedVersesActivity.this);
			return true;
		}

		else if (item.getItemId() == R.id.note) {
			// OPEN VERSE NOTE POPUP
			noteOpener.show(Integer.parseInt((strVerseID)));
			return true;
		}

		else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		highlightStore.closeDatabase();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// The home button finishes the activity, and the item still passes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen resumes, the "ExtraData" preference is reset to an empty string.
		prefs.edit().putString("ExtraData", "").apply(); // clears extra data
	}

	@Override
	public void onBackPressed() {
		// The slide transition is set before super.onBackPressed finishes the activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}

	/**
	 * The picker sheet holds no reference to the row, so the verse id and list position are saved
	 * under ver_id_color and ver_position_color for onColorSelected.
	 */
	public void showColorPicker(String strVerseID, int itemPosition) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ver_id_color", strVerseID);
		editor.putInt("ver_position_color", itemPosition);
		editor.apply();
		View view = getLayoutInflater().inflate(R.layout.color_picker, null);
		colorSheet = new BottomSheetDialog(this);
		colorSheet.setContentView(view);
		colorSheet.show();
	}

	/**
	 * Reads back what showColorPicker saved, defaulting to "1" and 0. Each color case stores its
	 * color through toggleMark. A true result animates the row from grayColor to that color and
	 * shows a confirmation, and a false result animates it back to grayColor. An unmatched view id
	 * leaves the store untouched.
	 */
	public void onColorSelected(View v) {
		String strVerseID = prefs.getString("ver_id_color", "1");
		int itemPosition = prefs.getInt("ver_position_color", 0);
		// The position includes the header row, matching the value taken from the context menu
		// info.
		View targetView = appPreferences.getViewByPosition(
				itemPosition, verseList);
		// oldcolor is fixed at grayColor, so each animation runs between gray and the picked color
		// whatever the row's current background is.
		int newcolor = 1, oldcolor = grayColor;
		int yellow = getResources().getColor(R.color.markYellow);
		int orange = getResources().getColor(R.color.markOrange);
		int gray = getResources().getColor(R.color.markGray);
		int blue = getResources().getColor(R.color.markBlue);
		int green = getResources().getColor(R.color.markGreen);
		int violet = getResources().getColor(R.color.markViolet);
		int marineblue = getResources().getColor(R.color.markMarineBlue);
		int skyblue = getResources().getColor(R.color.markSkyBlue);
		int brown = getResources().getColor(R.color.markBrown);
		int pink = getResources().getColor(R.color.markPink);

		switch (v.getId()) {
		// Each case below follows the same pattern and differs only in the color resource.
		case R.id.yellow:
			newcolor = yellow;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.orange:
			newcolor = orange;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.gray:
			newcolor = gray;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.blue:
			newcolor = blue;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.green:
			newcolor = green;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.violet:
			newcolor = violet;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.pink:
			newcolor = pink;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.marineblue:
			newcolor = marineblue;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.skyblue:
			newcolor = skyblue;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}
			break;
		case R.id.brown:
			newcolor = brown;
			if (highlightStore.toggleMark(strVerseID, newcolor)) {
				appPreferences.animateBackground(context, targetView, oldcolor, newcolor, 300, 0);
				appPreferences.showMessage(context, findViewById(android.R.id.content), String
						.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				appPreferences.animateBackground(context, targetView, newcolor, oldcolor, 300, 0);
			}

			break;
		}

		// Runs for every click, including one that matches no case.
		v.setSelected(true);
		LoaderManager.getInstance(owner).restartLoader(112, null, HighlightedVersesActivity.this);

		// colorSheet is null only if no picker has been shown yet.
		if (colorSheet != null) {
			colorSheet.dismiss();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Passes no projection, selection or sort, so the provider decides the columns and order;
		// the adapter needs the six columns in projection.
		return new CursorLoader(this, OverchargeNaomi.highUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		loadingLayout.setVisibility(View.INVISIBLE);
		// swapCursor returns the old cursor without closing it, leaving cursor lifetime to the
		// loader.
		adapter.swapCursor(data);
		// An empty result still shows an empty list, with a long message added.
		if (data.getCount() == 0)
			appPreferences.showMessage(context, findViewById(android.R.id.content), String
					.valueOf(getResources().getText(R.string.highlighted_empty)), "LONG");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor before the loader closes it.
		adapter.swapCursor(null);
	}
}
