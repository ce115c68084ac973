/*
 * A full-screen dialog with an HTML message, a plain footer message and up to two buttons. Back
 * and outside touches cannot close it. Callers set button texts, listeners and messages before
 * show(), because onCreate reads those fields once when it builds the view. A button with no text
 * is hidden, and each shown button calls its listener and then dismisses the dialog.
 */
package com.caltaro.transparentphone.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltaro.transparentphone.R;

public class ConsentDialog extends Dialog {
    String bottomMessage;
    /**
     * HTML source of the main message, set through setMessages.
     */
    String messageHtml;
    TextView messageView;
    View.OnClickListener negativeListener;
    String negativeText;
    View.OnClickListener positiveListener;
    String positiveText;

    public ConsentDialog(Activity parent) {
        super(parent);
    }

    /**
     * The listener runs before dismiss, so a non-null listener is needed whenever text is set.
     */
    public void setNegativeButton(String text, View.OnClickListener clickListener) {
        this.negativeText = text;
        this.negativeListener = clickListener;
    }

    public void setPositiveButton(String text, View.OnClickListener clickListener) {
        this.positiveText = text;
        this.positiveListener = clickListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, so it directly follows super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        Window window = getWindow();
        // A transparent background and match-parent size let the layout draw its own frame over
        // the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The dialog ends only through one of its buttons.
        setCancelable(false);
        Button buttonOk = findViewById(R.id.dialog_btn_ok);
        if (this.positiveText != null) {
            buttonOk.setText(this.positiveText);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    positiveListener.onClick(v);
                    dismiss();
                }
            });
        } else {
            buttonOk.setVisibility(View.GONE);
        }
        Button buttonCancel = findViewById(R.id.dialog_btn_cancel);
        if (this.negativeText != null) {
            buttonCancel.setText(this.negativeText);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    negativeListener.onClick(v);
                    dismiss();
                }
            });
            // Underlines the decline button's text.
            buttonCancel.setPaintFlags(buttonCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            buttonCancel.setVisibility(View.GONE);
        }
        // Html.fromHtml turns the tags into styled text and LinkMovementMethod makes its links
        // clickable. messageView stays null when no message was set.
        if (this.messageHtml != null) {
            this.messageView = findViewById(R.id.dialog_msg);
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            this.messageView.setText(Html.fromHtml(this.messageHtml));
        }
        if (this.bottomMessage != null) {
            ((TextView) findViewById(R.id.dialog_msg_bottom)).setText(this.bottomMessage);
        }
    }

    /**
     * The first string is parsed as HTML and the second is shown as plain text. A null leaves that
     * view with its layout text.
     */
    public void setMessages(String message, String bottomMessage) {
        this.messageHtml = message;
        this.bottomMessage = bottomMessage;
    }
}
