/*
 * Shows a rate-this-app prompt and records the user's choice in the private "keMMaFilesName"
 * preferences. A caller sets options through the chained setters and then calls init last. init
 * asks checkIfAlertWillBeShown whether to prompt. If it should, showRateDialog saves the current
 * version name and shows either the caller's builder or a default dialog, with this object as the
 * click and cancel listener for both. onClick opens the store page for Rate and sets a remind flag
 * for Later, passing most choices on to the caller's click listener; when no prompt is due,
 * NotShowCallback.then runs instead.
 */
package com.solvalio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

public class eMMaRate implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    private static final String LAST_VERSION_KEY = "last_version_rate";
    private static final String FIRST_TIME_DIALOG = "first_time_dialog";
    private static final String REMIND_ME_LATER = "remind_me_later";

    /**
     * Shares the "keMMaFilesName" file with eMMaReferralReceiver, so key names in both classes
     * live in one store.
     */
    private SharedPreferences preferences;
    private Activity context ;
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;
    /**
     * Stays null unless setCustomDialog is called; null selects the built-in dialog.
     */
    private AlertDialog.Builder dialogBuilder = null;

    /**
     * These texts are read only by showDefaultDialog and are overwritten with defaults there
     * unless whitCustomMessage set customMessage.
     */
    private String title ;
    private String message ;
    private String rate ;
    private String later ;
    private String dismiss ;

    private boolean customMessage = false ;
    /**
     * Null means Rate uses startActivity; a value switches it to startActivityForResult with this
     * code.
     */
    private Integer requestCode = null ;

    private NotShowCallback notShowCallback = null ;
    /**
     * When false, a version change alone never brings the prompt back.
     */
    private boolean afterUpdateVersion = false ;

    /**
     * Constructor
     * @param context: Activity.
     */
    public eMMaRate(Activity context){
        this.context = context;
        preferences = context.getSharedPreferences("keMMaFilesName", Context.MODE_PRIVATE);
    }

    /**
     * Check if notify or not, after update version. (Default False)
     * @param afterUpdateVersion: TRUE -> Show notification, FALSE -> not show notification
     * @return
     */
    public eMMaRate setShowAfterUpdateVersion(boolean afterUpdateVersion){
        this.afterUpdateVersion = afterUpdateVersion ;
        return this ;
    }

    /**
     * First method that have to call if developer needs to use a customDialog
     * @param dialogBuilder: AlertDialog.Builder
     */
    public eMMaRate setCustomDialog(AlertDialog.Builder dialogBuilder){
        // Once set, showRateDialog shows this builder and ignores any text from whitCustomMessage;
        // its button labels are kept but its button listeners are replaced in showDialog.
        this.dialogBuilder = dialogBuilder ;
        return this ;
    }

    /**
     * Activate when we call from an intent and need the result
     * @param requestCode: REQUEST CODE. Must be the same that we used. eg: startActiviyResult(CODE)
     */
    public eMMaRate setActivityOnResultCode(int requestCode){
        // On this path the caller's click listener is not called for Rate; the result arrives in
        // the activity's onActivityResult with this code.
        this.requestCode = requestCode ;
        return this ;
    }

    /**
     * Set a callback when dialog no is shown
     * @param notShowCallback: NotShowCallback
     * @return
     */
    public eMMaRate setNotShowCallback(NotShowCallback notShowCallback){
        this.notShowCallback = notShowCallback ;
        return this ;
    }

    /**
     * Set a onCancelListener
     * @param cancelListener: OnCancelListener
     * @return
     */
    public eMMaRate setOnCancelListener(DialogInterface.OnCancelListener cancelListener){
        this.cancelListener = cancelListener ;
        return this ;
    }

    /**
     * First method that have to call if developer wants to change default messages
     *  @param title
     *  @param message
     *  @param rate
     *  @param later
     *  @param dismiss
     */
    public eMMaRate whitCustomMessage(@NonNull String title,
                                      @NonNull String message,
                                      @NonNull String rate,
                                      @NonNull String later,
                                      @NonNull String dismiss
    ){
        this.title = title ;
        this.message = message;
        this.rate = rate;
        this.later = later;
        this.dismiss = dismiss;
        this.customMessage = true ;

        return this ;
    }

    /**
     * Check if dialog will be shown or not.
     * @return
     */
    private boolean checkIfAlertWillBeShown(){
        // Conditions are checked in order: first run, then a pending Later, then a version change.
        // On a fresh install the flag defaults to true, so the prompt shows once and the flag is
        // cleared. After Later, the next init shows it again and clears the remind flag. With
        // afterUpdateVersion set, a stored "1.0" against a current "1.1" shows it, while equal
        // versions return false.
        boolean firstTime = preferences.getBoolean(FIRST_TIME_DIALOG, true);
        if(firstTime){
            // commit writes synchronously, so a second init in the same run already reads false.
            preferences.edit().putBoolean(FIRST_TIME_DIALOG,false).commit() ;
            return true ;
        }else if (preferences.getBoolean(REMIND_ME_LATER, false)) {
            preferences.edit().putBoolean(REMIND_ME_LATER,false).commit() ;
            return true ;
        }else if(afterUpdateVersion){
            return !getAppVersion().equals(preferences.getString(LAST_VERSION_KEY,""));
        }
        return false ;

    }

    /**
     *  Function to start eMMaRate. CALL IT AT LAST PLEASE!!
     *  @return
     */
    public eMMaRate init(){

        // Exactly one of the two outcomes happens per call: a dialog or the not-shown callback, if
        // one was set.
        if(checkIfAlertWillBeShown()) {
            showRateDialog();
        }else{
            if(notShowCallback != null){
                this.notShowCallback.then();
            }
        }
        return this ;
    }

    /**
     * Returns the package versionName, or "" after logging when the package lookup fails.
     */
    private String getAppVersion(){
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            eMMaBaseSDK.Log("App version not found for rate");
        }
        return version ;
    }

    /**
     * Start the correct dialog (default dialog or CustomDialog)
     */
    private void showRateDialog() {
        SharedPreferences.Editor editor = preferences.edit();
        // Saving the version here keeps the afterUpdateVersion check false until the version name
        // changes.
        editor.putString(LAST_VERSION_KEY, getAppVersion());

        // Marks the first prompt as done, whichever condition led here.
        editor.putBoolean(FIRST_TIME_DIALOG,false);
        editor.commit() ;
        if(dialogBuilder != null){
            showDialog(dialogBuilder) ;
        }else {
            showDefaultDialog();
        }
    }

    private void showDefaultDialog() {
        // Title alert eMMa Rate
        if(!customMessage){
            title = "Rate " + getApplicationName(context.getApplicationContext());
            message = "If you enjoy using " + getApplicationName(context.getApplicationContext()) + ", please take a moment to rate it. Thanks for your support!";
            rate = "Rate!";
            later = "Later";
            dismiss = "No thanks";

        }

        // Rate goes to the positive button, "No thanks" to the negative and Later to the neutral;
        // onClick relies on this mapping.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(rate, this)
                .setNegativeButton(dismiss, this)
                .setNeutralButton(later, this)
                .setOnCancelListener(this)
                .create()
                .show();
    }

    private void showDialog(AlertDialog.Builder dialog){
        AlertDialog dialogAlert = dialog.create();

        // The dialog is shown before getButton is called because AlertDialog buttons exist only
        // once the dialog has been built and shown.
        dialogAlert.show();

        String positive = (String) dialogAlert.getButton(DialogInterface.BUTTON_POSITIVE).getText();
        String neutral = (String) dialogAlert.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
        String negative = (String) dialogAlert.getButton(DialogInterface.BUTTON_NEGATIVE).getText();

        // Each button is re-registered with the same label but with this object as its listener,
        // so onClick records the choice and then passes it on to the listener from
        // setOnClickListener.
        dialogAlert.setButton(DialogInterface.BUTTON_POSITIVE, positive,this);
        dialogAlert.setButton(DialogInterface.BUTTON_NEUTRAL, neutral,this);
        dialogAlert.setButton(DialogInterface.BUTTON_NEGATIVE, negative,this);
        dialogAlert.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(this.cancelListener != null){
            this.cancelListener.onCancel(dialog) ;
        }
    }

    /**
     * If developer sets custom AlertDialog this will be called in all the buttons, positive negative and neutral
     * @param clickListener
     * @return
     */
    public eMMaRate setOnClickListener(DialogInterface.OnClickListener clickListener){
        this.clickListener = clickListener ;
        return this ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the neutral branch puts a value; the commit at the end writes it.
        SharedPreferences.Editor editor = preferences.edit();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // The store URI is built from the package name, while the log line below uses
                    // the app label instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                    eMMaBaseSDK.Log("market://details?id=" + getApplicationName(context.getApplicationContext()));

                    if(requestCode != null){
                        context.startActivityForResult(intent, requestCode);
                    }else{
                        context.startActivity(intent);
                        if (clickListener != null) {
                            clickListener.onClick(dialog, which);
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // When no app handles the market URI, the caller's click listener is not
                    // called.
                    eMMaBaseSDK.Log("No Play Store installed");
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Makes the next init show the prompt again.
                editor.putBoolean(REMIND_ME_LATER, true);
                if (clickListener != null) {
                    clickListener.onClick(dialog, which);
                }
                break;
            default:
                break;
        }
        editor.commit();

        // Runs after every button, including unknown codes that fall to the default case.
        dialog.dismiss();
    }

    private String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Falls back to "(unknown)" when getApplicationInfo throws and leaves applicationInfo
        // null.
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    /**
     * Called by init instead of showing a dialog, if one was set with setNotShowCallback.
     */
    public interface NotShowCallback{
        void then() ;
    }
}
