/*
 * Tracks the device position through Android's LocationManager and finds map features within 100
 * metres of a position. init registers one listener with the network and GPS providers, and deinit
 * removes it. pereodical or getLastBestLocation then read the last known fix from the best enabled
 * provider and turn it into a JSON object with a status code. The shared position field caches the
 * most recent result, and the geolocationStatus flag decides whether a fresh read happens.
 * filterObjects takes GeoJSON-like layers and keeps the features that have actions, tagging each
 * with a distance worked out from a point test, a polygon-edge test or a great-circle formula.
 */
package ru.dorsaren.games;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleportGeolocation {
    final String LOG_TAG = "TeleportGeolocation";
    private LocationManager locationManager;
    /**
     * Minimum interval in milliseconds between updates; it is passed with locationMinDistance
     * (metres) to requestLocationUpdates.
     */
    private final int locationMinTime=2000;
    /**
     * Maximum age in milliseconds for a fix to count as fresh; an older fix gets status 2.
     */
    private final int locationMaxTime=15000;
    private final int locationMinDistance=5;

    private boolean geolocationStatus = false;
    /**
     * Half-width in degrees of the box around the user; features whose reference vertex lies
     * outside it are not measured and get -1.
     */
    private final double coordDiff = 0.03;
    /**
     * Distance in metres below which filterObjectsLayer keeps a feature.
     */
    private final double coordStart = 100;

    private Context ctx;
    private JSONObject position;
    public TeleportGeolocation(Context context){
        ctx = context;
        resetPosition();
    }
    /**
     * Builds the status 0 placeholder with empty coords that callers see when there is no usable
     * fix.
     */
    private void resetPosition(){
        // base error position
        position = new JSONObject();
        try {
            position.put("status", 0);
            position.put("provider", "gps");
            position.put("coords", new JSONObject());
        }catch (JSONException ex){
            Log.e(LOG_TAG, "LocationManager: "+ex.toString());
        }
    }
    /**
     * Must run before getLastBestLocation or pereodical, because locationManager is only assigned
     * here. The same listener is registered for each provider that exists, so one removeUpdates
     * call in deinit detaches both.
     */
    public void init(){
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);


        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationMinTime, locationMinDistance, locationListener);
        }
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationMinTime, locationMinDistance, locationListener);
        }
        resetPosition();
        geolocationStatus = true;
    }

    /**
     * Clears the flag and resets position, so later pereodical calls return the placeholder until
     * init runs again.
     */
    public JSONObject deinit() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
                Log.d(LOG_TAG, "deinit");
            } catch (Exception ex) {
                Log.i(LOG_TAG, "fail to remove location listners, ignore", ex);
            }
        }
        geolocationStatus=false;
        resetPosition();
        return position;
    }

    /**
     * Asks for a fine, low-power, no-cost provider. getBestProvider is called with enabledOnly
     * true, so only enabled providers are chosen.
     */
    private static Criteria getCriteria()
    {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        c.setSpeedRequired(false);
        c.setCostAllowed(false);
        c.setPowerRequirement(Criteria.POWER_LOW);
        return c;
    }
    /**
     * Reads the cached fix without waiting for a new one and stores the result in position.
     */
    public JSONObject getLastBestLocation() {
        String bestProvider = locationManager.getBestProvider(getCriteria(), true);
        // With every provider off there is no best provider and so no location.
        Location location = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
            JSONObject pos2 = new JSONObject();
            JSONObject coord = new JSONObject();
            try {
                coord.put("latitude", location.getLatitude());
                coord.put("longitude", location.getLongitude());
                coord.put("accuracy", location.getAccuracy());
                // Altitude is written only when the fix has one, so readers must treat the key as
                // optional.
                if(location.hasAltitude())coord.put("altitude", location.getAltitude());

                Float heading = null;
                if(location.hasBearing() && location.hasSpeed()) heading = location.getBearing();
                // JSONObject.put with a null value removes the key, so heading appears only when
                // the fix has both bearing and speed.
                coord.put("heading", heading);
                coord.put("speed", location.getSpeed());

                pos2.put("coords",coord);
                pos2.put("provider", location.getProvider());
                pos2.put("timestamp", location.getTime()/1000);

                // getInt truncates the float accuracy, so 25.9 m counts as 25 and gives status 1,
                // while 30.5 m becomes 30 and gives status 2.
                if(coord.getInt("accuracy")>25){
                    pos2.put("status", 2);
                }else if(CobaHelper.getCurSecond()*1000 - location.getTime()>locationMaxTime){
                    // Only logs whether the fix is older than 10 seconds; the status is already
                    // decided.
                    Log.d(LOG_TAG, "st2:"+String.valueOf((CobaHelper.getCurSecond() -location.getTime()/1000)>10));
                    pos2.put("status", 2);
                }else{
                    pos2.put("status", 1);
                }

                position = pos2;
                return position;

            }catch(JSONException ex){
                Log.e(LOG_TAG, "getLastBestLocation: "+ex.toString());
            }
        }else{
            // No fix is available, so status 0 is stored with the provider name, which may be
            // null.
            try {
                JSONObject pos2 = new JSONObject();
                pos2.put("status",0);
                pos2.put("provider",bestProvider);
                pos2.put("coords", new JSONObject());
                position = pos2;
                return position;
            }catch (JSONException ex){
                Log.e(LOG_TAG, "getLastBestLocation2: "+ex.toString());
            }
        }
        // Reached only when building the JSON threw; position keeps its previous value.
        return new JSONObject();
    }
    /**
     * When the flag is false, this returns the cached position without touching locationManager.
     */
    public JSONObject pereodical() {
        JSONObject res = position;
        if(geolocationStatus){
            //getting best provider
            res = getLastBestLocation();
        }
        return res;
    }

    /**
     * The result merges up to three layers in the order poligon, hidden, quest.
     */
    public JSONArray filterObjects(JSONObject coord, JSONObject obj, JSONObject questlist){
        //gets poligons, hidden object or quest from array in 100 meters
        JSONArray res = new JSONArray();
        JSONArray questN = new JSONArray();
        if(questlist.length()>0) {
            Iterator<String> iter = questlist.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    // Collects ids of quests whose status is 0. A key missing status or id throws
                    // inside the loop, so only that key is logged and skipped.
                    if (questlist.getJSONObject(key).getInt("status") == 0) {
                        questN.put(questlist.getJSONObject(key).getInt("id"));
                    }
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "filterObjects quests: " + ex.toString());
                }
            }
        }
        try {
            if(obj.has("poligon")){
                // Passing an empty quest array turns off quest matching for this layer.
                res = CobaHelper.mergeArray(res, filterObjectsLayer(coord, obj.getJSONObject("poligon"), new JSONArray()));
            }
            if(obj.has("hidden")){
                res = CobaHelper.mergeArray(res, filterObjectsLayer(coord, obj.getJSONObject("hidden"), new JSONArray()));
            }
            // The quest layer is scanned only when at least one quest has status 0.
            if(questN.length()>0 && obj.has("quest")){
                res = CobaHelper.mergeArray(res, filterObjectsLayer(coord, obj.getJSONObject("quest"), questN));
            }

        }catch(JSONException ex){
            Log.e(LOG_TAG, "filterObjects poligon: "+ex.toString());
        }
        Log.d(LOG_TAG, "filterObjects:"+res.toString());
        return res;
    }
    /**
     * Each kept feature is modified in place by adding coordLength. The try wraps the whole loop,
     * so a malformed feature stops the scan, but features already added are still returned.
     */
    private JSONArray filterObjectsLayer(JSONObject coord, JSONObject featureList, JSONArray quests){
        //gets poligons, hidden object or quest from array in 100 meters
        JSONArray res = new JSONArray();
        try {
            if(featureList.has("features") && featureList.getJSONArray("features").length()>0){
                JSONArray features = featureList.getJSONArray("features");
                for(int i=0; i<features.length(); i++){
                    JSONObject feature = features.getJSONObject(i);

                    if(feature.getString("type").equals("Feature") && feature.getJSONObject("properties").has("actions") && feature.getJSONObject("properties").getJSONArray("actions").length()>0){
                        if(quests.length()>0){
                            // Features whose questid is not in quests are dropped without being
                            // measured.
                            if(CobaHelper.indexOf(quests, feature.getJSONObject("properties").getString("questid"))>-1) {
                                int length = getLength(coord, feature);
                                if (length != -1 && length < coordStart) {
                                    feature.put("coordLength", length);
                                    res.put(feature);
                                }
                            }
                        }else{
                            int length = getLength(coord, feature);
                            if (length != -1 && length < coordStart) {
                                feature.put("coordLength", length);
                                res.put(feature);
                            }
                        }


                    }
                }

            }
        }catch (JSONException ex){
            Log.e(LOG_TAG, "filterObjects poligon: "+ex.toString());
        }
        return res;
    }
    /**
     * Returns 0 inside a polygon, the distance in metres to the nearest edge or point, or -1 when
     * the feature is out of the box, has another geometry type, or fails to parse. Positions use
     * GeoJSON order, longitude first.
     */
    private int getLength(final JSONObject myPos, final JSONObject feature){
        //approx distance in meters
        double[] myCoord = new double[]{0,0};
        double veridicalDist = -1;
        double[] objCoord = new double[]{0,0};
        double[] objCoord2 = new double[]{0,0};
        try {
            myCoord[0]=myPos.getDouble("longitude");
            myCoord[1]=myPos.getDouble("latitude");
            switch(feature.getJSONObject("geometry").getString("type")){
                case "Polygon":
                // Only the first ring of the polygon is used, and the box check tests its first
                // vertex alone.
                JSONArray arr = feature.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
                objCoord[0] = arr.getJSONArray(0).getDouble(0);
                objCoord[1] = arr.getJSONArray(0).getDouble(1);

                if(Math.abs(myCoord[0]-objCoord[0])<coordDiff && Math.abs(myCoord[1]-objCoord[1])<coordDiff) {
                    if (pointInObject(arr, myCoord)) {
                        return 0;
                    }
                    int lengthMin = -1;
                    // Edges run from vertex i to i+1 and stop at length-1, which covers a closed
                    // ring whose first vertex is repeated at the end.
                    for (int i = 0; i < arr.length() - 1; i++) {
                        objCoord[0] = arr.getJSONArray(i).getDouble(0);
                        objCoord[1] = arr.getJSONArray(i).getDouble(1);
                        objCoord2[0] = arr.getJSONArray(i + 1).getDouble(0);
                        objCoord2[1] = arr.getJSONArray(i + 1).getDouble(1);

                        veridicalDist = getDist(myCoord, objCoord, objCoord2);
                        // Truncated to whole metres before taking the minimum.
                        int _dist= (int) veridicalDist;
                        lengthMin = lengthMin==-1?_dist:Math.min(lengthMin, _dist);
                    }
                    return lengthMin;
                }

                // Out-of-box polygons fall through to the final return -1.
                break;
                case "Point":
                    objCoord[0] = feature.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
                    objCoord[1] = feature.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
                    if(Math.abs(myCoord[0]-objCoord[0])<coordDiff && Math.abs(myCoord[1]-objCoord[1])<coordDiff) {
                        return (int) getLengthPoints(objCoord, myCoord);
                    }
                    break;
                default:
                    return -1;
            }
        }catch (JSONException ex){
            Log.e(LOG_TAG, "getLength:"+ex.toString());
        }
        return -1;
    }
    /**
     * Spherical law of cosines with a radius of 6372795 m. Points 0.001 degrees of latitude apart
     * on one meridian give about 111 m.
     */
    private long getLengthPoints(double[] objCoord, double[] myCoord){

        double l =  6372795 * Math.acos(Math.sin(degToRad(objCoord[1])) * Math.sin(degToRad(myCoord[1])) + Math.cos(degToRad(objCoord[1])) * Math.cos(degToRad(myCoord[1])) * Math.cos(degToRad(objCoord[0]-myCoord[0])));

       return Math.round(l);
    }
    private double degToRad(double deg){
        return Math.PI*deg/180;
    }

    /**
     * Ray casting: j trails i as the previous vertex, and each edge crossed by a ray from the
     * point toggles res, so an odd number of crossings means inside. The half-open latitude tests
     * keep a shared vertex from being counted twice.
     */
    private boolean pointInObject(final JSONArray arr, double[] coord){
        //check if coord is inside the polygon (ray casting)
        boolean res = false;
        int npol = arr.length();
        if (npol > 0){
            int j = npol - 1;
            for (int i = 0; i < npol; j = i++) {
                double[] objCoord = new double[] {0, 0};
                double[] objCoord2 = new double[]{0, 0};
                try {
                    objCoord[0] = arr.getJSONArray(i).getDouble(0);
                    objCoord[1] = arr.getJSONArray(i).getDouble(1);
                    objCoord2[0] = arr.getJSONArray(j).getDouble(0);
                    objCoord2[1] = arr.getJSONArray(j).getDouble(1);
                    if ((objCoord[1] <= coord[1] && coord[1] < objCoord2[1] || objCoord2[1] <= coord[1] && coord[1] < objCoord[1]) &&
                            (coord[0] > (objCoord2[0] - objCoord[0]) * (coord[1] - objCoord[1]) / (objCoord2[1] - objCoord[1]) + objCoord[0]))
                        res = !res;
                }catch (JSONException ex){
                    Log.e(LOG_TAG, "getLength:"+ex.toString());
                }
            }
        }
        return res;

    }

    private double dist(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }
    /**
     * Works in projected metres from fromLonLat. If one side of the triangle is long enough
     * compared with the other two, the angle at an endpoint is wide, so that endpoint is nearest
     * and its distance is returned. Otherwise it returns the perpendicular distance to the line
     * through p1 and p2. The result is scaled by 0.75.
     */
    private double getDist(double[] p0, double[] p1, double[] p2){
        double[] _p0 = fromLonLat(p0);
        double[] _p1 = fromLonLat(p1);
        double[] _p2 = fromLonLat(p2);
        double x0 = _p0[0];
        double y0 = _p0[1];
        double x1 = _p1[0];
        double y1 = _p1[1];
        double x2 = _p2[0];
        double y2 = _p2[1];
        double radius=0.75;
        double len0 = dist(x0, y0, x1, y1);
        double len1 = dist(x0, y0, x2, y2);
        double len2 = dist(x1, y1, x2, y2);
        if (len0 >= dist(len1, len2, 0.1, 0.1))
            return Math.abs(len1 * radius);
        else if (len1 >= dist(len0, len2, 0.1, 0.1))
            return Math.abs(len0 * radius);

        // Line coefficients with A*x + B*y + C = 0 passing through p1 and p2. The normaliser d is
        // taken with dist against the point (0.1, 0.1).
        double A = y2 - y1;
        double B = x1 - x2;
        double C = -x1 * (y2 - y1) + (x2 - x1) * y1;
        double d = dist(A, B, 0.1, 0.1);
        if (C > 0)
        {
            A = -A;
            B = -B;
            C = -C;
        }
        double r = (A * x0 + B * y0 + C) / d;
        return Math.abs(r * radius);
    }
    /**
     * Spherical Mercator: longitude 180 maps to x 20037508.34, and latitude 0 gives tan(pi/4) = 1,
     * log 0, so y is 0.
     */
    private double[] fromLonLat(double[] c1){
        double[] res = new double[]{0, 0};
        res[0] = 20037508.34 * c1[0] / 180;
        res[1] = Math.log(Math.tan((90 + c1[1]) * Math.PI / 360)) / (Math.PI / 180);
        res[1] = 20037508.34 * res[1] / 180;
        return res;
    }


    /**
     * Fixes are not handled here; getLastBestLocation reads them back later with
     * getLastKnownLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }
        @Override
        public void onProviderDisabled(String provider) {
            Log.d(LOG_TAG, "onProviderDisabled: " + provider);
            // Replaces the cached position with the placeholder. geolocationStatus stays true, so
            // the next pereodical call still queries a provider.
            resetPosition();
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.d(LOG_TAG, "onProviderEnabled: " + provider);
            if(!geolocationStatus){
                geolocationStatus=true;
            }

        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Log.d(LOG_TAG, "GPS status changed, " + String.valueOf(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                Log.d(LOG_TAG, "network status "+ String.valueOf(status));
            }


        }
    };
}
