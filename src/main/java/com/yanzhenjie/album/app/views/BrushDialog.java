/*
 * A bottom-sheet dialog that tunes the brush of a PhotoEditPresenter: two seek bars send opacity
 * and size, and a horizontal row of colors sends the picked color. The presenter is held in a
 * field set through setPresenter, which has to happen before the user touches any control, since
 * every handler calls it directly.
 */
package com.yanzhenjie.album.app.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gallery.album.core.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yanzhenjie.album.app.presenters.PhotoEditPresenter;
import com.yanzhenjie.album.app.views.adapter.ColorAdapter;

public class BrushDialog extends BottomSheetDialogFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Package-visible and not restored with the fragment, so a dialog recreated by the system has
     * it null until setPresenter is called again.
     */
    PhotoEditPresenter presenter;

    public void setPresenter(PhotoEditPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brush, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SeekBar sbOpacity = view.findViewById(R.id.sbOpacity);
        SeekBar sbSize = view.findViewById(R.id.sbSize);
        RecyclerView rvColors = view.findViewById(R.id.rvColors);

        // One listener serves both seek bars and tells them apart by view id in onProgressChanged.
        sbOpacity.setOnSeekBarChangeListener(this);
        sbSize.setOnSeekBarChangeListener(this);

        rvColors.setLayoutManager(new LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false));
        rvColors.setHasFixedSize(true);

        ColorAdapter colorPickerAdapter = new ColorAdapter(requireContext());
        colorPickerAdapter.setOnColorPickListener(colorCode -> {
            BrushDialog.this.presenter.setBrushColor(colorCode);
        });

        rvColors.setAdapter(colorPickerAdapter);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is passed on as the raw bar value whether or not the user moved it, since
        // fromUser is not checked.
        if (seekBar.getId() == R.id.sbOpacity) {
            presenter.setOpacity(progress);
        } else if (seekBar.getId() == R.id.sbSize) {
            presenter.setBrushSize(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
