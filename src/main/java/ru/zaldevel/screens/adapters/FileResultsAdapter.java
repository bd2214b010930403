/*
 * Lists result files as single text rows, binding tv_title to each file's title.
 */
package ru.zaldevel.screens.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.zaldevel.R;
import ru.zaldevel.model.FileResult;
import ru.zaldevel.model.FileResultsArray;

/**
 * Result files by title. FileResult is a list, so its toString would not give the title.
 */
public class FileResultsAdapter extends ArrayAdapter<FileResult> {

    public FileResultsAdapter(Context context, FileResultsArray items) {
        // The -1 layout id is harmless only because getView inflates item_file_result itself and
        // never calls the base implementation.
        super(context, -1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its view and only gets a new title, and the title view is looked up
        // on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_file_result, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).getTitle());
        return convertView;
    }
}
