/*
 * Wraps a MaterialDialog in three fixed shapes: a message with an OK button, a message with one
 * custom button, or a message with positive and negative custom buttons. Each constructor stores
 * its texts and listeners, sets the shape code and builds the dialog at once. Later show, dismiss
 * and setOnCancelListener calls all act on that one built instance. Constructors without a title
 * take it from the dialog_title resource.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

public class MobileReplicaDialog {

    private Context context;
    /**
     * Shape code read by createDialog: 1 is OK only, 2 is one custom button, 3 is two custom
     * buttons.
     */
    private int dialogToCreate;
    private MaterialDialog alertDialog;
    private String titolo;
    private String messaggio;
    private String testoBottone1;
    /**
     * Both button listeners are invoked with a null View, so they must not use their argument.
     */
    private View.OnClickListener listener1;
    private String testoBottone2;
    private View.OnClickListener listener2;


    public MobileReplicaDialog(Context context, String messaggio) {
        this.context = context;
        titolo = context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        dialogToCreate = 1;
        createDialog();

    }

    public MobileReplicaDialog(Context context, String titolo, String messaggio) {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        dialogToCreate = 1;
        createDialog();

    }

    public MobileReplicaDialog(Context context, String messaggio, String testoBottone1, View.OnClickListener listener1) {
        this.context = context;
        titolo = context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = listener1;

        dialogToCreate = 2;
        createDialog();
    }

    public MobileReplicaDialog(Context context, String titolo, String messaggio, String testoBottone1, View.OnClickListener listener1) {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = listener1;

        dialogToCreate = 2;
        createDialog();
    }

    public MobileReplicaDialog(Context context, String messaggio, String testoBottone1, View.OnClickListener listener1, String testoBottone2, View.OnClickListener listener2) {
        this.context = context;
        titolo = context.getString(R.string.dialog_title);
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = listener1;
        this.testoBottone2 = testoBottone2;
        this.listener2 = listener2;

        dialogToCreate = 3;
        createDialog();
    }

    public MobileReplicaDialog(Context context, String titolo, String messaggio, String testoBottone1, View.OnClickListener listener1, String testoBottone2, View.OnClickListener listener2) {
        this.context = context;
        this.titolo = titolo;
        this.messaggio = messaggio;
        this.testoBottone1 = testoBottone1;
        this.listener1 = listener1;
        this.testoBottone2 = testoBottone2;
        this.listener2 = listener2;

        dialogToCreate = 3;
        createDialog();
    }

    /**
     * Exceptions thrown while showing are printed and dropped, so a failed show leaves the caller
     * running.
     */
    public void show() {
        try {
            if (alertDialog != null) {
                alertDialog.show();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Has no effect if no dialog was built, though each constructor builds one.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        if (alertDialog != null)
            alertDialog.setOnCancelListener(listener);
    }


    /**
     * Runs once from each constructor, after all of that constructor's fields are set, because the
     * switch reads them here.
     */
    private void createDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        switch (dialogToCreate) {
            case 1:
                builder.title(titolo);
                builder.content(messaggio);
                // No callback is attached, so the OK button relies on the builder's auto-dismiss
                // default to close the dialog.
                builder.positiveText(R.string.button_ok);
                break;
            case 2:
                builder.title(titolo);
                builder.content(messaggio);
                builder.positiveText(testoBottone1);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (listener1 != null) {
                            // listener1 runs on the positive button; with shape 2 there is no
                            // explicit dismiss, so closing relies on the builder's default.
                            listener1.onClick(null);
                        }
                    }
                });
                break;
            case 3:
                builder.title(titolo)
                        .content(messaggio)
                        .positiveText(testoBottone1)
                        .negativeText(testoBottone2)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (listener1 != null) {
                                    listener1.onClick(null);
                                }
                                // Positive dismisses explicitly after its listener. The negative
                                // callback does not, leaving closing to the builder's auto-dismiss
                                // default.
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (listener2 != null) {
                                    listener2.onClick(null);
                                }
                            }
                        });
                break;
        }
        // Built once here. Texts and listeners changed later would not reach the dialog, since no
        // setters rebuild it.
        alertDialog = builder.build();
    }
}
