package com.sapereaude.maskededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.rentedex.laundrylink.R;

/**
 * Stand-in for the MaskedEditText library, which no registry here serves: only what the app uses.
 * The mask attribute (e.g. "(###) ###-####") places each typed character at the next '#', with
 * the mask's other characters shown between them; getRawText returns the typed characters alone.
 */
public class MaskedEditText extends AppCompatEditText implements TextWatcher {
    private static final char PLACE = '#';

    private String mask;
    private String rawText = "";
    private boolean formatting = false;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = attributes.getString(R.styleable.MaskedEditText_mask);
        attributes.recycle();
        addTextChangedListener(this);
    }

    public String getRawText() {
        return rawText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (formatting) {
            return;
        }
        if (mask == null) {
            rawText = text.toString();
            return;
        }
        // The typed characters are what is left once the mask's own characters are taken out.
        StringBuilder raw = new StringBuilder();
        int places = 0;
        for (int i = 0; i < mask.length(); ++i) {
            if (mask.charAt(i) == PLACE) {
                ++places;
            }
        }
        for (int i = 0; i < text.length() && raw.length() < places; ++i) {
            char c = text.charAt(i);
            if (c == PLACE || mask.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        rawText = raw.toString();

        // The mask is written out up to the last typed character.
        StringBuilder masked = new StringBuilder();
        int rawIndex = 0;
        for (int i = 0; i < mask.length() && rawIndex < rawText.length(); ++i) {
            masked.append(mask.charAt(i) == PLACE ? rawText.charAt(rawIndex++) : mask.charAt(i));
        }
        if (!masked.toString().equals(text.toString())) {
            formatting = true;
            text.replace(0, text.length(), masked);
            formatting = false;
        }
    }
}
