/*
 * Binds a list of posts to news rows, reading each field through the post's getters, so missing
 * parts show as empty text or the fallback category. updateList can swap the whole list, after
 * which every row is rebound.
 */
package com.branetor.kbsintranett;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * News rows: image, category, title, date and excerpt. A tap hands the post to the listener.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    /**
     * Not final, because updateList replaces it; the list is held as given, not copied.
     */
    private List<WpPost> posts;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(WpPost post);
    }

    public NewsAdapter(List<WpPost> posts, OnItemClickListener listener) {
        this.posts = posts;
        this.listener = listener;
    }

    /**
     * Shows another list, e.g. the posts of one category.
     */
    public void updateList(List<WpPost> newPosts) {
        this.posts = newPosts;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WpPost post = posts.get(position);

        holder.title.setText(Html.fromHtml(post.getTitle(), Html.FROM_HTML_MODE_COMPACT));
        // Shown as it stands, so callers rewrite the dates into display form before handing the
        // posts over.
        holder.date.setText(post.date);
        holder.category.setText(post.getCategoryName());
        // The excerpt becomes plain text and is trimmed, since paragraph markup would otherwise
        // leave blank lines around it; the title keeps its formatting spans.
        holder.excerpt.setText(Html.fromHtml(post.getExcerpt(), Html.FROM_HTML_MODE_COMPACT).toString().trim());
        // Also runs when the address is null, so a recycled row's earlier image request is
        // replaced.
        Glide.with(holder.image).load(post.getImageUrl()).into(holder.image);

        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps on rows do nothing.
            if (listener != null) listener.onItemClick(post);
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, date, excerpt, category;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.news_image);
            title = view.findViewById(R.id.news_title);
            date = view.findViewById(R.id.news_date);
            excerpt = view.findViewById(R.id.news_excerpt);
            category = view.findViewById(R.id.news_category);
        }
    }
}
