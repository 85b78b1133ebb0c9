/*
 * An activity browses the file system as a flat list and returns the file that is picked. onCreate
 * builds the list and opens external storage. show replaces the folder and its sorted entries
 * together, and onItemClick maps a row back to entries by skipping the leading ".." row.
 */
package com.raldavo.anader.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * The in-app file picker, for systems without a document picker.
 */
public class FileChooser {

    /**
     * Lists a folder, starting at external storage: ".." goes up, a folder opens, a file ends the
     * activity with RESULT_OK and the file's Uri as the result's data. Back cancels.
     */
    public static class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {
        private File folder;
        private File[] entries;
        private ArrayAdapter<String> adapter;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            final ListView list = new ListView(this);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            setContentView(list);
            show(Environment.getExternalStorageDirectory());
        }

        private void show(File dir) {
            // listFiles gives null for an unreadable folder, which is then shown as an empty
            // listing holding only "..".
            final File[] files = dir.listFiles();
            folder = dir;
            entries = files == null ? new File[0] : files;
            // File compares by path name, so within one folder this is name order, with folders
            // and files mixed together.
            Arrays.sort(entries);
            setTitle(dir.getAbsolutePath());
            adapter.clear();
            // Row 0 is always "..", so row n shows entries[n - 1]. The adapter rows and entries
            // must be kept in this same order.
            adapter.add("..");
            for (File file : entries)
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                // At the root there is no parent, so the click does nothing.
                if (folder.getParentFile() != null)
                    show(folder.getParentFile());
                return;
            }
            final File file = entries[position - 1];
            if (file.isDirectory()) {
                show(file);
                return;
            }
            // The activity finishes only here. Leaving any other way keeps the default cancelled
            // result.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        }
    }
}
