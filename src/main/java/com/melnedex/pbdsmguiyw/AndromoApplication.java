package com.melnedex.pbdsmguiyw;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private static Resources resources;
	
	private static Context context;

	private RefWatcher refWatcher;
	
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, after super, so classes in secondary dex files can load
        // before onCreate or any other code uses them.
        MultiDex.install(this);
    }
    
	public static Context getContext() {
		return context;
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	refWatcher = RefWatcher.DISABLED;
    	resources = this.getResources();
    	// The application context lives as long as the process, so keeping it in a static field
    	// does not hold an activity alive.
    	context = this.getApplicationContext();
    	/*
    	 * Touch the shared instances so that they are created
    	 * once per app process, at startup.
    	 */
    	Prefs prefs = Prefs.Holder.INSTANCE;
    	
    	/*
    	 * Set up and start Flurry Analytics.
    	 */
    	FlurryAgent.setVersionName("5.0.12");
    	new FlurryAgent.Builder()
    			.withLogEnabled(false)
    			.withLogLevel(2)
    			.withListener(new FlurryListener())
    			.build(this, "YOUR_FLURRY_API_KEY");
    	
    	/*
    	 * Start the Activity Lifecycle Recorder.
    	 */
    	ActivityLifecycleRecorder.start();
    	AppState appState = AppState.Holder.INSTANCE;
    }
}
