/*
 * Small working replacement of the TagsEditText library for this app, written from the app's
 * callers: only the members the app calls, plus what they need to work.
 */
package mabbas007.tagsedittext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A text field whose text is a list of tags, each drawn as a chip. Typing a comma or a line break
 * turns the text before it into a tag; so does picking a suggestion from the adapter (the whole
 * suggestion becomes one tag, spaces included), pressing Done, or leaving the field. Deleting
 * into a chip removes that tag. Suggestions are filtered on the text typed after the last tag.
 */
public class TagsEditText extends AppCompatAutoCompleteTextView {

    /** Told when the list of tags changes, and when the user finished editing. */
    public interface TagsEditListener {
        void onTagsChanged(Collection<String> tags);

        void onEditingFinished();
    }

    private final List<String> tags = new ArrayList<>();
    private TagsEditListener listener;
    private boolean updating;

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setThreshold(1);
        if ((getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_UNSPECIFIED) {
            setImeOptions(getImeOptions() | EditorInfo.IME_ACTION_DONE);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    onUserEdit(s);
                }
            }
        });
    }

    /** Done (or another IME action) makes the typed text a tag and finishes editing. */
    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode != EditorInfo.IME_NULL) {
            finishEditing();
        }
        super.onEditorAction(actionCode);
    }

    /** Leaving the field makes the typed text a tag and finishes editing. */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            finishEditing();
        }
    }

    // ---------------------------------------------------------------- API used by the app

    public void setTagsListener(TagsEditListener listener) {
        this.listener = listener;
    }

    /** The tags, in order. Text typed after the last tag that is not yet a tag is not included. */
    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    /** Replaces all tags (blank ones are skipped) and clears any text not yet made a tag. */
    public void setTags(String... newTags) {
        List<String> list = new ArrayList<>();
        if (newTags != null) {
            for (String tag : newTags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    list.add(tag.trim());
                }
            }
        }
        applyTags(list, "");
    }

    // ---------------------------------------------------------------- editing

    /** The text typed outside the chips. */
    private String pendingText() {
        Editable text = getText();
        if (text == null) {
            return "";
        }
        StringBuilder pending = new StringBuilder();
        TagSpan[] spans = sortedSpans(text);
        int position = 0;
        for (TagSpan span : spans) {
            int start = text.getSpanStart(span);
            if (start > position) {
                pending.append(text, position, start);
            }
            position = Math.max(position, text.getSpanEnd(span));
        }
        if (position < text.length()) {
            pending.append(text, position, text.length());
        }
        return pending.toString();
    }

    private static TagSpan[] sortedSpans(final Spanned text) {
        TagSpan[] spans = text.getSpans(0, text.length(), TagSpan.class);
        Arrays.sort(spans, new Comparator<TagSpan>() {
            @Override
            public int compare(TagSpan a, TagSpan b) {
                return Integer.compare(text.getSpanStart(a), text.getSpanStart(b));
            }
        });
        return spans;
    }

    private void onUserEdit(Editable text) {
        boolean changed = false;
        List<String> kept = new ArrayList<>();
        for (TagSpan span : sortedSpans(text)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            if (start >= 0 && end > start && text.subSequence(start, end).toString().equals(span.tag + " ")) {
                kept.add(span.tag);
            } else {
                changed = true; // the user deleted into this chip: the whole tag goes
            }
        }
        String pending = pendingText();
        boolean lineBreak = pending.indexOf('\n') >= 0;
        String[] parts = pending.split("[,\n]", -1);
        if (parts.length > 1) {
            for (int i = 0; i < parts.length - 1; i++) {
                String tag = parts[i].trim();
                if (!tag.isEmpty()) {
                    kept.add(tag);
                }
            }
            pending = parts[parts.length - 1];
            changed = true;
        }
        if (changed) {
            applyTags(kept, pending);
        }
        if (lineBreak) {
            finishEditing();
        }
    }

    private void finishEditing() {
        String pending = pendingText().trim();
        if (!pending.isEmpty()) {
            List<String> list = new ArrayList<>(tags);
            list.add(pending);
            applyTags(list, "");
        }
        if (listener != null) {
            listener.onEditingFinished();
        }
    }

    /** Shows these tags as chips followed by the pending text, and tells the listener of a change. */
    private void applyTags(List<String> newTags, String pending) {
        boolean changed = !newTags.equals(tags);
        tags.clear();
        tags.addAll(newTags);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (String tag : tags) {
            int start = builder.length();
            builder.append(tag).append(' ');
            builder.setSpan(new TagSpan(tag, chipColor(), getCurrentTextColor(), dp(8f), dp(4f)),
                    start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(pending);
        updating = true;
        try {
            setText(builder, false); // no suggestion list for text set here
            setSelection(length());
        } finally {
            updating = false;
        }
        if (changed && listener != null) {
            listener.onTagsChanged(new ArrayList<>(tags));
        }
    }

    private int chipColor() {
        return Color.rgb(224, 224, 224);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // ---------------------------------------------------------------- suggestions

    /** A picked suggestion becomes one tag and replaces the text typed after the last tag. */
    @Override
    protected void replaceText(CharSequence text) {
        List<String> list = new ArrayList<>(tags);
        if (text != null && !text.toString().trim().isEmpty()) {
            list.add(text.toString().trim());
        }
        applyTags(list, "");
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(pendingText().trim(), keyCode);
    }

    @Override
    public boolean enoughToFilter() {
        return pendingText().trim().length() >= getThreshold();
    }

    // ---------------------------------------------------------------- chip

    /** Draws a tag as a rounded chip. */
    private static final class TagSpan extends ReplacementSpan {
        final String tag;
        private final int background;
        private final int textColor;
        private final float padding;
        private final float gap;
        private final RectF rect = new RectF();

        TagSpan(String tag, int background, int textColor, float padding, float gap) {
            this.tag = tag;
            this.background = background;
            this.textColor = textColor;
            this.padding = padding;
            this.gap = gap;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return Math.round(padding * 2 + paint.measureText(tag) + gap);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            int oldColor = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();
            float width = padding * 2 + paint.measureText(tag);
            rect.set(x, top + 1, x + width, bottom - 1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(background);
            float radius = rect.height() / 2f;
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setColor(textColor);
            canvas.drawText(tag, x + padding, y, paint);
            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
        }
    }
}
