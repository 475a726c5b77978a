/*
 * Runs the launch sequence once the application reports its mode through OnABModeListener. In push
 * mode it only shows the pushed text. Otherwise it checks the app json, and when that passes it
 * calls checkForAuth and then runs beacons, mailingList and promoPopup, each of the last two
 * started from the previous job's listener.
 */
package com.britelin.apalermo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: starts the application in its mode, then runs the start-up chain.
 */
public class AppsBuilderMain extends Activity {

    /**
     * This is how init hands back the mode it settled on; onCreate branches on that mode.
     */
    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    // The bar is taken with inactivity false, so the pushed text stays until OK is
                    // tapped. The start-up chain does not run in this mode.
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                } else if (app.checkForIntegrity(AppsBuilderMain.this, AppsBuilderApplication.getJsonApp(AppsBuilderMain.this)) == AppsBuilderApplication.ABResult.FAILED) {
                    // On an integrity failure only this message shows, and none of the start-up
                    // jobs run.
                    app.getAbMessageBar(AppsBuilderMain.this, false).show("The app's content could not be loaded.", "OK", -1, null);
                } else {
                    startUpChain(app);
                }
            }
        });
    }

    /**
     * Each job's ABResult is ignored, so a failed beacons job still leads to mailingList and then
     * promoPopup. A job that never calls its listener stops the jobs after it. checkForAuth is
     * called directly and does not gate the jobs that follow.
     */
    private void startUpChain(final AppsBuilderApplication app) {
        app.checkForAuth(this);
        app.beacons(this, new AppsBuilderApplication.OnJobCompleteListener() {
            @Override
            public void callback(AppsBuilderApplication.ABResult result) {
                app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                    @Override
                    public void callback(AppsBuilderApplication.ABResult result) {
                        app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                            @Override
                            public void callback(AppsBuilderApplication.ABResult result) {
                            }
                        });
                    }
                });
            }
        });
    }
}
