/*
 * Shows a grid of images from MediaStore and returns the chosen ones to the host activity.
 * newInstance stores the options as arguments, and onCreateView reads them, queries MediaStore
 * into mPhotos (newest first) and builds a RecyclerView grid. When the camera cell is shown it
 * takes adapter position 0 and shifts every photo one place. Each tap toggles a photo in
 * mSelected, and reaching maxCount sets the activity result and finishes. A camera shot is written
 * to a new file under the record directory through a FileProvider URI, and that path is kept
 * across recreation so the result can still be matched.
 */
package com.soldenor.mlplayer.photopicker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.photopicker.entity.Photo;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.wdxuexi.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 选图片：第一格拍照（showCamera），其后是相册中的图片（showGif 为 false 时不含 gif），
 * 选满 maxCount 张即以 SELECTED_PHOTOS 返回
 */
public class PhotoPickerFragment extends BaseFragment {
    /**
     * Extra name under which the selection is returned as a parcelable ArrayList.
     */
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    private static final int REQUEST_TAKE_PHOTO = 1;

    private boolean mShowCamera;
    private int mMaxCount;
    /**
     * Filled by loadPhotos; the adapter indexes into it directly.
     */
    private final ArrayList<Photo> mPhotos = new ArrayList<>();
    /**
     * Keeps photos in tap order and is returned as-is when full.
     */
    private final ArrayList<Photo> mSelected = new ArrayList<>();
    /**
     * File the camera app writes to; needed again in onActivityResult and restored from saved
     * state.
     */
    private File mCameraFile;

    /**
     * The "camera", "gif", "column" and "count" keys are read back in onCreateView, and "column"
     * is read again in the adapter.
     */
    public static PhotoPickerFragment newInstance(boolean showCamera, boolean showGif, int columns, int maxCount) {
        PhotoPickerFragment fragment = new PhotoPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("camera", showCamera);
        args.putBoolean("gif", showGif);
        args.putInt("column", columns);
        args.putInt("count", maxCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mShowCamera = getArguments().getBoolean("camera");
        mMaxCount = getArguments().getInt("count");
        // Restores the capture path saved in onSaveInstanceState, so a shot taken while the
        // process was recreated can still be picked up.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            mCameraFile = new File(savedInstanceState.getString("cameraFile"));
        }
        loadPhotos(getArguments().getBoolean("gif"));

        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundResource(R.color.theme_white);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getArguments().getInt("column")));
        recyclerView.setAdapter(new PhotoAdapter());
        return recyclerView;
    }

    private void loadPhotos(boolean showGif) {
        // Column indexes used below: 0 is _ID, 1 is DATA (the file path) and 2 is MIME_TYPE; rows
        // arrive newest first by DATE_ADDED.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, so the grid shows only the camera cell when it is
        // enabled.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // Only an exact "image/gif" MIME type is filtered out.
            if (showGif || !"image/gif".equals(cursor.getString(2))) {
                mPhotos.add(new Photo(cursor.getInt(0), cursor.getString(1)));
            }
        }
        cursor.close();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCameraFile != null) { // 拍照时进程可能被回收
            outState.putString("cameraFile", mCameraFile.getPath());
        }
    }

    private void takePhoto() {
        // Names the file by current milliseconds and creates the record directory if it is
        // missing.
        mCameraFile = new File(FileUtils.getRecordDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        mCameraFile.getParentFile().mkdirs();
        // The authority must match a FileProvider declared for the package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", mCameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires the file to exist as well as RESULT_OK, so a capture that wrote nothing is not
        // selected.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK && mCameraFile.exists()) {
            // Camera shots have no MediaStore row, so they are selected with id 0 and their file
            // path.
            select(new Photo(0, mCameraFile.getPath()));
        }
    }

    private void select(Photo photo) {
        // Tapping a selected photo again removes it; a removal never finishes the picker.
        if (mSelected.contains(photo)) {
            mSelected.remove(photo);
            return;
        }
        mSelected.add(photo);
        // Finishes on the pick that brings the count to maxCount, e.g. maxCount 3 finishes on the
        // third distinct pick; a maxCount of 0 or less finishes on the first pick.
        if (mSelected.size() >= mMaxCount) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(KEY_SELECTED_PHOTOS, mSelected);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            // Makes cells square: screen width divided by columns, e.g. 1080 px with 4 columns
            // gives 270 px rows.
            int size = parent.getResources().getDisplayMetrics().widthPixels / getArguments().getInt("column");
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView view = (ImageView) holder.itemView;
            // Holders are recycled between the camera cell and photo cells, so each branch sets
            // its own image, description and click listener.
            if (mShowCamera && position == 0) {
                view.setImageResource(R.drawable.icon);
                view.setContentDescription(getString(R.string.take_photo));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        takePhoto();
                    }
                });
                return;
            }
            // Removes the camera cell offset, e.g. with the camera shown, position 3 maps to
            // mPhotos index 2.
            final Photo photo = mPhotos.get(mShowCamera ? position - 1 : position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, 1/16 of the pixels, synchronously on
            // each bind.
            options.inSampleSize = 4;
            view.setImageBitmap(BitmapFactory.decodeFile(photo.getPath(), options));
            // Clears the description a recycled camera cell may still carry.
            view.setContentDescription(null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(photo);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra item for the camera cell when it is shown.
            return mPhotos.size() + (mShowCamera ? 1 : 0);
        }
    }
}
