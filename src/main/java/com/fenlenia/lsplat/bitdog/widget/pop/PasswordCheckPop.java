/*
 * A popup under an EditText that colours two rule labels, letters-and-digits and a length of at
 * least six, by the field's current text. createPopup must run before setListener's callbacks
 * fire, because it inflates the layout and finds the two labels that check() colours. setListener
 * then shows the popup when the field gains focus, hides it when focus is lost, and re-checks
 * after every edit.
 */
package com.fenlenia.lsplat.bitdog.widget.pop;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenlenia.lsplat.bitdog.R;
import com.fenlenia.lsplat.bitdog.utils.StringUtils;

/**
 * Shows under a password field, while it has focus, which password rules the typed text meets.
 */
public class PasswordCheckPop extends PopupWindow {
    /**
     * Used both to inflate the layout and to resolve the rule colours.
     */
    private final Context mContext;
    private TextView mLettersDigits;
    private TextView mLength;

    public PasswordCheckPop(Context context) {
        mContext = context;
    }

    public PopupWindow createPopup() {
        // Inflated with no parent; the popup size is then set to wrap the content.
        View view = LayoutInflater.from(mContext).inflate(R.layout.pop_password_check, null);
        mLettersDigits = view.findViewById(R.id.rule_letters_digits);
        mLength = view.findViewById(R.id.rule_length);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    /**
     * The popup has one kind of check, the rules above, whatever the type.
     */
    public void setType(int type) {
    }

    public void setListener(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checking before showing makes the labels match text already in the field, such
                // as text kept from an earlier focus.
                if (hasFocus) {
                    check(editText.getText().toString());
                    showAsDropDown(editText);
                } else {
                    dismiss();
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs whether or not the popup is showing, so the labels are current when it next
                // appears.
                check(s.toString());
            }
        });
    }

    /**
     * A rule that is met turns green.
     */
    private void check(String psw) {
        mLettersDigits.setTextColor(mContext.getColor(StringUtils.checkPsw(psw) ? R.color.rule_met : R.color.contents_text));
        // Length counts chars: "abc12" (5) keeps contents_text, "abc123" (6) turns rule_met.
        mLength.setTextColor(mContext.getColor(psw.length() >= 6 ? R.color.rule_met : R.color.contents_text));
    }
}
