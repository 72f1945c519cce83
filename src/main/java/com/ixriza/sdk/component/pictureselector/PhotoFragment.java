/*
 * Shows the picked images in a grid followed by one add cell, and keeps the picked list in
 * selected. Tapping the add cell opens the picker seeded with that list; the picker's result
 * replaces the list and redraws the whole grid. The fragment and its adapter share selected: the
 * adapter reads its size and entries, and only the picker callback writes it. The storage
 * permission request goes through the activity each time the view is created.
 */
package com.ixriza.sdk.component.pictureselector;

import android.Manifest;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid PhotoFragmentActivity shows: the picked images laid out by FullyGridLayoutManager, then
 * an add cell that opens the picker. On start it asks its activity for the storage permissions
 * with request code 1, whose result PhotoFragmentActivity answers by clearing the picker's cache.
 */
public class PhotoFragment extends Fragment {

    /**
     * Public so the activity can match this code in its permission result, since the request is
     * made on the activity rather than on this fragment.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int SPAN_COUNT = 4;
    /**
     * Upper bound passed to the picker; the grid itself shows whatever the picker returns.
     */
    private static final int MAX_SELECT_NUM = 9;
    private static final int TYPE_PICTURE = 0;
    private static final int TYPE_ADD = 1;

    /**
     * Grid positions 0 to size-1 are these entries in order, and the add cell sits at position
     * size.
     */
    private final List<LocalMedia> selected = new ArrayList<>();
    private final GridAdapter adapter = new GridAdapter();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(inflater.getContext());
        grid.setLayoutManager(new FullyGridLayoutManager(inflater.getContext(), SPAN_COUNT, RecyclerView.VERTICAL, false));
        grid.setAdapter(adapter);
        return grid;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation; the result is delivered to the activity, not to this
        // fragment.
        ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    // The picker starts from the current selection and its result replaces it.
    private void openPicker() {
        com.luck.picture.lib.PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine()).maxSelectNum(MAX_SELECT_NUM)
                .imageSpanCount(SPAN_COUNT).selectionData(selected)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // Clearing first makes the result the whole new selection, so images
                        // deselected in the picker leave the grid; every position, the add cell's
                        // included, may shift, hence notifyDataSetChanged.
                        selected.clear();
                        selected.addAll(result);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancel() {
                        // The grid keeps the selection it had.
                    }
                });
    }

    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // One extra item for the add cell, so an empty selection still shows a single add
            // cell.
            return selected.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 picked images, positions 0 to 2 are pictures and position 3 is the add cell.
            return position < selected.size() ? TYPE_PICTURE : TYPE_ADD;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both kinds of cell are squares of this one size.
            int side = parent.getResources().getDimensionPixelSize(R.dimen.picture_grid_cell_size);
            View cell;
            if (viewType == TYPE_PICTURE) {
                ImageView image = new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell = image;
            } else {
                TextView add = new TextView(parent.getContext());
                add.setText(R.string.sdk_photo_add);
                add.setGravity(Gravity.CENTER);
                add.setBackgroundResource(R.drawable.picture_add_cell);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPicker();
                    }
                });
                cell = add;
            }
            cell.setLayoutParams(new RecyclerView.LayoutParams(side, side));
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract and the cell
            // view needs no extra fields.
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The add cell has nothing to bind; its click listener was set when it was created.
            if (getItemViewType(position) == TYPE_PICTURE) {
                LocalMedia media = selected.get(position);
                // Prefers the compressed file when the picker produced one.
                String path = media.isCompressed() ? media.getCompressPath() : media.getPath();
                GlideEngine.createGlideEngine().loadGridImage(holder.itemView.getContext(), path, (ImageView) holder.itemView);
            }
        }
    }
}
