/*
 * Shows a dialog that lists file results and lets the user send or download one of them or all of
 * them at once. show packs the send flag and the results into the fragment arguments.
 * onCreateDialog reads them back, puts an "all" row in front of a copy of the results, and binds
 * that list. A click on row 0 processes every result, and a click on any other row processes the
 * result at that row. Either click then passes the current user id and the flag to
 * FileResultsArray.processFileResults and closes the dialog. isSend and fileResults link the
 * dialog's creation to its click handler.
 */
package ru.zaldevel.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.model.FileResult;
import ru.zaldevel.model.FileResultsArray;
import ru.zaldevel.model.Settings;
import ru.zaldevel.screens.adapters.FileResultsAdapter;

public class FileResultsDialog extends DialogFragment {
    private static final String KEY_IS_SEND = "isSend";
    private static final String KEY_FILE_RESULTS = "fileResults";

    private boolean isSend = false;
    private FileResultsArray fileResults = null;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(R.layout.dialog_file_results);

        TextView tvTypeAction = dialog.findViewById(R.id.tv_type_action);
        ListView lvPatternResults = dialog.findViewById(R.id.lv_pattern_results);
        TextView btnCancel = dialog.findViewById(R.id.btn_cancel);

        Bundle args = getArguments();
        // getArguments() returns null unless arguments were set, so this dialog must be created
        // through show.
        isSend = args.getBoolean(KEY_IS_SEND);
        // A copy takes the "all" row, so the array kept in the arguments stays as given when the
        // dialog is built again.
        fileResults = new FileResultsArray();
        fileResults.addAll((FileResultsArray)args.getSerializable(KEY_FILE_RESULTS));

        // The same string resource is used for both the header and the "all" row, chosen by
        // isSend.
        tvTypeAction.setText(isSend
                ? R.string.send_all_results
                : R.string.download_all_results);

        String allAction = getString(isSend
                ? R.string.send_all_results
                : R.string.download_all_results);

        // first item applies the action to all results
        fileResults.add(0, new FileResult(allAction, null));

        // List positions match indexes in fileResults, with the "all" row at index 0, so the click
        // handler can pass a position straight back to the array.
        FileResultsAdapter adapter = new FileResultsAdapter(getActivity(), fileResults);
        lvPatternResults.setAdapter(adapter);
        lvPatternResults.setDivider(null);
        lvPatternResults.setOnItemClickListener(actionClickListener);
        btnCancel.setOnClickListener(cancelClickListener);

        return dialog;
    }

    private AdapterView.OnItemClickListener actionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            String userId = Settings.getInstance().getUserId();

            // Position 0 is the prepended row. Any other position, such as 1 for the first real
            // result, is passed unchanged to getUrlToProcess as an index into the array that still
            // holds that row.
            if (position == 0) {
                FileResultsArray.processFileResults(getActivity(), userId, fileResults.getUrlsToProcess(), isSend);
            } else {
                FileResultsArray.processFileResults(getActivity(), userId, fileResults.getUrlToProcess(position), isSend);
            }

            getDialog().dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getDialog().dismiss();
        }
    };

    /**
     * The flag and results go into the arguments rather than fields, so they are available again
     * when the framework recreates the fragment. The array is stored as a Serializable.
     */
    public static void show(Context context, boolean isSend, FileResultsArray fileResults) {
        FileResultsDialog dialog = new FileResultsDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_SEND, isSend);
        args.putSerializable(KEY_FILE_RESULTS, fileResults);
        dialog.setArguments(args);

        UiHelper.showDialog(context, dialog);
    }
}
