/*
 * Shows a one-time "rate us" prompt, driven by a call counter kept in the app's private preference
 * file. showRateDialog raises the counter on every call and opens the dialog only when the stored
 * value is exactly 5. The positive answer goes through openMarket and rateDone, and the negative
 * answer opens showLeaveComment. The store path and the comment path that is sent both write a
 * "rated" flag to the same file. All work uses the Context given to the constructor.
 */
package gts.dozor_city;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class RateApp {
    private Context context;

    public RateApp(Context context) {
        this.context = context;
    }

    /**
     * Each call adds one to "lt1". Calls one to five read 0 to 4 and only store 1 to 5. The sixth
     * call reads 5, stores 6 and shows the dialog. Later calls read 6 or more, so the dialog
     * appears once for as long as the stored counter lasts.
     */
    public void showRateDialog() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
                Application.MODE_PRIVATE);
        int rate_times = prefs.getInt("lt1", 0);
        if (rate_times != 5) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("lt1", (rate_times + 1));
            prefsEditor.apply();
        } else {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("lt1", (rate_times + 1));
            prefsEditor.apply();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable, so the user has to pick one of the two buttons to
            // close it.
            builder.setTitle(R.string.rate_us_title)
                    .setMessage(R.string.rate_us_question)
                    .setCancelable(false)
                    .setNegativeButton(R.string.rate_us_negative_answer,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showLeaveComment();
                                    dialog.cancel();
                                }
                            })
                    .setPositiveButton(R.string.rate_us_positive_answer,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Any exception from openMarket, such as no app to handle the
                                    // market link, skips rateDone. The dialog is cancelled either
                                    // way.
                                    try {
                                        openMarket();
                                        rateDone();
                                    } catch (Exception ex) {
                                        ex.getLocalizedMessage();
                                    }
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Builds a five-line, multi-line text box and shows it in a dialog that asks for a comment.
     * The later setInputType call replaces the earlier one.
     */
    private void showLeaveComment() {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setLines(5);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setSingleLine(false);
        input.setPadding(10, 10, 10, 10);
        input.setMaxLines(5);
        input.setGravity(Gravity.START);
        input.setFocusableInTouchMode(true);
        input.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_us_proposition)
                .setView(input)
                .setPositiveButton(R.string.rate_us_send, new DialogInterface.OnClickListener() {
                    // Send shows a thank-you toast and records the rated flag. The typed text is
                    // not read here.
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(context, R.string.rate_us_thanks, Toast.LENGTH_SHORT).show();

                        rateDone();
                    }
                })
                .setNegativeButton(R.string.rate_us_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        // Open the keyboard once the dialog is on screen
        input.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, 0);
            }
        }, 300);
    }

    /**
     * Stores rated = true in the same preference file the counter uses. apply writes it
     * asynchronously.
     */
    private void rateDone() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
                Application.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("rated", true);
        prefsEditor.apply();
    }

    /**
     * Sets the rated flag before launching, then opens the store page for this app's own package
     * name. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
     */
    private void openMarket() {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key),
                Application.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("rated", true);
        prefsEditor.apply();

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
