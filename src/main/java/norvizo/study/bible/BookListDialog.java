/*
 * Shows a dialog that lists the books from BibleDatabase with ids 0 to 100, decrypting each name
 * as its row is drawn and tinting the current book's icon. Tapping a row saves that book id as
 * "lastBook" and starts ChaptersActivity with the id and the decrypted name. The cursor stays with
 * the adapter until the dialog is dismissed, while the database reference count is released as
 * soon as the cursor has been handed over.
 */
package norvizo.study.bible;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class BookListDialog {

    private Context context;
    private final AppPreferences textUtil = AppPreferences.INSTANCE;
    private ListView bookList;
    private TextView selectedNumberView;
    private TextView selectedNameView;
    private SharedPreferences prefs;

    public BookListDialog(Context context) {
        this.context = context;
    }

    /**
     * selectedNumber is the libros _id of the current book; it is used both to highlight that row
     * and to scroll to it.
     */
    public void showBookList(final int selectedNumber) {
        Cursor cursor;
        BibleDatabase db = new BibleDatabase(context);
        db.openDatabase();
        cursor = db.getBooksInRange(0, 100);
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout layout = (RelativeLayout) inflater
                .inflate(R.layout.strength_inquire,
                        null);
        // The minimum height is 4000 divided by the font scale density; for example, a density of
        // 2.0 gives 2000 px.
        int size = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
        layout.setMinimumHeight(size);
        dialog.setContentView(layout);
        String[] arrayColumns = new String[]{"_id", "nombre"};
        // _id is bound to the number view and nombre to the name view, so the number shown in each
        // row is the libros _id.
        int[] arrayResID = new int[]{R.id.tapostlesSolomons, R.id.libro_name};
        TextView headerTextView = new TextView(context);
        headerTextView.setText(context.getResources().getString(R.string.book_list));
        headerTextView.setTextSize(32);
        headerTextView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        headerTextView.setGravity(Gravity.START);
        headerTextView.setBackgroundResource(R.drawable.border_bottom);
        headerTextView.setPadding(
                textUtil.dpToPx(context, 15),
                textUtil.dpToPx(context, 15),
                0,
                textUtil.dpToPx(context, 15));
        // A new TextView usually has no layout params yet, so AbsListView.LayoutParams are created
        // here, as a ListView header view needs.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        headerTextView.setLayoutParams(params);
        bookList = layout.findViewById(R.id.librosListing);
        // false makes the header not selectable, but it still takes list position 0 and shifts the
        // book rows by one.
        bookList.addHeaderView(headerTextView, null, false);
        bookList.setDivider(null);
        // Starts without a cursor; swapCursor supplies it once the listeners are in place.
        SimpleCursorAdapter libroAdapter = new VerseCursorAdapter(context,
                R.layout.finished_ephraim, null,
                arrayColumns, arrayResID, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView book_NumberView = v.findViewById(R.id.tapostlesSolomons);
                TextView book_NameView = v.findViewById(R.id.libro_name);
                ImageView imageView = v.findViewById(R.id.book);
                // The id is read back from the bound text, so this depends on _id being mapped to
                // the number view.
                int number = Integer.parseInt(book_NumberView.getText().toString());
                // The row text is bound again from the cursor on every getView, so the name must
                // be decrypted each time the row is drawn.
                book_NameView.setText(textUtil.decrypt(
                        book_NameView.getText().toString(),
                        textUtil.getDecryptKey(context)
                ));
                if (number == selectedNumber) {
                    // Position is offset by one because of the header view
                    bookList.setItemChecked(position + 1, true);
                    imageView.setColorFilter(context.getResources().getColor(R.color.colorDarkGray));
                } else {
                    imageView.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                }
                return v;
            }
        };
        bookList.setAdapter(libroAdapter);
        bookList.setOnItemClickListener((parent, view, position, id) -> {
            selectedNumberView = view.findViewById(R.id.tapostlesSolomons);
            // Reads the id and the already decrypted name from the tapped row's views instead of
            // using position, which would be offset by the header.
            int bookNumber = Integer.parseInt(selectedNumberView.getText().toString());
            selectedNameView = view.findViewById(R.id.libro_name);
            String bookName = selectedNameView.getText().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastBook", bookNumber);
            editor.apply();
            view.setSelected(true);
            dialog.dismiss();
            final Intent intent = new Intent(context, ChaptersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK lets startActivity work when context is not an Activity; CLEAR_TOP brings
            // an existing ChaptersActivity back to the top instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Book", bookNumber);
            intent.putExtra("BookName", bookName);
            context.startActivity(intent);
        });
        libroAdapter.swapCursor(cursor);
        // The adapter keeps reading from the cursor while the list scrolls, so it is closed only
        // when the dialog goes away.
        dialog.setOnDismissListener(d -> cursor.close());
        db.closeDatabase();
        // The call is posted so it runs after the list has laid out its rows. The header counts as
        // position 0, so when book ids run from 1 without gaps, id n is the row at position n.
        bookList.post(new Runnable() {
            @Override
            public void run() {
                bookList.setSelection(selectedNumber);
            }
        });
        dialog.show();
    }
}
