// Stand-in for the material-dialogs library (com.afollestad.material-dialogs 0.9.x), which needs the old support library that is not served here.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A plain dialog built in code: title, content, custom view, item list, progress bar and up to three
 * text buttons. The views exist from the constructor on, so they can be reached before {@link #show()}.
 * A button click or an item click runs its callback and then dismisses the dialog.
 */
public class MaterialDialog extends AppCompatDialog implements View.OnClickListener {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    private final Builder builder;
    private final TextView positiveButton;
    private final TextView neutralButton;
    private final TextView negativeButton;
    private View customView;
    private ProgressBar progressBar;
    private TextView progressMinMax;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        int pad = dp(24);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));
        if (builder.backgroundColor != 0) root.setBackgroundColor(builder.backgroundColor);

        if (builder.title != null) {
            TextView title = new TextView(c);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            if (builder.titleColor != 0) title.setTextColor(builder.titleColor);
            title.setPadding(pad, 0, pad, dp(16));
            root.addView(title);
        }
        if (builder.content != null) {
            TextView content = new TextView(c);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (builder.contentColor != 0) content.setTextColor(builder.contentColor);
            content.setPadding(pad, 0, pad, dp(16));
            root.addView(content);
        }
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if (builder.customViewRes != 0) {
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(c);
                customView = LayoutInflater.from(c).inflate(builder.customViewRes, scroll, false);
                scroll.addView(customView);
                scroll.setPadding(pad, 0, pad, 0);
                root.addView(scroll, fill);
            } else {
                customView = LayoutInflater.from(c).inflate(builder.customViewRes, root, false);
                root.addView(customView, fill);
            }
        }
        if (builder.items != null) {
            ListView list = new ListView(c);
            final ArrayList<CharSequence> items = builder.items;
            list.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_list_item_1, items));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (MaterialDialog.this.builder.listCallback != null) {
                        MaterialDialog.this.builder.listCallback.onSelection(
                                MaterialDialog.this, view, position, items.get(position));
                    }
                    dismiss();
                }
            });
            root.addView(list, fill);
        }
        if (builder.showProgress) {
            if (builder.progressIndeterminate && !builder.progressHorizontal) {
                progressBar = new ProgressBar(c);
            } else {
                progressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setIndeterminate(builder.progressIndeterminate);
                progressBar.setMax(builder.progressMax);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, dp(8));
            root.addView(progressBar, lp);
            if (builder.showMinMax && !builder.progressIndeterminate) {
                progressMinMax = new TextView(c);
                progressMinMax.setGravity(Gravity.END);
                progressMinMax.setPadding(pad, 0, pad, dp(8));
                root.addView(progressMinMax);
                setProgress(0);
            }
        }

        LinearLayout buttons = new LinearLayout(c);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(dp(8), dp(8), dp(8), 0);
        neutralButton = makeButton(c, DialogAction.NEUTRAL, builder.neutralText, 0);
        negativeButton = makeButton(c, DialogAction.NEGATIVE, builder.negativeText, builder.negativeColor);
        positiveButton = makeButton(c, DialogAction.POSITIVE, builder.positiveText, builder.positiveColor);
        buttons.addView(neutralButton);
        View spacer = new View(c);
        buttons.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(buttons);
        if (builder.positiveText == null && builder.negativeText == null && builder.neutralText == null) {
            buttons.setVisibility(View.GONE);
        }

        setContentView(root);
        // The window takes the screen's width less a margin on each side, up to a maximum width.
        int screenWidth = c.getResources().getDisplayMetrics().widthPixels;
        getWindow().setLayout(Math.min(screenWidth - 2 * dp(8), dp(560)), ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(builder.cancelable);
    }

    private TextView makeButton(Context c, DialogAction which, CharSequence text, int color) {
        TextView b = new TextView(c);
        b.setTag(which);
        b.setText(text);
        b.setAllCaps(true);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setGravity(Gravity.CENTER);
        b.setMinWidth(dp(64));
        b.setPadding(dp(8), dp(10), dp(8), dp(10));
        // A disabled button is drawn grey.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xff9e9e9e, color != 0 ? color : accentColor(c)}));
        b.setClickable(true);
        b.setFocusable(true);
        b.setOnClickListener(this);
        b.setVisibility(text != null ? View.VISIBLE : View.GONE);
        return b;
    }

    private static int accentColor(Context c) {
        TypedArray a = c.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, 0xff009688);
        a.recycle();
        return color;
    }

    private int dp(int v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public void onClick(View v) {
        DialogAction which = (DialogAction) v.getTag();
        SingleButtonCallback cb;
        switch (which) {
            case POSITIVE: cb = builder.onPositive; break;
            case NEGATIVE: cb = builder.onNegative; break;
            default: cb = builder.onNeutral; break;
        }
        if (cb != null) cb.onClick(this, which);
        // Dismissing after each button click matches the library's default; the library's
        // autoDismiss(false) can keep the dialog open, which this stub has no way to do.
        dismiss();
    }

    public final TextView getActionButton(DialogAction which) {
        switch (which) {
            case POSITIVE: return positiveButton;
            case NEGATIVE: return negativeButton;
            default: return neutralButton;
        }
    }

    public final View getCustomView() {
        return customView;
    }

    public final void setProgress(int progress) {
        if (progressBar == null) return;
        progressBar.setProgress(progress);
        if (progressMinMax != null) progressMinMax.setText(progress + "/" + builder.progressMax);
    }

    public static class Builder {
        protected final Context context;
        CharSequence title;
        int titleColor;
        CharSequence content;
        int contentColor;
        int customViewRes;
        boolean wrapInScrollView;
        ArrayList<CharSequence> items;
        ListCallback listCallback;
        CharSequence positiveText;
        CharSequence negativeText;
        CharSequence neutralText;
        int positiveColor;
        int negativeColor;
        int backgroundColor;
        SingleButtonCallback onPositive;
        SingleButtonCallback onNegative;
        SingleButtonCallback onNeutral;
        boolean cancelable = true;
        boolean showProgress;
        boolean progressIndeterminate;
        int progressMax;
        boolean showMinMax;
        boolean progressHorizontal;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            contentColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /**
         * The library refuses to combine a custom view with content, items or progress and throws
         * IllegalStateException; this stub checks none of that and stacks every part it is given
         * in the one dialog.
         */
        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder items(Collection collection) {
            items = new ArrayList<>();
            for (Object o : collection) items.add(o instanceof CharSequence ? (CharSequence) o : String.valueOf(o));
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder positiveText(int res) {
            positiveText = context.getText(res);
            return this;
        }

        public Builder negativeText(int res) {
            negativeText = context.getText(res);
            return this;
        }

        public Builder neutralText(int res) {
            neutralText = context.getText(res);
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            backgroundColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            onNeutral = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.showProgress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            this.showMinMax = showMinMax;
            return this;
        }

        public Builder progressIndeterminateStyle(boolean horizontal) {
            this.progressHorizontal = horizontal;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
