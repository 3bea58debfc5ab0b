package com.talvofen.speedcam.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;

/**
    EXTRA_POI_ID - extra to pass id of Poi (can be either local or online id)
    EXTRA_IS_ONLINE_POI - extra to pass boolean that can be true/false
    EXTRA_LOCAL_ID - extra that carries the local id of the Poi to delete
    ACTION_ON_POI_DELETED carries Extras:
      EXTRA_IS_ONLINE_POI  - whether we have deleted online poi or offline poi
      EXTRA_LOCAL_ID - if we deleted a Poi by its local id
 */
public class DeletePoiService extends IntentService {
    public final static String EXTRA_COMMENT = "extra_comment";
    public final static String EXTRA_IS_ONLINE_POI = "extra_is_online_poi";

	private static final String TAG = DeletePoiService.class.getSimpleName();
	
	public final static String ACTION_ON_POI_DELETED = "ACTION_ON_POI_DELETED";
	
	// Which local_id to delete
	public final static String EXTRA_LOCAL_ID = "EXTRA_LOCAL_ID";

    private final static String EXTRA_POI_ID = "extra_poi_id";

    public static void start(Context c, long poiId, boolean isOnlinePoi, String comment) {
        c.startService(new Intent(c, DeletePoiService.class)
                .putExtra(EXTRA_POI_ID, poiId)
                .putExtra(EXTRA_IS_ONLINE_POI, isOnlinePoi)
                .putExtra(EXTRA_COMMENT, comment));
    }

    public static void startDeleteLocal(Context c, String localId) {
        c.startService(new Intent(c, DeletePoiService.class)
                .putExtra(EXTRA_LOCAL_ID, localId));
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	// no matter what we do - we need to send result
    	Intent callback = new Intent();
    	callback.setAction(ACTION_ON_POI_DELETED);
    	
    	// The branch depends only on whether the key is present, so a null localId still takes it,
    	// and any poi id extras on the same intent are ignored.
    	if (intent.getExtras().containsKey(EXTRA_LOCAL_ID)) {
    		String localId = intent.getStringExtra(EXTRA_LOCAL_ID);
    		// delete locally
    		PoiDatabaseHelper.deletePoiByLocalId(getApplicationContext(), localId);
    		// The callback carries either EXTRA_LOCAL_ID or EXTRA_IS_ONLINE_POI, never both, which
    		// lets receivers tell the two kinds of delete apart.
    		callback.putExtra(EXTRA_LOCAL_ID, localId);
    	} else {
	        // A missing id reads as 0.
	        long poiId = intent.getExtras().getLong(EXTRA_POI_ID);
	        // A missing flag makes the poi count as local.
	        boolean isOnlinePoi = intent.getExtras().getBoolean(EXTRA_IS_ONLINE_POI, false);
	        String comment = intent.getExtras().getString(EXTRA_COMMENT);
	        Log.d(TAG, "onHandleIntent poiId:" + poiId + ", isOnlinePoi:" + isOnlinePoi + ", comment: " + comment);
	        
	        // can be either local or online poi, 
	        ServerPoiManager.INSTANCE.deletePoiFromServerAddToPending(getApplicationContext(), poiId, isOnlinePoi, comment);
	        
	        // if deleting ONLINE point - then delete from cache
	        if(isOnlinePoi) {
	            Log.d(TAG, "onHandleIntent case 1");
	        	// Online pois are not deleted from the local database here.
	        	OnlinePoiController.getInstance(getApplicationContext()).removeFromCache(poiId);
	        } else {
	        	// otherwise delete it from local data
                Log.d(TAG, "onHandleIntent case 2");
	        	PoiDatabaseHelper.deletePoi(getApplicationContext(), poiId);
	        }
	        callback.putExtra(EXTRA_IS_ONLINE_POI, isOnlinePoi);
    	}
    	
        // inform others about updates
        Log.d(TAG, "onHandleIntent before sending result broadcast  with action ACTION_ON_POI_DELETED");
        // Sent on every path, and only to receivers in this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(callback);
    }

	/**
	 * IntentService handles queued intents one at a time on a worker thread with this name.
	 */
	public DeletePoiService() {
		super("DeletePoiService");
	}
	
}
