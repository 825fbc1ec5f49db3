/*
 * Builds and shows Android dialogs and toasts from plain strings or string resource ids, and
 * reports the user's choice through small callback interfaces. Each resource-id overload turns a
 * non-negative id into text with StringHelper.getSimpleString, passes a negative id on as null,
 * and delegates to the matching string overload. The string overloads replace a null title or
 * button label with a default resource string. They then build an AlertDialog.Builder and attach
 * buttons whose click handlers call the listener only when it is non-null. Finally they create and
 * show the dialog. Every show method does nothing when the context is null.
 */
package net.dramelix.alkatronic.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class AlertHelper {

    /**
     * Callback for the one button of showSingleButtonAlert. Handler runs when that button is
     * clicked.
     */
    public interface SingleButtonAlertListener {
        public void handler();
    }

    /**
     * positiveHandler and negativeHandler belong to the positive and negative buttons of
     * showDoubleButtonAlert. Only a click on one of those two buttons calls them.
     */
    public interface DoubleButtonAlertListener {
        public void positiveHandler();
        public void negativeHandler();
    }

    /**
     * Gets the field's text as it is at the moment the positive button is clicked. Clicking Cancel
     * calls nothing.
     */
    public interface SingleFieldAlertListener {
        public void handler(String value);
    }

    /**
     * Describes one EditText for showMultipleFieldsAlert, and its settings are applied to a new
     * EditText in array order. The four-argument constructor leaves requesting focus and
     * select-all off.
     */
    public static class Field {

        /**
         * Passed to EditText.setInputType as is. When isNumberOnly is set, setRawInputType with
         * InputType.TYPE_CLASS_PHONE is called afterwards and replaces this raw type.
         */
        int inputType = 0;
        boolean isNumberOnly = false;
        String hint = null;
        String value = null;
        boolean isRequestFocus = false;
        boolean isSelectAll = false;

        public Field(int inputType, boolean isNumberOnly, String hint, String value) {
            this.inputType = inputType;
            this.isNumberOnly = isNumberOnly;
            this.hint = hint;
            this.value = value;
        }

        public Field(int inputType, boolean isNumberOnly, String hint, String value, boolean isRequestFocus, boolean isSelectAll) {
            this.inputType = inputType;
            this.isNumberOnly = isNumberOnly;
            this.hint = hint;
            this.value = value;
            this.isRequestFocus = isRequestFocus;
            this.isSelectAll = isSelectAll;
        }

    }

    /**
     * Gets one string per Field, in the same order as the fields array passed to
     * showMultipleFieldsAlert.
     */
    public interface MultipleFieldsAlertListener {
        public void handler(String[] values);
    }

    /**
     * Gets the zero-based position of the tapped entry in the options array.
     */
    public interface MultipleOptionsAlertListener {
        public void handler(int index);
    }

    /**
     * A negative id means "not given". A negative title or button label id falls back to the
     * ALERT__MESSAGE title or the ACTION__OK label in the string overload, and a negative
     * messageId leaves the dialog without a message. For example, titleId -1 gives the
     * ALERT__MESSAGE title.
     */
    public static void showSingleButtonAlert(Context context, int titleId, int messageId, int buttonLabelId, final SingleButtonAlertListener listener) {
        if (context != null) {
            String message = messageId >= 0 ? StringHelper.getSimpleString(context, messageId) : null,
                    title = titleId >= 0 ? StringHelper.getSimpleString(context, titleId) : null,
                    buttonLabel = buttonLabelId >= 0 ? StringHelper.getSimpleString(context, buttonLabelId) : null;
            showSingleButtonAlert(context, title, message, buttonLabel, listener);
        }
    }

    /**
     * A null title becomes ALERT__MESSAGE and a null label becomes ACTION__OK. With a null
     * listener the button still works and only closes the dialog.
     */
    public static void showSingleButtonAlert(Context context, String title, String message, String buttonLabel, final SingleButtonAlertListener listener) {
        if (context != null) {
            if (title == null) {
                title = StringHelper.getSimpleString(context, R.string.ALERT__MESSAGE);
            }

            if (buttonLabel == null) {
                buttonLabel = StringHelper.getSimpleString(context, R.string.ACTION__OK);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(title);

            if (message != null) {
                // set dialog message
                alertDialogBuilder.setMessage(message);
            }

            alertDialogBuilder
                    .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.handler();
                            }
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Unlike the other id overloads, a negative positiveButtonLabelId makes the call do nothing,
     * because the string overload needs a positive label. A negative negativeButtonLabelId falls
     * back to ACTION__CANCEL there.
     */
    public static void showDoubleButtonAlert(Context context, int titleId, int messageId, int positiveButtonLabelId, int negativeButtonLabelId, final DoubleButtonAlertListener listener) {
        if (context != null && positiveButtonLabelId >= 0) {
            String message = messageId >= 0 ? StringHelper.getSimpleString(context, messageId) : null,
                    title = titleId >= 0 ? StringHelper.getSimpleString(context, titleId) : null,
                    positiveButtonLabel = StringHelper.getSimpleString(context, positiveButtonLabelId),
                    negativeButtonLabel = negativeButtonLabelId >= 0 ? StringHelper.getSimpleString(context, negativeButtonLabelId) : null;
            showDoubleButtonAlert(context, title, message, positiveButtonLabel, negativeButtonLabel, listener);
        }
    }

    public static void showDoubleButtonAlert(Context context, String title, String message, String positiveButtonLabel, String negativeButtonLabel, final DoubleButtonAlertListener listener) {
        // A null positive label shows no dialog at all; only the negative label has a default.
        if (context != null && positiveButtonLabel != null) {
            if (title == null) {
                title = StringHelper.getSimpleString(context, R.string.ALERT__MESSAGE);
            }

            if (negativeButtonLabel == null) {
                negativeButtonLabel = StringHelper.getSimpleString(context, R.string.ACTION__CANCEL);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(title);

            if (message != null) {
                // set dialog message
                alertDialogBuilder.setMessage(message);
            }

            alertDialogBuilder
                    .setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.positiveHandler();
                            }
                        }
                    })
                    .setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                listener.negativeHandler();
                            }
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Passes null as the button label and the starting text, and false as isNumberOnly. So the
     * button reads ACTION__OK and the field starts empty.
     */
    public static void showSingleFieldAlert(Context context, int titleId, int messageId, int inputType, int hintId, final SingleFieldAlertListener listener) {
        if (context != null) {
            String message = messageId >= 0 ? StringHelper.getSimpleString(context, messageId) : null,
                    title = titleId >= 0 ? StringHelper.getSimpleString(context, titleId) : null,
                    hint = hintId >= 0 ? StringHelper.getSimpleString(context, hintId) : null;
            showSingleFieldAlert(context, title, message, null, inputType, false, hint, null, listener);
        }
    }

    /**
     * Same defaults as the id overload: ACTION__OK button, empty field, no number-only keypad.
     */
    public static void showSingleFieldAlert(Context context, String title, String message, int inputType, String hint, final SingleFieldAlertListener listener) {
        showSingleFieldAlert(context, title, message, null, inputType, false, hint, null, listener);
    }

    /**
     * Puts one EditText in a vertical LinearLayout and uses it as the dialog's view. The positive
     * button hands the field's current text to the listener. The negative button always reads
     * ACTION__CANCEL and only cancels the dialog.
     */
    public static void showSingleFieldAlert(Context context, String title, String message, String buttonLabel, int inputType, final boolean isNumberOnly, String hint, String value, final SingleFieldAlertListener listener) {
        if (context != null) {
            if (title == null) {
                title = StringHelper.getSimpleString(context, R.string.ALERT__MESSAGE);
            }

            if (buttonLabel == null) {
                buttonLabel = StringHelper.getSimpleString(context, R.string.ACTION__OK);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(title);

            if (message != null) {
                // set dialog message
                alertDialogBuilder.setMessage(message);
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Declared final so the click handler below can read the text the user typed.
            final EditText field = new EditText(context);
            field.setInputType(inputType);

            if (isNumberOnly) {
                // Comes after setInputType so that the phone class replaces the given inputType as
                // the raw input type.
                field.setRawInputType(InputType.TYPE_CLASS_PHONE);
            }

            if (hint != null) {
                field.setHint(hint);
            }

            if (value != null) {
                field.setText(value);
            }

            layout.addView(field);

            alertDialogBuilder.setView(layout);

            alertDialogBuilder
                    .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                // The text is read at click time, so it reflects the user's edits
                                // rather than the initial value. An empty field yields an empty
                                // string.
                                listener.handler(field.getText().toString());
                            }
                        }
                    })
                    .setNegativeButton(StringHelper.getSimpleString(context, R.string.ACTION__CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Show the soft keyboard when the dialog opens.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // show it
            alertDialog.show();
        }
    }

    /**
     * Returns without showing anything when fields is null or empty. Each Field becomes an
     * EditText, stacked in array order. For example, two fields holding 7.5 and 8 report {"7.5",
     * "8"}.
     */
    public static void showMultipleFieldsAlert(Context context, String title, String message, String buttonLabel, Field[] fields, final MultipleFieldsAlertListener listener) {
        if (context != null && fields != null && fields.length > 0) {
            if (title == null) {
                title = StringHelper.getSimpleString(context, R.string.ALERT__MESSAGE);
            }

            if (buttonLabel == null) {
                buttonLabel = StringHelper.getSimpleString(context, R.string.ACTION__OK);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            // set title
            alertDialogBuilder.setTitle(title);

            if (message != null) {
                // set dialog message
                alertDialogBuilder.setMessage(message);
            }

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Keeps the views by index so the click handler can collect their values in the same
            // order as fields.
            final EditText[] editTexts = new EditText[fields.length];
            for (int i = 0; i < fields.length; i++) {
                EditText field = new EditText(context);
                field.setInputType(fields[i].inputType);

                if (fields[i].isNumberOnly) {
                    field.setRawInputType(InputType.TYPE_CLASS_PHONE);
                }

                if (fields[i].hint != null) {
                    field.setHint(fields[i].hint);
                }

                if (fields[i].value != null) {
                    field.setText(fields[i].value);
                }

                // Applied after the text is set. When several Fields set this flag, requestFocus
                // is called for each of them in turn.
                if (fields[i].isRequestFocus) {
                    field.requestFocus();
                }

                // Comes after setText so the selection covers the prefilled value, and typing then
                // replaces it.
                if (fields[i].isSelectAll) {
                    field.selectAll();
                }

                layout.addView(field);

                editTexts[i] = field;
            }

            alertDialogBuilder.setView(layout);

            alertDialogBuilder
                    .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null) {
                                // Built only when a listener exists. Each entry is that field's
                                // text at click time.
                                String[] values = new String[editTexts.length];
                                for (int i = 0; i < editTexts.length; i++) {
                                    values[i] = editTexts[i].getText().toString();
                                }
                                listener.handler(values);
                            }
                        }
                    })
                    .setNegativeButton(StringHelper.getSimpleString(context, R.string.ACTION__CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Show the soft keyboard when the dialog opens.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // show it
            alertDialog.show();
        }
    }

    /**
     * Lists the options as tappable items and passes the tapped item's index to the listener. The
     * cancel label goes on the positive button, which only dismisses and never calls the listener.
     * A null or empty options array shows nothing.
     */
    public static void showMultipleOptionsAlert(Context context, String title, String[] options, String cancelLabel, final MultipleOptionsAlertListener listener) {
        if (context != null && options != null && options.length > 0) {
            if (title == null) {
                title = StringHelper.getSimpleString(context, R.string.ALERT__MESSAGE);
            }

            if (cancelLabel == null) {
                cancelLabel = StringHelper.getSimpleString(context, R.string.ACTION__CANCEL);
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setTitle(title);

            // An AlertDialog item list closes the dialog after a tap and reports which as the
            // item's position in options.
            alertDialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.handler(which);
                    }
                }
            });

            alertDialogBuilder
                    .setPositiveButton(cancelLabel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    /**
     * Unlike the dialog overloads, messageId is resolved without a range check, so it must be a
     * valid string resource.
     */
    public static void showErrorAlert(Context context, int messageId) {
        if (context != null) {
            String message = StringHelper.getSimpleString(context, messageId);
            showErrorAlert(context, message);
        }
    }

    /**
     * Shows a long Toast rather than a dialog, so it takes no listener and needs no button press.
     */
    public static void showErrorAlert(Context context, String message) {
        if (context != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A long Toast with the ERR__SERVER_ERROR_PLEASE_TRY_AGAIN_LATER text, built the same way as
     * showErrorAlert.
     */
    public static void showServerErrorAlert(Context context) {
        if (context != null) {
            Toast toast = Toast.makeText(context, StringHelper.getSimpleString(context, R.string.ERR__SERVER_ERROR_PLEASE_TRY_AGAIN_LATER), Toast.LENGTH_LONG);
            toast.show();
        }
    }

}
