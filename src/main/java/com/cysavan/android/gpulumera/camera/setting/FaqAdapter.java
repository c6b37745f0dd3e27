/*
 * Feeds a RecyclerView with collapsible question-and-answer rows read from the bundled faq.json
 * asset. The constructor parses the asset once into FaqItem objects, picking one language block by
 * the device locale, and each FaqItem keeps its own expanded flag. Binding paints a row at once
 * from that flag, while a tap on a row flips the flag and animates the same change. So the flag,
 * not the recycled view, is the state that survives scrolling.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.animation.AnimatorBuilder;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends RecyclerView.Adapter {
    private DisplayHelper common;
    /**
     * Filled only in the constructor; it stays empty when the asset cannot be read or parsed, and
     * the list then shows no rows.
     */
    private ArrayList<FaqItem> items;

    /**
     * Title colors for open and closed rows, read once from resources and used by both the bind
     * path and the click path.
     */
    private int activeColor;
    private int inactiveColor;

    public FaqAdapter(Context context) {
        common = DisplayHelper.getInstance(context);
        items = new ArrayList<>();
        loadFaq(context);

        activeColor = context.getResources().getColor(R.color.setting_faq_color_active_gray);
        inactiveColor = context.getResources().getColor(R.color.setting_faq_color_inactive_gray);
    }

    private void loadFaq(Context context) {
        try {
            // The locale's country and language codes decide which language block of the asset is
            // shown.
            String country = Locale.getDefault().getCountry();
            String lang = Locale.getDefault().getLanguage();
            JSONObject jsonInfo = new JSONObject(AssetReader.readAssetText(context, "faq.json"));
            JSONArray faqLangArray = jsonInfo.getJSONArray("faq");
            JSONArray faqArray;

            // Index of the chosen block; it stays 0 when nothing matches, so the first block is
            // the fallback.
            int count = 0;
            for (int i = 0; i < faqLangArray.length(); i++) {
                String faqLang = faqLangArray.getJSONObject(i).getString("lang");
                // The country checks run on the first pass, so they win whatever the language is:
                // a locale with country 419 takes block 3, and one with TW takes block 2.
                if (country.equals("419")) { // 419 = Latin America
                    count = 3;
                    break;
                } else if (country.equals("TW")) { // TW = Taiwan
                    count = 2;
                    break;
                } else if (faqLang.equals(lang)) {
                    count = i;
                    break;
                }
            }

            // If the faq array is empty, count stays 0, this lookup throws, and the catch leaves
            // items empty.
            faqArray = faqLangArray.getJSONObject(count).getJSONArray("faq");
            for (int i = 0; i < faqArray.length(); i++) {
                JSONObject faqObject = faqArray.getJSONObject(i);
                // Each entry is a one-key object whose key is the question and whose value is the
                // answer.
                FaqItem item = new FaqItem(faqObject);
                items.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new FaqViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.line_faq_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FaqViewHolder) {
            FaqViewHolder vh = (FaqViewHolder) holder;
            FaqItem item = items.get(position);
            // The click listener reads this field, so it must be reset on every rebind; otherwise
            // a tap would toggle the row's previous item.
            vh.item = item;
            vh.titleView.setText(item.getTitle());
            vh.contentView.setText(item.getContent());

            // State comes from the item, so every bind fully resets a recycled view without
            // animation.
            if (item.isExpanded()) {
                vh.titleView.setTextColor(activeColor);
                vh.expandIcon.setRotation(180);
                vh.contentView.setVisibility(View.VISIBLE);
                // The holder starts with a content height of 1, and going back to WRAP_CONTENT
                // lets an open answer show its full text.
                vh.contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                vh.contentView.requestLayout();
            } else {
                vh.titleView.setTextColor(inactiveColor);
                vh.expandIcon.setRotation(0);
                vh.contentView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * One row holds a tappable root, a title, an answer body and an arrow icon that is turned 180
     * degrees while open.
     */
    private class FaqViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private ImageView expandIcon;
        private TextView titleView;
        private TextView contentView;
        private FaqItem item;

        public FaqViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.ly_root);
            titleView = (TextView) itemView.findViewById(R.id.tv_faq_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_faq_content);
            expandIcon = (ImageView) itemView.findViewById(R.id.iv_faq_expand);
            // Rows start closed with a one-pixel content height until a bind or an expand changes
            // it.
            contentView.setVisibility(View.GONE);
            contentView.getLayoutParams().height = 1;
            contentView.requestLayout();

            // Title and answer get the app typeface at two separate dimension sizes.
            common.applyTextStyle(FontHelper.getTypeface(itemView.getContext()), R.dimen.main_page_setting_faq_item_title_size, new TextView[]{ titleView });
            common.applyTextStyle(FontHelper.getTypeface(itemView.getContext()), R.dimen.main_page_setting_faq_item_content_size, new TextView[]{ contentView });

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {
                    // The tap flips the stored flag first; the views then follow the new value,
                    // with a 300 ms arrow rotation.
                    item.toggle();

                    if (item != null) {
                        if (item.isExpanded()) {
                            titleView.setTextColor(activeColor);
                            expandIcon.animate().rotation(180).setDuration(300).start();
                            expand();
                        } else {
                            titleView.setTextColor(inactiveColor);
                            expandIcon.animate().rotation(0).setDuration(300).start();
                            collapse();
                        }
                    }
                }
            });

        }

        public void expand() {
            // Showing and hiding the answer is left to AnimatorBuilder, while the caller handles
            // the arrow and title color.
            AnimatorBuilder.expand(contentView, new View[0]);
        }

        public void collapse() {
            AnimatorBuilder.collapse(contentView);
        }
    }

    /**
     * One question, its answer, and whether its row is open; every item is created closed.
     */
    private class FaqItem {
        private String title;
        private String content;
        private boolean expanded;

        public FaqItem(JSONObject item) {
            try {
                // The first key is taken as the question and its value as the answer; on a
                // JSONException, fields already read keep their values and the rest stay null.
                title = item.keys().next();
                content = item.getString(title);
            } catch (JSONException e) {
                Log2.Logger2.d("FaqAdapter", "Exception : " + e.toString());
                e.printStackTrace();
            }
            expanded = false;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public void toggle() {
            expanded = !expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }
}
