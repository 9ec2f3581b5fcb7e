/*
 * Fills a fixed number of photo slots on a visit screen: slots with a photo show it, and the rest
 * show a camera placeholder that, unless read-only, asks the hosting fragment to open the camera.
 * A photo is drawn from its file through Picasso when it has a file path, otherwise from a Base64
 * thumbnail string. Tapping a photo looks it up in the record store by the row id kept in the
 * view's tag and opens PhotoViewActivity for a result.
 */
package com.renriro.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renriro.app.BaseFragment;
import com.renriro.app.ZmActivity;
import com.renriro.ui.activities.PhotoViewActivity;
import com.renriro.ui.fragments.visit.checkin.CheckinFragment;
import com.renriro.ui.fragments.visit.checkin.manual.ManualCheckinFragment;
import com.renriro.ui.fragments.visit.checkout.CheckoutFragment;
import com.renriro.ui.utils.SessionCache;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.squareup.picasso.Picasso;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.visitphoto.RecordStore;
import com.brarinix.zoemob.api.visitphoto.RecordStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.io.File;
import java.util.List;

/**
 * Adapter used by list of photos.
 */
public final class PhotoAdapter
    extends RecyclerView.Adapter {

    /**
     * Current list of photos.
     */
    private List<VisitPhotoPath> photos;

    /**
     * Number of photo slots shown.
     */
    private int maxCount = 0;

    /**
     * Controls if screen is in read-only mode.
     */
    private boolean readOnly = false;

    /**
     * Fragment hosting the photo list.
     */
    BaseFragment fragment;

    private Context context;

    private ZmActivity activity;

    private RecordStore photoStore;

    /**
     * Reads the row id set as the tag in onBindViewHolder; a view never given a photo has no tag,
     * so the tap is ignored.
     */
    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Long objectId = (Long) view.getTag();
            if (objectId == null) {
                return;
            }
            final Intent intent = new Intent(context, PhotoViewActivity.class);
            VisitPhotoPath photo = photoStore.getById(objectId);
            // Without a file path the photo is handed over through SessionCache as its row id, the
            // bitmap decoded from the Base64 thumbnail, and its photo id as token. With a path,
            // only the path and id travel as intent extras.
            if (TextUtils.isEmpty(photo.getFilePath())) {
                SessionCache.setId(photo.getRowId());
                byte[] fileData = Base64.decode(photo.getThumbnailUrl(), Base64.DEFAULT);
                SessionCache.setBitmap(BitmapFactory.decodeByteArray(fileData, 0, fileData.length));
                SessionCache.setToken(photo.getPhotoId());
            } else {
                intent.putExtra("fullFilePath", photo.getFilePath());
                intent.putExtra("objectId", objectId);
            }
            // The viewer may manage the photo only when this list is not read-only; its result
            // returns to the activity under request code 4331.
            intent.putExtra("managePreview", !readOnly);
            activity.startActivityForResult(intent, 4331);
        }
    };

    public PhotoAdapter(ZmActivity context, BaseFragment fragment,
                        List<VisitPhotoPath> photos, int maxCount, boolean readOnly) {
        this.context = context;
        this.activity = context;
        this.photos = photos;
        this.fragment = fragment;
        this.readOnly = readOnly;
        this.maxCount = maxCount;
        // Store used to resolve tapped photos by row id.
        photoStore = RecordStoreFactory.create(context);
    }

    public void setPhotos(List<VisitPhotoPath> photos) {
        this.photos = photos;
    }

    @Override
    public int getItemCount() {
        // The count is maxCount whatever the list holds. With maxCount 3 and two photos, positions
        // 0 and 1 show photos and position 2 shows the add slot; photos past maxCount are never
        // shown.
        return maxCount;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(
        ViewGroup parent,
        int viewType
    ) {
        // The row layout's root must be a FrameLayout for this cast.
        FrameLayout itemView = (FrameLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.row_horizontal_insert_photo, parent, false);
        return new PhotoViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder viewHolder,
        int position
    ) {
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;

        try {
            // A position outside the list, or a null entry, shows the add slot instead.
            if (photos != null && photos.size() > 0 && (position >= 0 && position < photos.size())) {
                final VisitPhotoPath photo = photos.get(position);
                if (photo != null) {
                    holder.addView.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(photo.getFilePath())) {
                        // Base64.decode throws on malformed input, which the catch below turns
                        // into the add slot; an undecodable byte array gives a null bitmap and an
                        // empty image.
                        final byte[] fileData = Base64.decode(photo.getThumbnailUrl(), Base64.DEFAULT);
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                        holder.photoView.setImageBitmap(bitmap);
                    } else {
                        File file = new File(photo.getFilePath());
                        // File photos are scaled to 300 by 250 and center-cropped, with Picasso
                        // loading them off the main thread.
                        Picasso.get()
                            .load(file).resize(300, 250).centerCrop().into(holder.photoView);
                    }
                    holder.photoView.setTag(photo.getRowId());
                } else {
                    holder.addView.setVisibility(View.VISIBLE);
                    holder.photoView.setVisibility(View.GONE);
                }
            } else {
                holder.addView.setVisibility(View.VISIBLE);
                holder.photoView.setVisibility(View.GONE);
            }
        } catch (final Exception e) {
            // Any failure while showing a photo falls back to the add slot and logs the exception.
            holder.addView.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.GONE);
            Logger.logException(e);
        }

        // In read-only mode no add listener is attached, so tapping the slot does nothing.
        if (!readOnly) {
            // Only checkout, manual check-in and check-in fragments react; any other host fragment
            // ignores the tap.
            holder.addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Let the hosting fragment capture a new photo.
                    if (fragment instanceof CheckoutFragment) {
                        ((CheckoutFragment) fragment).takePicture();
                    } else if (fragment instanceof ManualCheckinFragment) {
                        ((ManualCheckinFragment) fragment).openCamera();
                    } else if (fragment instanceof CheckinFragment) {
                        ((CheckinFragment) fragment).openCamera();
                    }
                }
            });
        }

        // The preview listener is set on every slot, since it ignores views without a row id tag.
        holder.photoView.setOnClickListener(previewClickListener);
    }

    /**
     * Holder view.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView photoView;

        private ImageView addView;

        private Context context;

        /**
         * Static field: the drawable built with the first holder's application context is reused
         * by every later holder.
         */
        private static Drawable placeholderIcon;

        public PhotoViewHolder(final FrameLayout view, Context context) {
            super(view);

            this.context = context;

            if (placeholderIcon == null) {
                placeholderIcon = new com.mikepenz.iconics.IconicsDrawable(this.context.getApplicationContext())
                    .icon(FontAwesome.Icon.faw_camera).colorRes(R.color.primary).sizeDp(70);
            }

            photoView = view.findViewById(R.id.ivImage);
            addView = view.findViewById(R.id.ivImageAdd);

            // Every holder shows the same shared placeholder drawable in its add view.
            addView.setImageDrawable(placeholderIcon);
        }

    }

}
