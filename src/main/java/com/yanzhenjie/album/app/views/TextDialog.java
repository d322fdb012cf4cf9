/*
 * A full-screen, transparent dialog for adding text to a photo: it shows an empty field with the
 * keyboard raised, a row of colors that recolors the typed text, and a done button. On done the
 * keyboard is hidden, non-empty text is passed with the chosen color to the PhotoEditPresenter's
 * addText, and the dialog closes; empty text closes it without adding anything. The presenter must
 * be set through setPresenter before done is tapped.
 */
package com.yanzhenjie.album.app.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallery.album.core.R;

import com.yanzhenjie.album.app.presenters.PhotoEditPresenter;
import com.yanzhenjie.album.app.views.adapter.ColorAdapter;

public class TextDialog extends DialogFragment {

    PhotoEditPresenter presenter;

    private EditText editText;

    private InputMethodManager inputMethodManager;

    private TextView doneButton;

    /**
     * Color sent with the text; starts as the first of ColorAdapter's default colors and follows
     * each pick.
     */
    private int textColor;

    public void setPresenter(PhotoEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_add_text, container, false);

        textColor = ColorAdapter.getDefaultColors(requireContext()).get(0);
        inputMethodManager = (InputMethodManager) this.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText = dialogView.findViewById(R.id.edit_text);
        doneButton = dialogView.findViewById(R.id.btn_done);
        RecyclerView rvTextColor = dialogView.findViewById(R.id.color_picker);

        editText.setText("");
        editText.requestFocus();
        // SHOW_FORCED raises the keyboard right away, and the done handler hides it again using
        // the button's window token.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        doneButton.setOnClickListener(v -> {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            String inputText = editText.getText().toString();
            if (!TextUtils.isEmpty(inputText)) {
                presenter.addText(inputText, textColor);
            }
            TextDialog.this.dismiss();
        });

        rvTextColor.setLayoutManager(new LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false));
        rvTextColor.setHasFixedSize(true);
        ColorAdapter colorPickerAdapter = new ColorAdapter(requireContext());
        colorPickerAdapter.setOnColorPickListener(colorCode -> {
            textColor = colorCode;
            editText.setTextColor(textColor);
        });
        rvTextColor.setAdapter(colorPickerAdapter);

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the window is resized
        // only when one exists; it is stretched to match the parent both ways and its default
        // background is replaced with a transparent one.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
