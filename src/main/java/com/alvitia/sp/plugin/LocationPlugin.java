/*
 * Gives the Cordova web layer device positioning, address geocoding, reverse geocoding and
 * launching of an external map app. initialize builds one location client and one geocoder that
 * later calls share, so it must run before execute. Position requests store the caller's callback
 * and action in fields, and the inner listener reads them when a fix arrives. Each geocoding call
 * installs a fresh result listener on the shared geocoder before issuing its request. Each reply
 * is a JSON object whose status key holds OK or Failure, and it is sent through the success
 * callback even on failure.
 */
package com.alvitia.sp.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位相关的插件
 */
public class LocationPlugin extends CordovaPlugin {

    /**
     * Created in initialize and started on each current-location request; the listener stops it
     * after the first fix.
     */
    private LocationClient mLocationClient;

    /**
     * 地址解析工具
     */
    private GeoCoder mGeoCoder;

    /**
     * Created with the plugin instance and registered on the location client during initialize; as
     * an inner class it reads the callbackContext and action fields below.
     */
    private BDLocationListener myListener = new MyLocationListener();

    /**
     * Holds the callback of the latest getCurrentLocation call; a second call before a fix arrives
     * replaces it, and the listener answers whichever is stored.
     */
    public CallbackContext callbackContext;

    /**
     * Set only by getCurrentLocation; the listener sends OK only while this equals that action
     * name.
     */
    public String action;

    /**
     * JSON keys shared by the replies: a point is an object with lat and lng under this key, and
     * status is OK or Failure.
     */
    private static final String RESULT_POINT_KEY = "point";

    private static final String RESULT_POINT_LAT = "lat";

    private static final String RESULT_POINT_LNG = "lng";

    private static final String RESULT_STATUS_KEY = "status";

    private static final String RESULT_STATUS_OK = "OK";

    private static final String RESULT_STATUS_FAILURE = "Failure";

    /**
     * 获取当前位置
     */
    private final static String GET_CURRENT_LOCATION = "getCurrentLocation";

    /**
     * 获取地址坐标
     */
    private final static String GET_GEO_POSITION = "getGeoPosition";
    /**
     * 反向地址编码
     */
    private final static String REVERSE_GEO_POSITION = "reverseGeoPosition";
    /**
     * 打开百度地图
     */
    private final static String OPEN_BAIDU_MAP = "openBaiduMap";
    /**
     * 打开百度路线
     */
    private final static String OPEN_BAIDU_ROUTE = "openBaiduRoute";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // 定位客户端
        mLocationClient = new LocationClient(cordova.getActivity()
                .getApplicationContext());
        // Options are applied and the listener registered before execute ever calls start.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // 设置定位模式,返回加密（百度经纬度）的结果
        option.setCoorType("bd09ll");
        // Interval in milliseconds between periodic fixes; the listener stops the client on its
        // first delivery.
        option.setScanSpan(1000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(myListener);

        // 百度地图的功能。BDLocation和BDMap共享SDKInitializer需要初始化
        SDKInitializer.initialize(cordova.getActivity()
                .getApplicationContext());

        // One geocoder serves both forward and reverse lookups; each request replaces its result
        // listener.
        mGeoCoder = GeoCoder.newInstance();
    }

    /**
     * Returns true for the five known actions although most answers arrive later through
     * callbacks; any other action returns false and sends no callback.
     */
    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        if (GET_CURRENT_LOCATION.equals(action)) {
            // start comes before requestLocation so the client is running when the request is
            // made; the reply is sent from MyLocationListener, not here.
            mLocationClient.start();
            mLocationClient.requestLocation();

            // The listener reads these two fields to choose and send the reply.
            this.callbackContext = callbackContext;
            this.action = action;
        } else if (GET_GEO_POSITION.equals(action)) {
            // Expects args as [city, address]; getString throws JSONException for a missing index,
            // and that propagates out of execute.
            String city = args.getString(0);
            String address = args.getString(1);
            // The anonymous listener captures this call's callbackContext parameter, so each
            // lookup answers its own caller.
            mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                // 地址编码
                public void onGetGeoCodeResult(GeoCodeResult result) {
                    // A null result or any error code yields an object holding only status
                    // Failure, sent through success, so the web side must check status rather than
                    // rely on the error callback.
                    if (result == null
                            || result.error != SearchResult.ERRORNO.NO_ERROR) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_FAILURE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    } else {
                        // 地址编码成功
                        // result.getLocation()包含点的经纬度
                        double latitude = result.getLocation().latitude;
                        // Example reply for a hit at 39.915, 116.404:
                        // {"point":{"lat":39.915,"lng":116.404},"status":"OK"}.
                        double longitude = result.getLocation().longitude;

                        JSONObject jsonObject = new JSONObject();
                        // put throws here only for NaN or infinite coordinates; the object built
                        // so far is still sent.
                        try {
                            JSONObject coordinateObj = new JSONObject();
                            coordinateObj.put(RESULT_POINT_LAT, latitude);
                            coordinateObj.put(RESULT_POINT_LNG, longitude);
                            jsonObject.put(RESULT_POINT_KEY, coordinateObj);
                            jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_OK);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callbackContext.success(jsonObject);
                    }
                }

                // Empty because this listener only serves forward geocoding.
                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                }
            });
            // The lookup runs asynchronously; execute returns true before the listener replies.
            mGeoCoder.geocode(new GeoCodeOption().city(city).address(address));
        } else if (OPEN_BAIDU_MAP.equals(action)){
            // Expects args as [{lat, lng}, title, description]; the point uses the same lat and
            // lng keys as the replies.
            JSONObject point = args.getJSONObject(0);
            String title = args.getString(1);
            String desc = args.getString(2);
            double lat = point.getDouble(RESULT_POINT_LAT);
            double lng = point.getDouble(RESULT_POINT_LNG);
            // 打开百度地图
            if (isAvailable(cordova.getActivity(), "com.baidu.BaiduMap")) {//传入指定应用包名
                Intent intent = null;
                try {
                    // Title and description are URI-encoded, while coordinates are concatenated as
                    // Java renders doubles; for lat 31.23, lng 121.47 and title "A B" the query
                    // begins location=31.23,121.47&title=A%20B.
                    intent = Intent
                            .getIntent("intent://map/marker?location="+ lat +","+ lng +"&title=" + Uri.encode(title) + "&content=" + Uri.encode(desc) + "&src=examplecorp|cordovaplugin#Intent;" +
                                    "scheme=bdapp;package=com.baidu.BaiduMap;end");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                cordova.getActivity().startActivity(intent); //启动调用
                // OK here means startActivity returned, not that the map app handled the marker.
                callbackContext.success(new JSONObject().put(RESULT_STATUS_KEY, RESULT_STATUS_OK));
            } else {
                callbackContext.success(new JSONObject().put(RESULT_STATUS_KEY, RESULT_STATUS_FAILURE));
            }
        }  else if (OPEN_BAIDU_ROUTE.equals(action)){
            // Expects args as [origin {lat, lng}, destination {lat, lng}].
            JSONObject originPoint = args.getJSONObject(0);
            JSONObject destPoint = args.getJSONObject(1);
            // 打开百度地图
            if (isAvailable(cordova.getActivity(), "com.baidu.BaiduMap")) {//传入指定应用包名
                Intent intent = null;
                try {
                    // Builds a driving-route request whose origin and destination each carry a
                    // fixed name label; for origin 31.23, 121.47 the query starts
                    // origin=latlng:31.23,121.47.
                    intent = Intent
                            .getIntent("intent://map/direction?origin=latlng:"+ originPoint.getDouble(RESULT_POINT_LAT) +","+ originPoint.getDouble(RESULT_POINT_LNG) +"|name:起点" +
                                    "&destination=latlng:"+ destPoint.getDouble(RESULT_POINT_LAT) +","+ destPoint.getDouble(RESULT_POINT_LNG) +"|name:终点" +
                                    "&mode=driving&src=examplecorp|cordovaplugin#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                cordova.getActivity().startActivity(intent); //启动调用
                callbackContext.success(new JSONObject().put(RESULT_STATUS_KEY, RESULT_STATUS_OK));
            } else {
                callbackContext.success(new JSONObject().put(RESULT_STATUS_KEY, RESULT_STATUS_FAILURE));
            }
        }else if (REVERSE_GEO_POSITION.equals(action)){
            // Expects args as [{lat, lng}]; the coordinates are passed to the geocoder without
            // conversion.
            JSONObject point = args.getJSONObject(0);
            LatLng ptLatLng = new LatLng(point.getDouble(RESULT_POINT_LAT), point.getDouble(RESULT_POINT_LNG));
            ReverseGeoCodeOption optionRGC = new ReverseGeoCodeOption();
            optionRGC.location(ptLatLng);

            // Same listener swap as the forward lookup; here only the reverse handler does any
            // work.
            mGeoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                @Override
                public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                }

                @Override
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    // The failure reply holds only the status key, matching the forward lookup.
                    if (result == null
                            || result.error != SearchResult.ERRORNO.NO_ERROR) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_FAILURE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(jsonObject);
                    } else {
                        // Each component is copied as the result gives it; JSONObject.put with a
                        // null value removes the key, so a missing component leaves that key out.
                        ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();

                        JSONObject jsonObject = new JSONObject();
                        try {
                            JSONObject geoInfo = new JSONObject();
                            geoInfo.put("address", result.getAddress());
                            geoInfo.put("province", addressDetail.province);
                            geoInfo.put("city", addressDetail.city);
                            geoInfo.put("district", addressDetail.district);
                            geoInfo.put("streetName", addressDetail.street);
                            geoInfo.put("streetNumber", addressDetail.streetNumber);
                            // Reply shape:
                            // {"address":{"address","province","city","district","streetName","streetNumber"},"status":"OK"},
                            // with the result's street field renamed streetName.
                            jsonObject.put("address", geoInfo);
                            jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_OK);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        callbackContext.success(jsonObject);
                    }
                }
            });
            // Asynchronous like geocode; the reply arrives through the listener set just above.
            mGeoCoder.reverseGeoCode(optionRGC);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Stops positioning and releases the geocoder before the base cleanup; both fields are set in
     * initialize, which must have run.
     */
    @Override
    public void onDestroy() {
        mLocationClient.stop();
        mGeoCoder.destroy();
        super.onDestroy();
    }

    /**
     * 监听当前位置
     */
    public class MyLocationListener implements BDLocationListener {

        /**
         * Called by the location client for each fix; it first stops the client so later periodic
         * fixes do not reuse a callback that has already been answered.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {

            mLocationClient.stop();

            // 定位点
            if (location != null) {


                // Read before the type check, but sent only when the location type is GPS,
                // network, cache or offline.
                final double lat = location.getLatitude();
                final double lng = location.getLongitude();
                // A failed fix is answered with status "Failure".
                if (action.equals(GET_CURRENT_LOCATION)
                        && (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation
                        || location.getLocType() == BDLocation.TypeCacheLocation
                        || location.getLocType() == BDLocation.TypeOffLineLocation)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_OK);
                        // An anonymous HashMap subclass whose initializer block captures the final
                        // lat and lng; it gives the same lat and lng shape as the geocode reply.
                        Map<String, Double> coordinate_map = new HashMap<String, Double>() {
                            {
                                put(RESULT_POINT_LAT, lat);
                                put(RESULT_POINT_LNG, lng);
                            }
                        };
                        // Wrapped so the point nests under the point key, for example
                        // {"status":"OK","point":{"lat":39.9,"lng":116.4}}.
                        JSONObject coordinate_obj = new JSONObject(coordinate_map);
                        jsonObject.put(RESULT_POINT_KEY,coordinate_obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObject);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put(RESULT_STATUS_KEY, RESULT_STATUS_FAILURE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callbackContext.success(jsonObject);
                }
            }
        }
    }

    /**
     * Scans every installed package for an exact name match; a null package list makes it return
     * false.
     */
    private boolean isAvailable(Context context, String packageName){
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        //用于存储所有已安装程序的包名
        List<String> packageNames = new ArrayList<String>();
        //从packageInfos中将包名字逐一取出，压入packageNames中
        if(packageInfos != null){
            // Collects all names before a single contains check, so the cost grows with the number
            // of installed packages.
            for(int i = 0; i < packageInfos.size(); i++){
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName);
    }

}
