/*
 * Starts ACRA crash reporting when the application process is created. The annotation has ACRA ask
 * the user through a dialog before mailing a report with the listed fields, which include logcat
 * and shared preferences.
 */
package com.fenridex.audioBookPlayer2;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@mail.example",
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.SHARED_PREFERENCES, ReportField.AVAILABLE_MEM_SIZE},
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.CrashReport_ToastText,
        resDialogText = R.string.CrashReport_DialogText
)

public class MyApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ACRA.init(this);
    }
}
