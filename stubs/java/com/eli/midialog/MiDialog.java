// Stand-in for com.eli.midialog.MiDialog (MiDialog library, served by no registry): a real Dialog
// built in code (title, content, prompt, input fields, list, check box, three buttons).
package com.eli.midialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MiDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MiDialog dialog, DialogAction which);
    }

    /** Called when a clickable content text is tapped; {@code which} is null (no button). */
    public interface ContentCallback {
        void onClick(MiDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MiDialog dialog, View itemView, int position, CharSequence text);
    }

    /** Called with the input when the positive button is pressed. */
    public interface InputCallback {
        void onInput(MiDialog dialog, CharSequence input);
    }

    /** Called with both inputs when the positive button is pressed. */
    public interface InputCallbacks {
        void onInput(MiDialog dialog, CharSequence input1, CharSequence input2);
    }

    public interface CheckBoxCallback {
        void onCheckBoxChange(MiDialog dialog, boolean isCheck);
    }

    private final Builder b;
    private final List<EditText> inputs = new ArrayList<>();
    private Button positiveButton;

    private MiDialog(Builder builder) {
        super(builder.context);
        b = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildView());
        setCancelable(b.cancelable);
        setCanceledOnTouchOutside(b.cancelable && b.touchCancelable);
        if (b.dismissListener != null) setOnDismissListener(b.dismissListener);
        updatePositiveEnabled();
    }

    private int dp(int v) {
        return Math.round(v * getContext().getResources().getDisplayMetrics().density);
    }

    private TextView text(CharSequence s, float sp) {
        TextView tv = new TextView(getContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setPadding(0, dp(6), 0, dp(6));
        return tv;
    }

    private View buildView() {
        Context ctx = getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(16), dp(20), dp(8));
        root.setMinimumWidth(dp(280));
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);

        if (b.title != null) {
            TextView title = text(b.title, 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(title);
        }
        if (b.content != null) {
            TextView content = text(b.content, 15);
            if (b.contentClickable) {
                content.setPaintFlags(content.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (b.contentCallback != null) b.contentCallback.onClick(MiDialog.this, null);
                    }
                });
            }
            body.addView(content);
        }
        if (b.prompt != null) body.addView(text(b.prompt, 13));
        if (b.inputCallback != null) {
            body.addView(input(b.inputHint, b.inputPrefill));
        } else if (b.inputCallbacks != null) {
            if (b.inputLabel != null) body.addView(text(b.inputLabel, 15));
            body.addView(input(null, null));
            body.addView(input(null, null));
        }
        for (int i = 0; i < b.items.size(); i++) body.addView(item(i));
        if (b.checkBox != null) {
            CheckBox cb = new CheckBox(ctx);
            cb.setChecked(b.checkBox);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (b.checkCallback != null) b.checkCallback.onCheckBoxChange(MiDialog.this, isChecked);
                }
            });
            body.addView(cb);
        }
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setGravity(Gravity.END);
        addButton(buttons, b.neutral, DialogAction.NEUTRAL);
        addButton(buttons, b.negative, DialogAction.NEGATIVE);
        positiveButton = addButton(buttons, b.positive, DialogAction.POSITIVE);
        if (buttons.getChildCount() > 0) root.addView(buttons);
        return root;
    }

    private EditText input(CharSequence hint, CharSequence prefill) {
        EditText et = new EditText(getContext());
        et.setInputType(b.inputType.inputType);
        if (hint != null) et.setHint(hint);
        if (b.inputMaxLength > 0) et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.inputMaxLength)});
        if (prefill != null) et.setText(prefill);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePositiveEnabled();
            }
        });
        inputs.add(et);
        return et;
    }

    private TextView item(final int position) {
        final ListItemGenerator it = b.items.get(position);
        final TextView tv = text(it.getText(), 16);
        tv.setPadding(0, dp(12), 0, dp(12));
        tv.setGravity(b.itemsGravity.gravity | Gravity.CENTER_VERTICAL);
        if (b.itemsTextSizePx > 0) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, b.itemsTextSizePx);
        if (it.getTextColor() != 0) tv.setTextColor(getContext().getResources().getColor(it.getTextColor()));
        tv.setEnabled(it.isEnabled());
        if (it.isEnabled()) {
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (b.listCallback != null) {
                        b.listCallback.onSelection(MiDialog.this, v, position, it.getText());
                    } else {
                        dismiss();
                    }
                }
            });
        }
        return tv;
    }

    private Button addButton(LinearLayout row, CharSequence label, final DialogAction which) {
        if (label == null) return null;
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(which);
            }
        });
        row.addView(button);
        return button;
    }

    private void onButton(DialogAction which) {
        boolean handled = false;
        if (which == DialogAction.POSITIVE) {
            if (b.inputCallback != null) {
                b.inputCallback.onInput(this, inputs.get(0).getText());
                handled = true;
            } else if (b.inputCallbacks != null) {
                b.inputCallbacks.onInput(this, inputs.get(0).getText(), inputs.get(1).getText());
                handled = true;
            }
        }
        SingleButtonCallback cb = which == DialogAction.POSITIVE ? b.onPositive
                : which == DialogAction.NEGATIVE ? b.onNegative : b.onNeutral;
        if (cb != null) {
            cb.onClick(this, which);
        } else if (!handled) {
            dismiss();
        }
    }

    private void updatePositiveEnabled() {
        if (positiveButton == null || inputs.isEmpty()) return;
        boolean ok = true;
        for (EditText et : inputs) {
            String s = et.getText().toString();
            if (!b.allowEmpty && s.isEmpty()) ok = false;
            if (b.inputType == DialogInputType.PIN && b.inputHint != null && !s.equals(b.inputHint.toString())) ok = false;
        }
        positiveButton.setEnabled(ok);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, prompt, positive, negative, neutral;
        private boolean contentClickable;
        private ContentCallback contentCallback;
        private SingleButtonCallback onPositive, onNegative, onNeutral;
        private List<ListItemGenerator> items = new ArrayList<>();
        private ListCallback listCallback;
        private DialogGravity itemsGravity = DialogGravity.START;
        private float itemsTextSizePx;
        private CharSequence inputHint, inputPrefill, inputLabel;
        private boolean allowEmpty = true;
        private InputCallback inputCallback;
        private InputCallbacks inputCallbacks;
        private DialogInputType inputType = DialogInputType.TEXT;
        private int inputMaxLength = -1;
        private Boolean checkBox;
        private CheckBoxCallback checkCallback;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean cancelable = true, touchCancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        private CharSequence str(int res) {
            return context.getText(res);
        }

        public Builder title(int titleRes) {
            return title(str(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(str(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /** @param clickable the content is shown as a link that calls the {@link #onContent} callback */
        public Builder content(int contentRes, boolean clickable) {
            this.contentClickable = clickable;
            return content(contentRes);
        }

        public Builder onContent(ContentCallback callback) {
            this.contentCallback = callback;
            return this;
        }

        /** A smaller note shown under the content, above the input. */
        public Builder prompt(int promptRes) {
            this.prompt = str(promptRes);
            return this;
        }

        public Builder positive(int textRes) {
            return positive(str(textRes));
        }

        public Builder positive(CharSequence text) {
            this.positive = text;
            return this;
        }

        public Builder negative(int textRes) {
            return negative(str(textRes));
        }

        public Builder negative(CharSequence text) {
            this.negative = text;
            return this;
        }

        public Builder neutral(int textRes) {
            return neutral(str(textRes));
        }

        public Builder neutral(CharSequence text) {
            this.neutral = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder itemsCuston(List<ListItemGenerator> items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsGravity(DialogGravity gravity) {
            this.itemsGravity = gravity;
            return this;
        }

        /** @param dimenRes dimension resource id of the items' text size */
        public Builder itemsTextSize(int dimenRes) {
            this.itemsTextSizePx = context.getResources().getDimension(dimenRes);
            return this;
        }

        /**
         * One input field; the positive button passes its text to {@code callback} and, unless
         * {@code allowEmpty}, is disabled while the field is empty.
         */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.allowEmpty = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        /** Two input fields under {@code label} (e.g. a new password and its repetition); the caller checks them. */
        public Builder input(CharSequence label, InputCallbacks callbacks) {
            this.inputLabel = label;
            this.inputCallbacks = callbacks;
            return this;
        }

        public Builder inputType(DialogInputType type) {
            this.inputType = type;
            return this;
        }

        public Builder inputMaxLength(int maxLength) {
            this.inputMaxLength = maxLength;
            return this;
        }

        /** Shows a check box, initially {@code checked}. */
        public Builder checkBox(boolean checked) {
            this.checkBox = checked;
            return this;
        }

        public Builder checkCallback(CheckBoxCallback callback) {
            this.checkCallback = callback;
            return this;
        }

        public Builder dismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTouchCancelable(boolean touchCancelable) {
            this.touchCancelable = touchCancelable;
            return this;
        }

        public MiDialog show() {
            MiDialog dialog = new MiDialog(this);
            dialog.show();
            return dialog;
        }
    }
}
