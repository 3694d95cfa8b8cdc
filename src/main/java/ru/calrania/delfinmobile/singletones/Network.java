/*
 * Holds process-wide network settings as mutable static fields. These include the server host and
 * port used to build REST URLs, a shared Volley request queue, a retry policy with a 60-second
 * timeout, and slots for an HTTP server and a photo sender. Preferences loads and saves the host
 * and port.
 */
package ru.calrania.delfinmobile.singletones;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;

import ru.calrania.delfinmobile.httpserver.MyHTTPServer;
import ru.calrania.delfinmobile.utils.DefectivePhotosSender;

public class Network {

    public static final String DATABASE_NAME = "base.db";    //Имя файла базы данных
    public static final int DATABASE_VERSION = 1;            //Версия базы данных

    public static String baseUrl = "203.0.113.10";
    public static Integer port = 3145;
    public static RequestQueue requestQueue = null;

    public static RetryPolicy retryPolicy = new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);// Set request over 60 seconds (instead of the default of 2.5)

    public static String getUrlPort() { return baseUrl + ":" + port; }

    public static String getRESTLink(String resource) { return "http://" + getUrlPort() + "/wms/restservice/" + resource; }

    public static MyHTTPServer httpServer = null;

    public static DefectivePhotosSender defectivePhotosSender = null;
}
