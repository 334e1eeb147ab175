package fi.selbenix.maggio.library.ui;

import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import fi.kymensanomat.android.R;

/**
 * Loads cover images with Picasso, showing the placeholder cover while loading, on error and when
 * there is no URL.
 */
public final class ImageLoading {
    private ImageLoading() {
    }

    public static void loadImageWithPlaceholders(@Nullable String url, @NonNull ImageView imageView) {
        final Picasso picasso = Picasso.with(imageView.getContext());
        if (url == null || url.isEmpty()) {
            picasso.cancelRequest(imageView);
            imageView.setImageResource(R.drawable.m_issue_placeholder);
            return;
        }
        picasso.load(url)
                .placeholder(R.drawable.m_issue_placeholder)
                .error(R.drawable.m_issue_placeholder)
                .into(imageView);
    }
}
