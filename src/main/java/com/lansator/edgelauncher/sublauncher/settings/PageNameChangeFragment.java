/*
 * Lists the launcher's pages with their icons and names, and lets the user rename one through a
 * dialog. onResume reads the page count from the "pref_file_launcher" shared preferences, fills
 * pages through loadPages, and attaches a PageArrayAdapter over that same list. Clicking a row
 * opens showRenameDialog with the 1-based page number. Confirming saves the name under that page's
 * key, reloads pages in place and tells the adapter to redraw. Because loadPages refills the list
 * the adapter holds instead of replacing it, the adapter sees the new names without being rebuilt.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import com.lansator.edgelauncher.R;

import java.util.ArrayList;
import java.util.List;

public class PageNameChangeFragment extends ListFragment {
    /**
     * Set in onResume; the rename dialog uses it to refresh rows after a save, and skips the
     * refresh while it is null.
     */
    PageArrayAdapter adapter = null;
    /**
     * Created in onResume and handed to the adapter, so loadPages clears and refills this object
     * rather than replacing it.
     */
    List<PageItem> pages = null;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

    public class PageArrayAdapter extends ArrayAdapter<PageItem> {
        private final List<PageItem> items;

        public PageArrayAdapter(final Context context, List<PageItem> objects) {
            super(context, 0, objects);

            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Because the parent passed is null, the layout params of the row's XML root are
                // not applied.
                convertView = inflater.inflate(R.layout.pagename_change_list_itemview, null);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.pagename_list_text);
                holder.icon = (ImageView) convertView.findViewById(R.id.pagename_list_imageview);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position past the list end, or a null entry, leaves the row as inflated or as last
            // recycled, including its old click listener.
            if(position < items.size()) {
                final PageItem item = items.get(position);
                if(item != null) {
                    holder.label.setText(item.name);
                    holder.icon.setImageResource(item.iconRes);

                    // The listener is replaced on every bind, so a recycled row opens the dialog
                    // for its current position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // List positions start at 0, while page numbers and preference keys
                            // start at 1: position 2 is page 3, key edgelauncher_page_name_3.
                            int page = position + 1;
                            showRenameDialog(page, item.name, item.iconRes);
                        }
                    });
                }
            }

            return convertView;
        }
    }

    private static class PageItem {
        private int iconRes;
        private String name;

        public PageItem(final int iconRes, final String name) {
            this.iconRes = iconRes;
            this.name = name;
        }
    }

    /**
     * apply writes in the background but updates the in-memory preferences first, so the loadPages
     * call right after still reads the new name.
     */
    private void savePageName(final int page, final String name) {
        final Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();

        // A page number outside 1 to 8 matches no case, so nothing is written and apply stores an
        // empty edit.
        switch (page) {
            case 1:
                edit.putString("edgelauncher_page_name_1", name);
                break;
            case 2:
                edit.putString("edgelauncher_page_name_2", name);
                break;
            case 3:
                edit.putString("edgelauncher_page_name_3", name);
                break;
            case 4:
                edit.putString("edgelauncher_page_name_4", name);
                break;
            case 5:
                edit.putString("edgelauncher_page_name_5", name);
                break;
            case 6:
                edit.putString("edgelauncher_page_name_6", name);
                break;
            case 7:
                edit.putString("edgelauncher_page_name_7", name);
                break;
            case 8:
                edit.putString("edgelauncher_page_name_8", name);
                break;
        }

        edit.apply();
    }

    /**
     * Does nothing until onResume has created pages.
     */
    private void loadPages() {
        if(pages != null) {
            pages.clear();

            final Context context = getContext();
            SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);
            // The count is stored as a string: "3" yields three pages, "0" or a negative value is
            // raised to 1, and a non-numeric string makes parseInt throw NumberFormatException.
            final int maxPages = Math.max(1, Integer.parseInt(sharedPref.getString("edgelauncher_max_page_count", "2")));

            // Counts above 8 match no case, so at most eight rows appear; a page with no saved
            // name shows "Page N".
            for (int page = 0; page < maxPages; page++) {
                switch (page + 1) {
                    case 1:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page1, sharedPref.getString("edgelauncher_page_name_1", "Page 1")));
                        break;
                    case 2:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page2, sharedPref.getString("edgelauncher_page_name_2", "Page 2")));
                        break;
                    case 3:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page3, sharedPref.getString("edgelauncher_page_name_3", "Page 3")));
                        break;
                    case 4:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page4, sharedPref.getString("edgelauncher_page_name_4", "Page 4")));
                        break;
                    case 5:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page5, sharedPref.getString("edgelauncher_page_name_5", "Page 5")));
                        break;
                    case 6:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page6, sharedPref.getString("edgelauncher_page_name_6", "Page 6")));
                        break;
                    case 7:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page7, sharedPref.getString("edgelauncher_page_name_7", "Page 7")));
                        break;
                    case 8:
                        pages.add(new PageItem(com.lansator.edgelauncher.R.drawable._lan_ic_page8, sharedPref.getString("edgelauncher_page_name_8", "Page 8")));
                        break;
                }
            }
        }
    }

    /**
     * Builds a single-line text field prefilled with the current name, places it in an AlertDialog
     * with the page's icon, and saves on the positive button.
     */
    private void showRenameDialog(final int page, final String name, final int iconRes) {
        final EditText input = new EditText(getContext());
        input.setText(name);
        input.setSingleLine();
        // Selecting the whole text lets the first keystroke replace the old name.
        input.setSelection(0, input.getText().length());
        // Names are cut to 30 characters as they are typed; nothing else limits them, so an empty
        // name can be saved.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(30)
        });

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getString(R.string.edgelauncher_page_name_change_title));
        dialogBuilder.setIcon(iconRes);
        dialogBuilder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichDialog) {
                // This local shadows the name parameter, which only prefilled the field.
                String name = input.getText().toString();

                savePageName(page, name);
                // The list is reloaded before notifying, so the adapter redraws from the updated
                // names.
                loadPages();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichDialog) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setView(input);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = dialogBuilder.create();

        // The listener captures dialog, so it can only be attached after create has returned; on
        // focus it asks for the soft keyboard to be shown.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The host must be an AppCompatActivity; any other activity makes this cast throw
        // ClassCastException.
        final AppCompatActivity activity = ((AppCompatActivity)getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.edgelauncher_page_name_change_title));
            actionBar.setSubtitle(null);

            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.holo_blue_light)));
        }

        final Context context = getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("pref_file_launcher", Context.MODE_PRIVATE);

        // A fresh list and adapter are built on every resume, so the rows reflect the stored count
        // and names each time the screen returns.
        pages = new ArrayList<>();
        loadPages();

        adapter = new PageArrayAdapter(context, pages);
        setListAdapter(adapter);
    }
}
