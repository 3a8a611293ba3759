/*
 * Hosts the map screen as a support Fragment: loadMap runs a chain of checks and, once they all
 * pass, asks for the map, and onMapReady then sets up every map and button listener. A tapped
 * marker, typed coordinates, a favourite or a searched place becomes the chosen point, which
 * saveLocation writes to the default SharedPreferences. Long-presses build an ordered route in
 * listaMarker, and PatrolTask turns that route into stepped points stored through DBHelper. Every
 * start goes through pushAds; the reply comes back in onActivityResult, which calls passService to
 * start the matching service plus the notification service. AsyncTasks fetch the server version
 * and the place search data off the main thread and pass the results back to the map on the main
 * thread.
 */
package com.pe.fakegpsrun.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.common.CustomAlertDialogBuilder;
import com.pe.fakegpsrun.common.DBHelper;
import com.pe.fakegpsrun.common.PlaceDetailsJSONParser;
import com.pe.fakegpsrun.common.PlaceJSONParser;
import com.pe.fakegpsrun.common.Utiles;
import com.pe.fakegpsrun.entitie.Favorito;
import com.pe.fakegpsrun.entitie.Ruta;
import com.pe.fakegpsrun.service.ServiceJoystick360;
import com.pe.fakegpsrun.service.ServiceLocation;
import com.pe.fakegpsrun.service.ServiceNotificacion;
import com.pe.fakegpsrun.service.ServicePatrol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in loadMap can hand the map back to
 * onMapReady. saveIntents casts the host to MenuActivity, so this fragment has to be attached to
 * one.
 */
public class MapActivity extends Fragment implements OnMapReadyCallback {
    public static final String TAG_LOG = MapActivity.class.getSimpleName();
    /**
     * KEY_POSITION_X/Y and MOVE_X/Y are set back to 0 on every saveLocation call, so a newly
     * chosen point always starts with no stored offset.
     */
    public static final String KEY_POSITION_X = "KEY_POSITION_X";
    public static final String KEY_POSITION_Y = "KEY_POSITION_Y";
    private static final String MOVE_X = "MOVE_X";
    private static final String MOVE_Y = "MOVE_Y";
    private static final String KEY_PREFS_VERSION = "KEY_PREFS_VERSION";
    /**
     * These location keys hold their values as strings written with String.valueOf(float), so any
     * reader has to parse them back from text rather than read them as floats.
     */
    public static final String KEY_PREFS_LATITUDE = "KEY_PREFS_LATITUDE";
    public static final String KEY_PREFS_LONGITUDE = "KEY_PREFS_LONGITUDE";
    public static final String KEY_PREFS_ACCURACY = "KEY_PREFS_ACCURACY";
    public static final String KEY_PREFS_ALTITUDE = "KEY_PREFS_ALTITUDE";
    public static final String KEY_PREFS_BEARING = "KEY_PREFS_BEARING";
    public static final String KEY_PREFS_DIRECTION = "KEY_PREFS_DIRECTION";
    /**
     * Read in the ADS_CODE branch of onActivityResult, where below M a true value on its own
     * counts as developer mode. This class only reads it and never writes it.
     */
    private static final String KEY_PREFS_ROOT = "KEY_PREFS_ROOT";
    /**
     * Request codes and download types reuse small integers. NAVIGATION and ACTIVATION_DEVELOPER
     * are both 2, so coming back from the developer settings screen matches the NAVIGATION branch
     * of onActivityResult and reloads the map.
     */
    private static final int NAVIGATION = 2;
    private static final int UPDATE = 3;
    /**
     * FAVORITE_CODE, RUTA_CODE and ADS_CODE are compared with the result code, not the request
     * code, in onActivityResult. Those branches only run when the launched screen finishes with
     * exactly these values.
     */
    private static final int FAVORITE_CODE = 5;
    private static final int RUTA_CODE = 6;
    private static final int ADS_CODE = 7;
    private static final int ACTIVATION_LOCATION = 1;
    private static final int ACTIVATION_DEVELOPER = 2;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 4;
    private static final int INSTALL_CODE = 9;
    /**
     * Used only with requestPermissions, so its value 3 does not clash with UPDATE, which is a
     * DownloadTask type.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 3;
    private static final int ACTIVATION_WRITE = 8;
    /**
     * PLACES, PLACES_DETAILS and UPDATE tell DownloadTask what to do with its downloaded text and
     * tell ParserTask which parser to use. They are never passed as request codes.
     */
    private static final int PLACES = 0;
    private static final int PLACES_DETAILS = 1;
    /**
     * Null until onMapReady runs. Every map listener and vueloGPS rely on it having been set.
     */
    GoogleMap mapa;
    /**
     * The latest position from the my-location layer. routeMap uses it as the start of the path,
     * so a location fix has to arrive before that method runs.
     */
    LatLng origen;
    /**
     * The single fake-location marker. A map tap, vueloGPS and routeMap replace it, and the play
     * button will not start anything while it is null.
     */
    Marker marker;
    DBHelper dbHelper;
    View view;
    /**
     * Route points in long-press order. Each point's index plus one is the number drawn on its
     * marker, and PatrolTask walks the points in this order.
     */
    List<LatLng> listaMarker = new ArrayList<>();
    /**
     * Bound again each time the places dialog opens, so ParserTask fills the list of the most
     * recently opened dialog.
     */
    EditText txtGooglePlaces;
    ListView listViewGooglePlaces;
    /**
     * Stops the camera from jumping back to the real position on every location update after the
     * first one.
     */
    boolean firstLoad = false;
    GoogleApiClient googleApiClient;
    AdView mAdView;
    /**
     * Built once per view and handed to the host by saveIntents, so the same Intent objects are
     * used to start and stop each service.
     */
    Intent intentLocation;
    Intent intentPatrol;
    Intent intentJoystick360;
    Intent intentNotification;

    public static MapActivity newInstance() {
        return new MapActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the flight,
        // favourite, route and places items would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in a field because onMapReady later looks up the play, route,
        // stop and ad views from it.
        view = inflater.inflate(R.layout.map_activity, container, false);
        intentLocation = new Intent(getActivity(), ServiceLocation.class);
        intentPatrol = new Intent(getActivity(), ServicePatrol.class);
        intentJoystick360 = new Intent(getActivity(), ServiceJoystick360.class);
        intentNotification = new Intent(getActivity(), ServiceNotificacion.class);
        // Has to run after the four intents are built, since it passes those same objects to the
        // host activity.
        saveIntents();
        // Only LocationServices is added. The client is connected in onMapReady and disconnected
        // in onDestroy.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .build();
        dbHelper = DBHelper.GetUtilDb(getActivity());
        // Runs the upgrade step on every view creation, taking the schema from the stored old
        // version to DATABASE_VERSION before any favourite or route query runs.
        dbHelper.onUpgrade(dbHelper.sqliteDatabase(), dbHelper.getOldVersion(), DBHelper.DATABASE_VERSION);
        // Starts the chain of checks; the map itself is only requested at the end of that chain.
        loadMap();
        return view;
    }

    /**
     * Checks run in this order: Play Services, device location, then on M and above the
     * fine-location permission, then overlay drawing, then on M and above storage. Each failed
     * check either shows a blocking dialog that opens a settings screen or requests a permission.
     * The matching onActivityResult or onRequestPermissionsResult branch then calls loadMap again,
     * so the whole chain is repeated from the top until every check passes.
     */
    public void loadMap() {
        if (validaGooglePlayServices()) {
            if (Utiles.isGps(getActivity())) {
                boolean mapLoad = true;
                // Below M, permissions are granted at install time, so mapLoad stays true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mapLoad = checkPermission();
                }
                // A false value means a permission request is pending and loadMap stops here;
                // onRequestPermissionsResult picks it up again.
                if (mapLoad) {
                    if (!Utiles.canDrawOverlayViews(getActivity())) {
                        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.msgActivarSuperposicionPantalla));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setPositiveButton(getString(R.string.msgAceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Opens the overlay settings for this package. The return arrives
                                // as OVERLAY_PERMISSION_REQ_CODE, which reloads the map.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                                startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                            }
                        });
                        // The dialog cannot be cancelled, so the only way forward is the settings
                        // screen and the reload that follows it.
                        builder.setCanceledOnTouchOutside(false);
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        boolean successPermission = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            successPermission = verifyStoragePermissions();
                        }
                        // getMapAsync calls onMapReady later on the main thread; nothing else in
                        // this fragment sets mapa.
                        if (successPermission) {
                            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                            mapFragment.getMapAsync(this);
                        }
                    }
                }
            } else {
                // Location services are off. The user is sent to location settings with
                // ACTIVATION_LOCATION, so onActivityResult calls loadMap on return.
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.msgActivarServiciosUbicacion));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(getString(R.string.msgAceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, ACTIVATION_LOCATION);
                    }
                });
                builder.setCanceledOnTouchOutside(false);
                builder.setCancelable(false);
                builder.show();
            }
        } else {
            // Play Services are not available. The dialog only closes, and loadMap is not retried
            // from here.
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.msgDescargaServiciosGoogle));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.msgAceptar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Stores the chosen point and its extras as strings in the default SharedPreferences, clears
     * the direction text and zeroes the move and position counters. commit writes synchronously,
     * so the values are stored before any service started afterwards can read them. Every caller
     * in this class passes 0 for accuracy, altitude and bearing.
     */
    public void saveLocation(float latitud, float longitud, float accuracy, float altitude, float bearing) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
        prefsPrivateEditor.putString(KEY_PREFS_LATITUDE, String.valueOf(latitud));
        prefsPrivateEditor.putString(KEY_PREFS_LONGITUDE, String.valueOf(longitud));
        prefsPrivateEditor.putString(KEY_PREFS_ACCURACY, String.valueOf(accuracy));
        prefsPrivateEditor.putString(KEY_PREFS_ALTITUDE, String.valueOf(altitude));
        prefsPrivateEditor.putString(KEY_PREFS_BEARING, String.valueOf(bearing));
        prefsPrivateEditor.putString(KEY_PREFS_DIRECTION, "");
        prefsPrivateEditor.putInt(MOVE_X, 0);
        prefsPrivateEditor.putInt(MOVE_Y, 0);
        prefsPrivateEditor.putInt(KEY_POSITION_X, 0);
        prefsPrivateEditor.putInt(KEY_POSITION_Y, 0);
        prefsPrivateEditor.commit();
    }

    /**
     * Returns true only when the write-storage permission is already granted. Otherwise it asks
     * for read and write together and returns false, leaving onRequestPermissionsResult to
     * continue. Only the write permission is tested here.
     */
    public boolean verifyStoragePermissions() {
        boolean results = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACTIVATION_WRITE);
        } else {
            results = true;
        }
        return results;
    }

    /**
     * Returns true only if fine location is already granted. Both branches of the rationale check
     * send the same request, so no explanation is shown before the system prompt.
     */
    public boolean checkPermission() {
        boolean results = false;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            results = true;
        }
        return results;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial falls through with no action, so the map stays unloaded until something calls
        // loadMap again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadMap();
                }
                break;
            case ACTIVATION_WRITE:
                // Index 1 is WRITE_EXTERNAL_STORAGE, the second entry in the array sent by
                // verifyStoragePermissions. The read grant at index 0 is not checked.
                if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    loadMap();
                }
                break;
        }
    }

    /**
     * Stores the map, turns on the my-location layer when allowed, and registers every map, info
     * window and button listener. It also connects the API client, loads the banner and starts the
     * version check. All the listeners use the shared fields, so nothing here works until this
     * callback has run.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        boolean mylocation = true;
        // On M and above, setMyLocationEnabled needs the fine-location permission at runtime, so
        // the layer is only turned on when that permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mylocation = false;
            }
        }
        if (mylocation) {
            mapa.setMyLocationEnabled(true);
        }
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.getUiSettings().setCompassEnabled(true);
        mapa.setInfoWindowAdapter(new MyInfoWindowAdapter());
        mapa.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            public void onMyLocationChange(Location loc) {
                // Keeps origen current on every fix. Only the first fix moves the camera, at zoom
                // 15.
                origen = new LatLng(loc.getLatitude(), loc.getLongitude());
                if (!firstLoad) {
                    firstLoad = true;
                    mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(origen, 15));
                }
            }
        });
        mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only one fake-location marker exists at a time: the old one is removed before
                // the new one is added and saved.
                if (marker != null) {
                    marker.remove();
                }
                // The snippet prints the coordinates cast to float, the same precision
                // saveLocation stores; for example, 12.3456789 is shown as about 12.345679.
                marker = mapa.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getString(R.string.msgUbicacionFake))
                        .snippet((float) latLng.latitude + ", " + (float) latLng.longitude)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_maps_place))
                );
                marker.showInfoWindow();
                // A tap moves the marker and saves the point straight away, before any service is
                // started.
                saveLocation((float) latLng.latitude, (float) latLng.longitude, 0, 0, 0);
            }

        });
        mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // The point is added before size() is read, so the first long-press draws 1 and
                // gets the point title plus 1, the second draws 2, and so on.
                listaMarker.add(latLng);
                Bitmap bmp = Utiles.drawTextToBitmap(getActivity(), R.drawable.ic_map_marker, String.valueOf(listaMarker.size()));
                // The anchor at 0.5, 0.5 centres the numbered bitmap on the point instead of
                // placing it above the point.
                mapa.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(getString(R.string.msgPunto) + " " + listaMarker.size())
                        .snippet((float) latLng.latitude + ", " + (float) latLng.longitude)
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                        .anchor(0.5f, 0.5f));
            }
        });
        mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                // Markers are told apart by title. The fake-location marker's title contains the
                // fake-location string and gets the favourite and street view options; numbered
                // route markers get save route, delete route and street view.
                if (marker.getTitle().contains(getString(R.string.msgUbicacionFake))) {
                    String[] mensajes = {getString(R.string.msgAgregarFavorito), getString(R.string.msgStreetView)};
                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                    builder.setItems(mensajes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                LayoutInflater inflater = getActivity().getLayoutInflater();
                                final View layout = inflater.inflate(R.layout.favorite_registra_content_activity, null);
                                final EditText txtNombre = layout.findViewById(R.id.txtNombre);
                                final EditText txtDescripcion = layout.findViewById(R.id.txtDescripcion);
                                final EditText txtLatitud = layout.findViewById(R.id.txtLatitud);
                                final EditText txtLongitud = layout.findViewById(R.id.txtLongitud);
                                // Latitude and longitude are filled in from the marker as floats;
                                // only the name is required.
                                txtLatitud.setText(String.valueOf((float) marker.getPosition().latitude));
                                txtLongitud.setText(String.valueOf((float) marker.getPosition().longitude));
                                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.msgFavorito));
                                builder.setView(layout);
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setPositiveButton(getString(R.string.msgGuardar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                                        // An empty name shakes the field and shows a toast. The
                                        // favourite is only written once a name is entered.
                                        if (txtNombre.getText().toString().equals("")) {
                                            txtNombre.requestFocus();
                                            txtNombre.startAnimation(animationShake);
                                            Utiles.ToastShort(getActivity(), getString(R.string.msgNombreRequerido));
                                        } else {
                                            dialog.dismiss();
                                            Favorito oFavorito = new Favorito();
                                            oFavorito.nombre = txtNombre.getText().toString();
                                            oFavorito.descripcion = txtDescripcion.getText().toString();
                                            oFavorito.latitud = (float) marker.getPosition().latitude;
                                            oFavorito.longitud = (float) marker.getPosition().longitude;
                                            // The saved position comes from the marker itself, not
                                            // from the latitude and longitude text fields, so
                                            // editing those fields does not change what is stored.
                                            dbHelper.registraFavorito(oFavorito);
                                            Utiles.ToastShort(getActivity(), getString(R.string.msgAgregarOkFavorito));
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.msgCancelar), null);
                                builder.setCanceledOnTouchOutside(false);
                                builder.show();
                            } else if (item == 1) {
                                // The position is passed as double extras named latitud and
                                // longitud.
                                Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                                intent.putExtra("latitud", marker.getPosition().latitude);
                                intent.putExtra("longitud", marker.getPosition().longitude);
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setCanceledOnTouchOutside(true);
                    builder.show();
                } else {
                    String[] mensajes = {getString(R.string.msgGrabarPunto), getString(R.string.msgEliminarPunto), getString(R.string.msgStreetView)};
                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                    builder.setItems(mensajes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            if (item == 0) {
                                // A route needs at least two points to form a leg, so a single
                                // point is rejected with a toast.
                                if (listaMarker.size() < 2) {
                                    Utiles.ToastShort(getActivity(), getString(R.string.msgPuntosMinPatrular));
                                } else {
                                    // The new route id is one more than the highest existing id
                                    // returned by listaLastRuta, worked out before the dialog
                                    // opens. For example, if the last route is 4, this one becomes
                                    // 5.
                                    final int idRuta = dbHelper.listaLastRuta() + 1;
                                    LayoutInflater inflater = getActivity().getLayoutInflater();
                                    final View layout = inflater.inflate(R.layout.ruta_registra_content_activity, null);
                                    final EditText txtNombre = layout.findViewById(R.id.txtNombre);
                                    final EditText txtDescripcion = layout.findViewById(R.id.txtDescripcion);
                                    CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                                    builder.setTitle(getString(R.string.msgPatrulla));
                                    builder.setView(layout);
                                    builder.setIcon(R.mipmap.ic_launcher);
                                    builder.setPositiveButton(getString(R.string.msgGuardar), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                                            if (txtNombre.getText().toString().equals("")) {
                                                txtNombre.requestFocus();
                                                txtNombre.startAnimation(animationShake);
                                                Utiles.ToastShort(getActivity(), getString(R.string.msgNombreRequerido));
                                            } else {
                                                dialog.dismiss();
                                                // Every current listaMarker point is written under
                                                // idRuta with the entered name and description; the
                                                // points stay on the map.
                                                dbHelper.registraRuta(listaMarker, idRuta, txtNombre.getText().toString(), txtDescripcion.getText().toString());
                                                Utiles.ToastShort(getActivity(), getString(R.string.msgAgregarOkRuta));
                                            }
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.msgCancelar), null);
                                    builder.setCanceledOnTouchOutside(false);
                                    builder.show();
                                }
                            } else if (item == 1) {
                                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                                builder.setTitle(getString(R.string.msgPatrulla));
                                builder.setIcon(R.mipmap.ic_launcher);
                                builder.setMessage(getString(R.string.msgSeguroEliminarPatrullaje));
                                builder.setPositiveButton(getString(R.string.msgConfirmar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // Clearing the map also removes the fake-location marker
                                        // and any drawn line, not just the route markers.
                                        mapa.clear();
                                        listaMarker.clear();
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.msgCancelar), null);
                                builder.setCanceledOnTouchOutside(false);
                                builder.show();
                            } else if (item == 2) {
                                Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                                intent.putExtra("latitud", marker.getPosition().latitude);
                                intent.putExtra("longitud", marker.getPosition().longitude);
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setCanceledOnTouchOutside(true);
                    builder.show();
                }
            }
        });
        // connect is asynchronous, and nothing here waits for it to finish.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        ImageView imgPlay = view.findViewById(R.id.imgPlay);
        // bringToFront keeps the button above the map fragment so it receives taps.
        imgPlay.bringToFront();
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one mode may run at a time: if any of the four services is already running,
                // nothing starts.
                if (Utiles.ServiceLocationRunning(getActivity()) || Utiles.ServicePatrolRunning(getActivity()) || Utiles.ServiceJoyStick360Running(getActivity()) || Utiles.ServiceNotificacionRunning(getActivity())) {
                    Utiles.ToastShort(getActivity(), getString(R.string.msgServicioYaIniciado));
                } else {
                    // Starting needs a fake-location marker; without one, the user is asked to
                    // pick a point first.
                    if (marker != null) {
                        String[] mensajes = {getString(R.string.msgIniciarServicioSinJoyStick), getString(R.string.msgIniciarServicioConJoyStick360)};
                        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                        builder.setItems(mensajes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int item) {
                                // The marker position is saved as soon as a mode is picked, before
                                // the confirmation dialog, so it stays saved even if the user then
                                // cancels.
                                saveLocation((float) marker.getPosition().latitude, (float) marker.getPosition().longitude, 0, 0, 0);
                                CustomAlertDialogBuilder builderS = new CustomAlertDialogBuilder(getActivity());
                                builderS.setMessage(getString(R.string.msgSeguroIniciarServicio));
                                builderS.setIcon(R.mipmap.ic_launcher);
                                builderS.setPositiveButton(getString(R.string.msgConfirmar), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // item is final so this inner listener can read the chosen
                                        // mode. Item 0 maps to Location and item 1 to JoyStick360,
                                        // the codes passService later checks.
                                        if (item == 0) {
                                            // pushAds does not start the service itself. The
                                            // service is started in onActivityResult when
                                            // AdsActivity returns with ADS_CODE.
                                            pushAds("Location");
                                        } else if (item == 1) {
                                            pushAds("JoyStick360");
                                        }
                                    }
                                });
                                builderS.setNegativeButton(getString(R.string.msgCancelar), null);
                                builderS.setCanceledOnTouchOutside(false);
                                builderS.show();
                            }
                        });
                        builder.setCanceledOnTouchOutside(true);
                        builder.show();
                    } else {
                        Utiles.ToastShort(getActivity(), getString(R.string.msgSeleccionaUbicacionFalsa));
                    }
                }
            }
        });
        ImageView imgPlayRoute = view.findViewById(R.id.imgPlayRoute);
        imgPlayRoute.bringToFront();
        imgPlayRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: no points, fewer than two points, then a service
                // already running. Each has its own toast.
                if (listaMarker.isEmpty()) {
                    Utiles.ToastShort(getActivity(), getString(R.string.msgNoHayPatrulla));
                } else if (listaMarker.size() < 2) {
                    Utiles.ToastShort(getActivity(), getString(R.string.msgPuntosMinPatrular));
                } else {
                    if (Utiles.ServiceLocationRunning(getActivity()) || Utiles.ServicePatrolRunning(getActivity()) || Utiles.ServiceJoyStick360Running(getActivity()) || Utiles.ServiceNotificacionRunning(getActivity())) {
                        Utiles.ToastShort(getActivity(), getString(R.string.msgServicioYaIniciado));
                    } else {
                        // The first route point is saved as the starting location before the user
                        // confirms.
                        saveLocation((float) listaMarker.get(0).latitude, (float) listaMarker.get(0).longitude, 0, 0, 0);
                        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                        builder.setTitle(getString(R.string.msgPatrulla));
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setMessage(getString(R.string.msgSeguroIniciarPatrullaje));
                        builder.setPositiveButton(getString(R.string.msgConfirmar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The map is cleared so only the new line is drawn, and old
                                // navigation rows are deleted before PatrolTask writes the new
                                // stepped points. listaMarker is kept so PatrolTask can read it.
                                mapa.clear();
                                dbHelper.eliminaNavegacion();
                                PatrolTask patrolTask = new PatrolTask();
                                patrolTask.execute();
                                Utiles.ToastShort(getActivity(), getString(R.string.msgIniciandoRutas));
                            }
                        });
                        builder.setNegativeButton(getString(R.string.msgCancelar), null);
                        builder.setCanceledOnTouchOutside(false);
                        builder.show();
                    }
                }
            }
        });
        ImageView imgStop = view.findViewById(R.id.imgStop);
        imgStop.bringToFront();
        imgStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop is only offered when at least one service is running. Confirming stops all
                // four services, whichever one was started, and clears the map and the route.
                if (Utiles.ServiceLocationRunning(getActivity()) || Utiles.ServicePatrolRunning(getActivity()) || Utiles.ServiceJoyStick360Running(getActivity()) || Utiles.ServiceNotificacionRunning(getActivity())) {
                    CustomAlertDialogBuilder builderS = new CustomAlertDialogBuilder(getActivity());
                    builderS.setMessage(getString(R.string.msgSeguroDetenerServicio));
                    builderS.setIcon(R.mipmap.ic_launcher);
                    builderS.setPositiveButton(getString(R.string.msgConfirmar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            mapa.clear();
                            listaMarker.clear();
                            getActivity().stopService(intentLocation);
                            getActivity().stopService(intentPatrol);
                            getActivity().stopService(intentJoystick360);
                            getActivity().stopService(intentNotification);
                            Utiles.ToastShort(getActivity(), getString(R.string.msgServicioDetenido));
                        }
                    });
                    builderS.setNegativeButton(getString(R.string.msgCancelar), null);
                    builderS.setCanceledOnTouchOutside(false);
                    builderS.show();
                } else {
                    Utiles.ToastShort(getActivity(), getString(R.string.msgServicioYaDetenido));
                }
            }
        });
        mAdView = view.findViewById(R.id.adView);
        // The request marks the emulator and an id read from a string resource as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.banner_ad_unit_id))
                .build();
        mAdView.loadAd(adRequest);
        // Fetches the server version number off the main thread; DownloadTask with type UPDATE
        // compares it in onPostExecute.
        DownloadTask downloadTask = new DownloadTask(UPDATE);
        String url = "https://downloads.example/FakeGPS360/FakeGPSRun.txt";
        downloadTask.execute(url);
    }

    @Override
    public void onPause() {
        // The banner follows the fragment's lifecycle: paused here, resumed in onResume and
        // destroyed in onDestroy.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // googleApiClient is created in onCreateView, so this check assumes a view was created
        // before the fragment is destroyed.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Every start goes through AdsActivity. The code travels as the service extra and comes back
     * in onActivityResult, which expects the result code to be ADS_CODE.
     */
    public void pushAds(String code) {
        Intent intent = new Intent(getActivity(), AdsActivity.class);
        intent.putExtra("service", code);
        startActivityForResult(intent, ADS_CODE);
    }

    /**
     * Builds a straight path from origen to the given marker in fixed steps, saves it as
     * navigation points, draws it, places the fake-location marker at the target, and asks to
     * start with the code Navigation. origen has to be set by a location fix before this runs.
     */
    public void routeMap(Marker oMarker) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        PolylineOptions lineOptions = new PolylineOptions();
        LatLng destino = oMarker.getPosition();
        // The bearing is computed with the destination first and the origin second. Each step is
        // projected along this one bearing from the previous step.
        int bearing = Utiles.getBearing(destino, origen);
        double metros = Utiles.getDistance(origen, destino);
        double latitude = origen.latitude;
        double longitude = origen.longitude;
        // The loop runs for every i below metros / 2. For 7 meters, i takes 0, 1, 2 and 3, giving
        // four steps, each a new getDestination call from the last point with distance 0.002. For
        // 0 meters, the loop does not run at all.
        for (int i = 0; i < metros / 2; i++) {
            LatLng latlng = Utiles.getDestination(latitude, longitude, 0.002, bearing);
            latitude = latlng.latitude;
            longitude = latlng.longitude;
            points.add(latlng);
        }
        // When no step was produced, nothing is drawn, saved or started.
        if (!points.isEmpty()) {
            lineOptions.addAll(points);
            lineOptions.width(5);
            lineOptions.color(Color.BLACK);
            dbHelper.registraNavegacion(points);
            mapa.addPolyline(lineOptions);
            // The marker field is replaced here without removing the previous marker from the map.
            marker = mapa.addMarker(new MarkerOptions()
                    .position(destino)
                    .title(getString(R.string.msgUbicacionFake))
                    .snippet((float) destino.latitude + ", " + (float) destino.longitude)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_maps_place))
            );
            marker.showInfoWindow();
            // passService has no branch for Navigation, so once the ads screen returns, this code
            // starts only the notification service.
            pushAds("Navigation");
        }
    }

    //================================================================================

    private class PatrolTask extends AsyncTask<String, Void, ArrayList<LatLng>> {
        /**
         * Off the main thread, turns the route in listaMarker into evenly spaced points and stores
         * them with registraNavegacion; onPostExecute then draws them and asks to start the
         * patrol. The first point only sets the starting position. Each later point adds steps
         * from wherever the previous steps ended, heading toward that point.
         */
        @Override
        protected ArrayList<LatLng> doInBackground(String... url) {
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            double last_latitude = 0, last_longitude = 0;
            try {
                for (int j = 0; j < listaMarker.size(); j++) {
                    LatLng oLatLng = listaMarker.get(j);
                    // A latitude and longitude of zero mean there is no previous point yet, so the
                    // first route point only sets the start.
                    if (last_latitude != 0 && last_longitude != 0) {
                        int bearing = Utiles.getBearing(oLatLng, new LatLng(last_latitude, last_longitude));
                        double metros = Utiles.getDistance(oLatLng, new LatLng(last_latitude, last_longitude));
                        // Uses the same stepping rule as routeMap: for a 10 meter leg, i runs from
                        // 0 to 4, giving five steps of 0.002 along that leg's bearing. The next
                        // leg starts from the last step, not from the exact route point.
                        for (int i = 0; i < metros / 2; i++) {
                            LatLng latlng = Utiles.getDestination(last_latitude, last_longitude, 0.002, bearing);
                            last_latitude = latlng.latitude;
                            last_longitude = latlng.longitude;
                            points.add(latlng);
                        }
                    } else {
                        last_latitude = oLatLng.latitude;
                        last_longitude = oLatLng.longitude;
                    }
                }
                // The points are saved before returning, so the rows already exist when
                // onPostExecute asks to start the patrol.
                dbHelper.registraNavegacion(points);
            } catch (Exception e) {
                // Any failure is only logged, and the points gathered so far are still returned.
                Log.d(TAG_LOG, e.toString());
            }
            return points;
        }

        @Override
        protected void onPostExecute(ArrayList<LatLng> points) {
            PolylineOptions lineOptions = new PolylineOptions();
            // An empty list, for example a route whose legs are all zero length, draws nothing and
            // does not ask to start.
            if (!points.isEmpty()) {
                lineOptions.addAll(points);
                lineOptions.width(5);
                lineOptions.color(Color.BLACK);
                mapa.addPolyline(lineOptions);
                pushAds("Patrol");
            }
        }
    }

    //================================================================================

    private class DownloadTask extends AsyncTask<String, Void, String> {
        /**
         * One of PLACES, PLACES_DETAILS or UPDATE, set in the constructor and read in
         * onPostExecute.
         */
        private int downloadType = 0;

        public DownloadTask(int type) {
            downloadType = type;
        }

        /**
         * A failed download returns an empty string, so onPostExecute always receives non-null
         * text.
         */
        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = downloadUrl(url[0]);
            } catch (Exception e) {
                Log.d(TAG_LOG, e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // PLACES and PLACES_DETAILS pass the raw text to a ParserTask of the same type; UPDATE
            // reads the text as a version number.
            switch (downloadType) {
                case PLACES:
                    ParserTask placesParserTask = new ParserTask(PLACES);
                    placesParserTask.execute(result);
                    break;
                case PLACES_DETAILS:
                    ParserTask placeDetailsParserTask = new ParserTask(PLACES_DETAILS);
                    placeDetailsParserTask.execute(result);
                    break;
                case UPDATE:
                    // Only one to nine digits are accepted, so parseInt cannot overflow: the
                    // largest such value, 999999999, is below the int maximum of 2147483647. Empty
                    // or non-numeric text, including a failed download, is ignored without a
                    // message.
                    if (result.matches("\\d{1,9}")) {
                        final int versionServer = Integer.parseInt(result);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // A missing local version counts as 1, so a server value of 2 or more
                        // triggers the prompt on first run. For example, server 5 and local 1
                        // shows the download dialog.
                        int versionLocal = prefs.getInt(KEY_PREFS_VERSION, 1);
                        if (versionServer > versionLocal) {
                            Log.d(TAG_LOG, "VERSION POR ACTUALIZAR. " + versionServer);
                            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                            builder.setTitle(getString(R.string.app_name));
                            builder.setIcon(R.mipmap.ic_launcher);
                            builder.setMessage(getString(R.string.msgNuevaVersion));
                            builder.setPositiveButton(getString(R.string.msgDescargar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // versionServer is final so the click listener can pass it to
                                    // UpdateVersionWS as text.
                                    UpdateVersionWS oUpdateVersionWS = new UpdateVersionWS();
                                    oUpdateVersionWS.execute(String.valueOf(versionServer));
                                }
                            });
                            builder.setNegativeButton(getString(R.string.msgCancelar), null);
                            builder.setCanceledOnTouchOutside(false);
                            builder.show();
                        } else {
                            Log.d(TAG_LOG, "VERSION OK. " + versionServer);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Parses downloaded JSON off the main thread, using the place parser or the place-details
     * parser chosen by parserType. It then either fills the search list or moves to the chosen
     * place.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<HashMap<String, String>>> {
        int parserType = PLACES;

        public ParserTask(int type) {
            parserType = type;
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            // Stays null on any exception, including the JSONException that an empty string from a
            // failed download causes. onPostExecute checks for this null.
            List<HashMap<String, String>> places = null;
            try {
                JSONObject jObject = new JSONObject(jsonData[0]);
                switch (parserType) {
                    case PLACES:
                        PlaceJSONParser placeJsonParser = new PlaceJSONParser();
                        places = placeJsonParser.parse(jObject);
                        break;
                    case PLACES_DETAILS:
                        PlaceDetailsJSONParser placeDetailsJsonParser = new PlaceDetailsJSONParser();
                        places = placeDetailsJsonParser.parse(jObject);
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG_LOG, e.toString());
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            switch (parserType) {
                case PLACES:
                    // Each map's description entry is shown as a plain one-line row. The maps stay
                    // in the adapter so the item click can read their reference entry.
                    if (result != null) {
                        String[] from = new String[]{"description"};
                        int[] to = new int[]{android.R.id.text1};
                        SimpleAdapter adapter = new SimpleAdapter(getActivity().getBaseContext(), result, android.R.layout.simple_list_item_1, from, to);
                        listViewGooglePlaces.setAdapter(adapter);
                    }
                    break;
                case PLACES_DETAILS:
                    if (result != null && !result.isEmpty()) {
                        // Only the first result is used, and its lat and lng strings have to parse
                        // as doubles.
                        HashMap<String, String> hm = result.get(0);
                        double latitude = Double.parseDouble(hm.get("lat"));
                        double longitude = Double.parseDouble(hm.get("lng"));
                        vueloGPS(latitude, longitude);
                    }
                    break;
            }
        }
    }

    //================================================================================

    public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * A single view, inflated once per adapter, is reused and filled in again for every marker
         * that is shown.
         */
        private final View view;

        MyInfoWindowAdapter() {
            // Inflated with a null parent because the map draws the view itself.
            view = getActivity().getLayoutInflater().inflate(R.layout.map_content_activity, null);
        }

        // Este metodo define el contenido
        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = view.findViewById(R.id.title);
            TextView tvSnippet = view.findViewById(R.id.snippet);
            tvTitle.setText(marker.getTitle());
            tvSnippet.setText(marker.getSnippet());
            return view;
        }

        // Este metodo define la ventana principal
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null makes the map keep its default frame and place the view from
            // getInfoContents inside it.
            return null;
        }
    }

    //================================================================================

    public class UpdateVersionWS extends AsyncTask<String, String, Integer> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute; progress updates arrive in
         * between.
         */
        ProgressDialog progressDialog;

        /**
         * Before the download starts, shows a horizontal bar from 0 to 100 on the main thread; the
         * user cannot cancel it.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.msgPorfavorEspera));
            progressDialog.setMessage(getString(R.string.msgDescargando));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        /**
         * Downloads the package file into the app's external downloads folder, publishes percent
         * progress, then opens the system installer and stores the server version as the local
         * version. Any failure deletes the partial file and shows a long toast on the main thread.
         */
        @Override
        protected Integer doInBackground(String... version) {
            try {
                // Parsed first, so a non-numeric argument fails before any connection is opened.
                int versionServer = Integer.parseInt(version[0]);
                URL url = new URL("https://downloads.example/FakeGPS360/FakeGPSRun.apk");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                String PATH = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "FakeGPSRun.apk");
                // Any old copy is deleted so the stream always writes a new file.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[1024];
                int count = 0;
                long total = 0;
                int lengthOfFile = urlConnection.getContentLength();
                while ((count = is.read(buffer)) != -1) {
                    total += count;
                    // total is a long, so total * 100 cannot overflow for large files. With 512000
                    // of 1024000 bytes read, this publishes 50.
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(PATH + "FakeGPSRun.apk")), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started from the host activity with INSTALL_CODE. This class's onActivityResult
                // sets the stored version back to 1 when that install is cancelled.
                getActivity().startActivityForResult(intent, INSTALL_CODE);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
                // The version is stored right after the installer is launched, without waiting for
                // it to finish. The INSTALL_CODE branch reverses this on cancel.
                prefsPrivateEditor.putInt(KEY_PREFS_VERSION, versionServer);
                prefsPrivateEditor.commit();
            } catch (Exception ex) {
                String PATH = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "FakeGPSRun.apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // doInBackground runs off the main thread, so the toast is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Utiles.ToastLong(getActivity(), "Descarga Fallida");
                    }
                });
                Log.d(TAG_LOG, ex.toString());
            }
            // Always returns null; onPostExecute only uses the call to close the dialog.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Each published value is the percent string built in doInBackground.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(Integer integer) {
            progressDialog.dismiss();
        }

    }

    //================================================================================

    private String downloadUrl(String strUrl) throws IOException {
        // Reads the whole response body line by line and joins the lines with no separator, which
        // works for the one-line version text and for JSON. Errors inside the try block are logged
        // and the result stays an empty string.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            Log.d(TAG_LOG, e.toString());
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }
        return data;
    }

    //================================================================================

    public boolean validaGooglePlayServices() {
        // Only SUCCESS returns true. A required update or any other code is logged and treated as
        // unavailable, which stops loadMap at its first check.
        boolean results = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(TAG_LOG, "Google Play Services Ok");
            results = true;
        } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Log.d(TAG_LOG, "Google Play Services Update");
        } else {
            Log.d(TAG_LOG, "Google Play Services Fail");
        }
        return results;
    }

    /**
     * Moves the fake location to the given coordinates: removes the old marker, centres the camera
     * at zoom 15, adds the new marker and saves the point. It is used by the flight dialog, the
     * favourite result and the place-details result.
     */
    public void vueloGPS(double latitude, double longitude) {
        LatLng latLng = new LatLng(latitude, longitude);
        // The old marker is removed even when the map is not ready. In that case no new marker is
        // added and nothing is saved.
        if (marker != null) {
            marker.remove();
        }
        if (mapa != null) {
            mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            marker = mapa.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(getString(R.string.msgUbicacionFake))
                    .snippet((float) latLng.latitude + ", " + (float) latLng.longitude)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_maps_place))
            );
            marker.showInfoWindow();
            // Saving here as well means every way of choosing a point leaves the same preference
            // values as a map tap.
            saveLocation((float) latLng.latitude, (float) latLng.longitude, 0, 0, 0);
        }
    }

    //================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before the super call so this fragment's items are added to the host's menu.
        inflater.inflate(R.menu.flight, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Flight asks for typed coordinates. The text is only parsed and passed to vueloGPS
            // when both fields are filled in and Utiles.isCoordinates accepts them.
            case R.id.Flight:
                LayoutInflater inflaterF = getActivity().getLayoutInflater();
                final View layout = inflaterF.inflate(R.layout.vuelo_content_activity, null);
                final EditText txtLatitud = layout.findViewById(R.id.txtLatitud);
                final EditText txtLongitud = layout.findViewById(R.id.txtLongitud);
                CustomAlertDialogBuilder builderF = new CustomAlertDialogBuilder(getActivity());
                builderF.setTitle(getString(R.string.msgCoordenadas));
                builderF.setView(layout);
                builderF.setIcon(R.mipmap.ic_launcher);
                builderF.setPositiveButton(getString(R.string.msgConfirmar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        if (txtLatitud.getText().toString().equals("")) {
                            txtLatitud.requestFocus();
                            txtLatitud.startAnimation(animationShake);
                            Utiles.ToastShort(getActivity(), getString(R.string.msgLatitudRequerido));
                        } else if (txtLongitud.getText().toString().equals("")) {
                            txtLongitud.requestFocus();
                            txtLongitud.startAnimation(animationShake);
                            Utiles.ToastShort(getActivity(), getString(R.string.msgLongitudRequerido));
                        } else {
                            if (!Utiles.isCoordinates(txtLatitud.getText().toString(), txtLongitud.getText().toString())) {
                                Utiles.ToastShort(getActivity(), getString(R.string.msgCoordenadasInvalidas));
                            } else {
                                dialog.dismiss();
                                // isCoordinates has already accepted both strings, so parseDouble
                                // is expected to succeed here.
                                vueloGPS(Double.parseDouble(txtLatitud.getText().toString()), Double.parseDouble(txtLongitud.getText().toString()));
                            }
                        }
                    }
                });
                builderF.setNegativeButton(getString(R.string.msgCancelar), null);
                builderF.setCanceledOnTouchOutside(false);
                builderF.show();
                break;
            case R.id.Favorite:
                // The favourite and route pickers are started for a result, and their replies are
                // matched by the result codes FAVORITE_CODE or RUTA_CODE in onActivityResult.
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivityForResult(intent, FAVORITE_CODE);
                break;
            case R.id.Ruta:
                Intent intentR = new Intent(getActivity(), RutaActivity.class);
                startActivityForResult(intentR, RUTA_CODE);
                break;
            case R.id.GooglePlace:
                LayoutInflater inflaterGP = getActivity().getLayoutInflater();
                final View layoutGP = inflaterGP.inflate(R.layout.google_places_content_activity, null);
                // Stored in fields rather than local variables so ParserTask can fill the list
                // once the search download finishes.
                txtGooglePlaces = layoutGP.findViewById(R.id.txtGooglePlaces);
                listViewGooglePlaces = layoutGP.findViewById(R.id.listViewGooglePlaces);
                CustomAlertDialogBuilder builderGP = new CustomAlertDialogBuilder(getActivity());
                builderGP.setTitle(getString(R.string.msgGooglePlaces));
                builderGP.setView(layoutGP);
                builderGP.setIcon(R.mipmap.ic_launcher);
                builderGP.setPositiveButton(getString(R.string.msgBuscar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Animation animationShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        if (txtGooglePlaces.getText().toString().equals("")) {
                            txtGooglePlaces.requestFocus();
                            txtGooglePlaces.startAnimation(animationShake);
                            Utiles.ToastShort(getActivity(), getString(R.string.msgLugarRequerido));
                        } else {
                            try {
                                DownloadTask placesDownloadTask = new DownloadTask(PLACES);
                                // The search text is URL-encoded as UTF-8 before Utiles builds the
                                // autocomplete URL. UTF-8 is always supported, so the catch block
                                // is not expected to run.
                                String url = Utiles.getAutoCompleteUrl(URLEncoder.encode(txtGooglePlaces.getText().toString(), "UTF-8"));
                                placesDownloadTask.execute(url);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                builderGP.setCanceledOnTouchOutside(true);
                // show returns the dialog so the list click can dismiss it.
                final AlertDialog dialogGP = builderGP.show();
                // Picking a suggestion closes the dialog and downloads that place's details using
                // its reference entry. ParserTask then parses them and calls vueloGPS.
                listViewGooglePlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogGP.dismiss();
                        SimpleAdapter adapter = (SimpleAdapter) parent.getAdapter();
                        HashMap<String, String> hm = (HashMap<String, String>) adapter.getItem(position);
                        DownloadTask placeDetailsDownloadTask = new DownloadTask(PLACES_DETAILS);
                        String url = Utiles.getPlaceDetailsUrl(hm.get("reference"));
                        placeDetailsDownloadTask.execute(url);
                    }
                });
                break;
        }
        // The super result is always returned, including for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in this order: first on requestCode for screens that only need a reload, then on
     * resultCode for the favourite, route and ads screens, and last on INSTALL_CODE. Because
     * ACTIVATION_DEVELOPER equals NAVIGATION, returning from developer settings also reloads the
     * map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVATION_LOCATION) {
            loadMap();
        } else if (requestCode == NAVIGATION) {
            loadMap();
        } else if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            loadMap();
        } else if (resultCode == FAVORITE_CODE) {
            // A favourite reply carries float extras, and a missing extra defaults to 0.
            float latitud = data.getFloatExtra("latitud", 0);
            float longitud = data.getFloatExtra("longitud", 0);
            vueloGPS(latitud, longitud);
        } else if (resultCode == RUTA_CODE) {
            int idRuta = data.getIntExtra("idRuta", 0);
            // A stored route replaces the current one: the map, the point list and the navigation
            // rows are cleared, then each point is redrawn with its number.
            List<Ruta> lista = dbHelper.listaRutaById(idRuta);
            if (!lista.isEmpty()) {
                mapa.clear();
                listaMarker.clear();
                dbHelper.eliminaNavegacion();
                for (Ruta item : lista) {
                    LatLng latLng = new LatLng(item.latitud, item.longitud);
                    listaMarker.add(latLng);
                    // Numbers follow list order, so the nth point of the stored route gets label
                    // n, the same numbering long-presses use.
                    Bitmap bmp = Utiles.drawTextToBitmap(getActivity(), R.drawable.ic_map_marker, String.valueOf(listaMarker.size()));
                    Marker marker = mapa.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(getString(R.string.msgPunto) + " " + listaMarker.size())
                            .snippet((float) latLng.latitude + ", " + (float) latLng.longitude)
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                            .anchor(0.5f, 0.5f));
                    marker.showInfoWindow();
                }
                // The camera ends on the last stored point at zoom 15.
                LatLng latLng = new LatLng(lista.get(lista.size() - 1).latitud, lista.get(lista.size() - 1).longitud);
                mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        } else if (resultCode == ADS_CODE) {
            String code = data.getStringExtra("service");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean developerMode = false;
            boolean isRoot = prefs.getBoolean(KEY_PREFS_ROOT, false);
            // Below M, the stored root flag on its own is enough; otherwise Utiles.isMockLocation
            // has to return true. Only then is the requested service started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isRoot) {
                developerMode = true;
            } else if (Utiles.isMockLocation(getActivity())) {
                developerMode = true;
            }
            if (developerMode) {
                passService(code);
            } else {
                CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(getActivity());
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.msgActivarUbicacionFalsa));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton(getString(R.string.msgAceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Opens developer settings with ACTIVATION_DEVELOPER. On return the map
                        // reloads, and the user has to press play again.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        startActivityForResult(intent, ACTIVATION_DEVELOPER);
                    }
                });
                builder.setCanceledOnTouchOutside(false);
                builder.setCancelable(false);
                builder.show();
            }
        } else if (requestCode == INSTALL_CODE) {
            // A cancelled install sets the stored version back to 1, so the next UPDATE check
            // offers the download again.
            if (resultCode == Activity.RESULT_CANCELED) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
                prefsPrivateEditor.putInt(KEY_PREFS_VERSION, 1);
                prefsPrivateEditor.commit();
            }
        }
    }

    /**
     * Starts the service named by code (Location, JoyStick360 or Patrol), then always starts the
     * notification service, moves the task to the background and shows a toast. Codes are compared
     * exactly, so any other value starts only the notification service.
     */
    public void passService(String code) {
        if (code.equals("Location")) {
            getActivity().startService(intentLocation);
        } else if (code.equals("JoyStick360")) {
            getActivity().startService(intentJoystick360);
        } else if (code.equals("Patrol")) {
            getActivity().startService(intentPatrol);
        }
        getActivity().startService(intentNotification);
        getActivity().moveTaskToBack(true);
        Utiles.ToastShort(getActivity(), getString(R.string.msgServicioIniciado));
    }

    public void saveIntents() {
        // Casts the host to MenuActivity, so attaching this fragment to any other activity throws
        // a ClassCastException here.
        MenuActivity activity = (MenuActivity) getActivity();
        activity.saveIntents(intentLocation, intentPatrol, intentJoystick360, intentNotification);
    }
}
