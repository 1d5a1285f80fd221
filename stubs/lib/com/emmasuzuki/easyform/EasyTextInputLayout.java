/*
 * EasyForm stand-in (no registry serves it): a labelled text input for XML layouts. It holds one
 * EditText: the EditText child given in the layout, or else one it makes, labelled by the tag's
 * android:hint and typed by its android:inputType.
 */
package com.emmasuzuki.easyform;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Only hint and inputType are read here, so EasyForm's validation attributes such as errorMessage
 * or regexPattern are ignored and nothing is validated.
 */
public class EasyTextInputLayout extends LinearLayout {
    private final CharSequence hint;
    private final int inputType;

    public EasyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint, android.R.attr.inputType});
        hint = a.getText(0);
        inputType = a.getInt(1, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getEditText() == null) {
            EditText editText = new EditText(getContext());
            editText.setHint(hint);
            if (inputType != 0) {
                editText.setInputType(inputType);
            }
            addView(editText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public EditText getEditText() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                return (EditText) getChildAt(i);
            }
        }
        return null;
    }
}
