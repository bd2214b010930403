/*
 * Shows a plain, untitled dialog with a message and two actions. Add-profile clears the parent
 * fragment's back stack, opens CabAddProfileFragment for that parent and closes. The other button
 * only closes the dialog.
 */
package ru.zaldevel.dialogs;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.briletec.utils.UiHelper;

import ru.zaldevel.R;
import ru.zaldevel.fragments.CabAddProfileFragment;

public class OrderIsNotFoundDialog extends Dialog {
    private TextView tvMessage = null;
    private TextView tvAddProfile = null;
    private Button btnAddOrder = null;

    public OrderIsNotFoundDialog(final Fragment parent, String message) {
        super(parent.getActivity());
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside does not close it, so it is closed through its buttons or the back key.
        this.setCanceledOnTouchOutside(false);

        this.setContentView(R.layout.dialog_order_is_not_found);

        tvMessage = findViewById(R.id.tv_message);
        tvAddProfile = findViewById(R.id.tv_add_profile);
        btnAddOrder = findViewById(R.id.btn_add_order);

        tvMessage.setText(message);

        tvAddProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back stack is cleared on the parent's manager before the profile screen is
                // opened.
                UiHelper.clearBackStack(parent.getFragmentManager());
                CabAddProfileFragment.newInstance(parent);
                OrderIsNotFoundDialog.this.dismiss();
            }
        });

        btnAddOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderIsNotFoundDialog.this.dismiss();
            }
        });
    }
}
