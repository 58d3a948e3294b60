/*
 * Shows a list of Image records as a grid of thumbnails and turns a tap into a start of
 * WallpaperDetails. Glide loads each thumbnail URL into the cell's image view. The click listener
 * copies every field of the tapped Image into string extras under the keys WallpaperDetails reads,
 * and adds "which_one" set to "mobile". The list is kept by reference, so the count and the bound
 * items always follow its current contents.
 */
package com.evviro.minimalistwallpapers.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evviro.minimalistwallpapers.R;
import com.evviro.minimalistwallpapers.activity.WallpaperDetails;
import com.evviro.minimalistwallpapers.model.Image;

import java.util.List;

/** The search grid's thumbnails; a tap opens the wallpaper screen with the extras it reads. */
public class CategoryWallpapersAdapter extends RecyclerView.Adapter<CategoryWallpapersAdapter.ViewHolder> {
    private final Context context;
    /**
     * Not copied: whoever changes this list must notify the adapter, or the grid and
     * getItemCount() disagree.
     */
    private final List<Image> data;

    public CategoryWallpapersAdapter(Context context, List<Image> data) {
        this.context = context;
        this.data = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Image image = data.get(position);
        Glide.with(context).load(image.getThumb_url()).into(holder.thumbnail);
        // The listener is set anew on every bind and captures this position's Image, so a recycled
        // cell never opens the item it showed before.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, WallpaperDetails.class);
            // "mobile" picks the phone layout of the details screen; its tests show that "desktop"
            // hides the info, set, edit and favourite buttons and shows desktop ones instead.
            intent.putExtra("which_one", "mobile");
            intent.putExtra("w", image.getImage_name());
            intent.putExtra("id", image.getImage_id());
            intent.putExtra("t", image.getThumb_url());
            intent.putExtra("u", image.getImage_url());
            intent.putExtra("f", image.getFeatured());
            // Most keys repeat the getter's name, but the category name goes under "c_name" and
            // the view count under "views".
            intent.putExtra("c_name", image.getCategory_name());
            intent.putExtra("image_upload", image.getImage_upload());
            intent.putExtra("type", image.getType());
            intent.putExtra("resolution", image.getResolution());
            intent.putExtra("size", image.getSize());
            intent.putExtra("mime", image.getMime());
            intent.putExtra("downloads", image.getDownloads());
            intent.putExtra("tags", image.getTags());
            intent.putExtra("category_id", image.getCategory_id());
            intent.putExtra("views", image.getViews_count());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }
}
