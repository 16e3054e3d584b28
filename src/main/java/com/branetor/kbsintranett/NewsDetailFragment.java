/*
 * Fills the detail layout from the WpPost passed in the arguments. The toolbar's back arrow is
 * wired first, so it works even when no post is there. Missing parts fall back through the post's
 * getters, and the image view is removed when the post has no featured image.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;

/**
 * One news post, handed over as "post_data": title, date, category, author, image and content.
 */
public class NewsDetailFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.detail_toolbar);
        toolbar.setNavigationOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        // With no arguments, or no post under that key, the screen keeps its empty layout.
        WpPost post = getArguments() != null ? (WpPost) getArguments().getSerializable("post_data") : null;
        if (post == null) return;

        TextView title = view.findViewById(R.id.detail_title);
        TextView date = view.findViewById(R.id.detail_date);
        TextView category = view.findViewById(R.id.detail_category);
        TextView author = view.findViewById(R.id.detail_author);
        TextView content = view.findViewById(R.id.detail_content);
        ImageView image = view.findViewById(R.id.detail_image);

        title.setText(Html.fromHtml(post.getTitle(), Html.FROM_HTML_MODE_COMPACT));
        // The date field as the news screens rewrote it before passing the post on.
        date.setText(post.date);
        category.setText(post.getCategoryName());
        author.setText(post.getAuthorName());
        content.setText(Html.fromHtml(post.getContent(), Html.FROM_HTML_MODE_COMPACT));
        // Makes links in the rendered content respond to taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        if (post.getImageUrl() != null) {
            Glide.with(this).load(post.getImageUrl()).into(image);
        } else {
            // GONE rather than left empty, so the image view takes no space.
            image.setVisibility(View.GONE);
        }
    }
}
