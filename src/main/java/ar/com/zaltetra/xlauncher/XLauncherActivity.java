/*
 * Full-screen entry activity that loads the remote-control definition, builds the touch interface,
 * and forwards touch events to that interface and to a BackDoor. The definition and the Shooter
 * are static, so they survive re-creation of the activity and are built once until a configuration
 * round clears them. If loading fails, the configuration activity is started for a result. When it
 * returns, everything is torn down and the activity restarts itself to load the definition again.
 */
package ar.com.zaltetra.xlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class XLauncherActivity extends Activity {

    /**
     * Static so the open communicators persist across activity re-creation, such as on rotation.
     */
    private static Shooter shooter = null;
    private static RemoteControlDefinition rcd = null;
    private static final int DO_CONFIG = 5000;
    
	private InterfaceMngr iMngr;
	private BackDoor backDoor;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	// hide title bar        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);	// hide status bar
	    if(rcd == null) {
	    	try {
				rcd = new RemoteControlDefinition(this);
			} catch (Exception e) {
				rcd = null;
				// Without a definition no content view is set, and touch events reach only
				// backDoor.
				startConfigActivity();
			}
	    }
        backDoor = new BackDoor(this);
        if(rcd != null) {
        	if(shooter == null)
        		shooter = new Shooter(this, rcd);
		    iMngr = new InterfaceMngr(this, rcd, shooter);
		    setContentView(iMngr);
        }
    }
    
     public void startConfigActivity() {
    	    // Lanza la actividad de configuración
    	    Intent serverIntent = new Intent(this, ConfigActivity.class);
    	    startActivityForResult(serverIntent, DO_CONFIG);
    	}
 
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 		switch (requestCode) {
 		case DO_CONFIG:
 			if (shooter != null)
 				shooter.close();
 			shooter = null;
 			rcd = null;
 			if(iMngr != null) iMngr.reset();
 			Intent intent = getIntent();
 			// CLEAR_TOP together with finish() replaces this instance with a fresh one, whose
 			// onCreate finds rcd null and parses again.
 			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			startActivity(intent);
 			finish();
 		}
 	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		// backDoor receives every event even when no definition is loaded.
    		backDoor.pulsadoOn(event.getX(), event.getY());
            if(rcd != null && shooter != null && iMngr != null)
            	iMngr.pulsadoOn(event.getX(), event.getY());
    		break;
    	case MotionEvent.ACTION_MOVE:
    		backDoor.pulsadoMove(event.getX(), event.getY());
            if(rcd != null && shooter != null && iMngr != null)
            	iMngr.pulsadoMove(event.getX(), event.getY());
    		break;
    	case MotionEvent.ACTION_CANCEL:
    		backDoor.pulsadoCancel();
    		// sigue como ACTION_UP
    	case MotionEvent.ACTION_UP:
    		backDoor.pulsadoOff(event.getX(), event.getY());
            if(rcd != null && shooter != null && iMngr != null)
            	iMngr.pulsadoOff(event.getX(), event.getY());

    	}
        // Returning true keeps the later events of each gesture coming to this activity.
        return true;
    }
}
