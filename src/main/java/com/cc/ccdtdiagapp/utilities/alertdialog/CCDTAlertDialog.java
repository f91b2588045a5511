package com.cc.ccdtdiagapp.utilities.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cc.ccdtdiagapp.R;

/**
 * The app's alert dialog: a coloured title bar with an icon, a message and up to two buttons.
 * builder() must come first; every setter returns this, and build() shows the dialog. Either
 * button closes the dialog before its listener runs. The negative button shows only when it is
 * given a non-empty text.
 */
public class CCDTAlertDialog {

    /**
     * Whether the title icon is shown.
     */
    public enum Icon {
        Visible, Gone
    }

    private final Context context;
    private Dialog dialog;
    private LinearLayout titleLayout;
    private ImageView titleIcon;
    private TextView title, message;
    private Button positiveBtn, negativeBtn;
    private View.OnClickListener positiveListener, negativeListener;

    public CCDTAlertDialog(Context context) {
        this.context = context;
    }

    /**
     * Inflates the layout into a new dialog. Called once, before the setters.
     */
    public CCDTAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.ccdt_alert_dialog, null);
        titleLayout = view.findViewById(R.id.ccdtAlertTitleLayout);
        titleIcon = view.findViewById(R.id.ccdtAlertTitleIcon);
        title = view.findViewById(R.id.ccdtAlertTitle);
        message = view.findViewById(R.id.ccdtAlertMessage);
        positiveBtn = view.findViewById(R.id.ccdtAlertPositiveBtn);
        negativeBtn = view.findViewById(R.id.ccdtAlertNegativeBtn);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public CCDTAlertDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public CCDTAlertDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    /**
     * An empty text hides the negative button.
     */
    public CCDTAlertDialog setNegativeBtnText(String text) {
        negativeBtn.setText(text);
        negativeBtn.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public CCDTAlertDialog setPositiveBtnText(String text) {
        positiveBtn.setText(text);
        return this;
    }

    /**
     * colorRes is a colour resource id, e.g. R.color.red.
     */
    public CCDTAlertDialog setPositiveBtnBackground(int colorRes) {
        positiveBtn.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    /**
     * colorRes is a colour resource id, e.g. R.color.colorAccent.
     */
    public CCDTAlertDialog setTitlebgcolor(int colorRes) {
        titleLayout.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public CCDTAlertDialog setTitleIcon(int drawableRes, Icon icon) {
        titleIcon.setImageResource(drawableRes);
        titleIcon.setVisibility(icon == Icon.Visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * When true, Back and a touch outside close the dialog without calling a listener.
     */
    public CCDTAlertDialog isCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);
        return this;
    }

    public CCDTAlertDialog OnPositiveClicked(View.OnClickListener listener) {
        positiveListener = listener;
        return this;
    }

    public CCDTAlertDialog OnNegativeClicked(View.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    /**
     * Wires the buttons and shows the dialog.
     */
    public void build() {
        positiveBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
        });
        negativeBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        });
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
