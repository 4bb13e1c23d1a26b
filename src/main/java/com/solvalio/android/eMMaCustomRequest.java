/*
 * Sends one form-encoded POST to the web service on a background thread and hands the outcome back
 * on the UI thread. doInBackground builds the URL from the service base plus the operation
 * parameter and encodes the remaining parameters. It turns every failure into a string starting
 * with TIME_OUT. onPostExecute stores the response in the request details and calls
 * eMMaBaseSDK.onRemoteCallFailed or onRemoteCallComplete, depending on that prefix.
 */
package com.solvalio.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class eMMaCustomRequest extends AsyncTask<String, Void, String>{
    
    /**
     * Priority applied to the worker thread at the start of doInBackground.
     */
    int priorityThread;
    /**
     * Carries the webservice id, tag and parameters; onPostExecute writes the response back into
     * it.
     */
    eMMaRequestDetails details;
    Context context;
    Map<String, Object> userInfo;
    private final static String keMMaWebservicesErrorURL = "https://api.analytics.example/api/errors/ErrorsWS.php";
    
    eMMaCustomRequest(Context context, eMMaRequestDetails erd, Map<String, Object> extras, int priority) {
        details = erd;
        userInfo = extras;
        priorityThread = priority;
        this.context = context;
    }
    
    @Override
    protected String doInBackground(String... data) {
        // Without a thread id, Process.setThreadPriority changes the calling thread, which here is
        // the AsyncTask worker.
        android.os.Process.setThreadPriority(priorityThread);
        
        String url = eMMaBaseSDK.getInstance().getWebServiceURL();
        
        // Error reports go to their own endpoint
        if (details.idws == eMMaBaseSDK.kErrorWebservice) 
            url = keMMaWebservicesErrorURL;

        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 15000;
        // A read that stalls past the 15-second socket timeout raises SocketTimeoutException,
        // which is reported below as TIME_OUT STE.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 15000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // HTTPS on port 443 goes through eMMaSSLSocketsFactory; plain HTTP uses port 80.
        schReg.register(new Scheme("https", new eMMaSSLSocketsFactory(), 443));
        // A new single-connection manager and client are built for every request, and the
        // manager is shut down once the answer is read.
        SingleClientConnManager conMgr = new SingleClientConnManager(httpParameters, schReg);

        DefaultHttpClient client = new DefaultHttpClient(conMgr, httpParameters);

        // The operation value is appended to the URL and is kept out of the form body below; with
        // no operation, the base URL is used as is.
        if (details.parameters.containsKey("operation"))
            url += details.parameters.get("operation");

        HttpPost httpost = new HttpPost(url);
        BasicResponseHandler handler = new BasicResponseHandler();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // This log line lists every parameter, including operation and null values that are not
        // sent.
        String paramsString = "APICall: " + details.parameters.get("operation") + " - ";

        try{
            for(Map.Entry<String, String> entry : details.parameters.entrySet()) {
                String entrKey = entry.getKey();
                String entrVal = entry.getValue();

                paramsString += entrKey + ": " + entrVal + "; ";
                try{
                    // Skips operation and null values, so only real form fields are encoded.
                    if (!entrKey.equals("operation") && entry.getValue() != null)
                        nameValuePairs.add(new BasicNameValuePair(entrKey, entrVal));
                }catch (Exception e){
                	eMMaBaseSDK.Log("Error sending parametre:" + entrKey + " value:" + entrVal + " to method " + details.parameters.get("operation"));
                }
            }
        }catch (Exception ex){
        	eMMaBaseSDK.Log("Error preparing parametres to call method: " + details.parameters.get("operation"));
        }

        try {
            // Encoded as application/x-www-form-urlencoded in UTF-8.
            httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (Exception e1) {
            e1.printStackTrace();
            eMMaBaseSDK.Log("Error sending parametres to method: " + details.parameters.get("operation"));
        }

        // Imprimir en consola la llamada que se envió
        eMMaBaseSDK.Log(paramsString);

        String respuesta = "";
        // BasicResponseHandler returns the body as a string and throws HttpResponseException, a
        // ClientProtocolException, for status 300 or above. An HTTP error status therefore becomes
        // TIME_OUT CPE.
        try {
            //solicita respuesta
            respuesta = client.execute(httpost, handler);
        } catch (UnknownHostException e) {
            // Each failure is tagged with TIME_OUT plus a short code for the exception type; only
            // the prefix matters to onPostExecute.
            respuesta = "TIME_OUT UHE";
            Log.d("WebServiceManager", "UnknownHostException " + e.getMessage());
        } catch (SocketTimeoutException e) {
            respuesta = "TIME_OUT STE";
            Log.d("WebServiceManager", "SocketTimeoutException " + e.getMessage());
        } catch (ClientProtocolException e) {
            respuesta = "TIME_OUT CPE";
            Log.d("WebServiceManager", "ClientProtocolException "+ e.getMessage());
        } catch (SocketException e) {
            respuesta = "TIME_OUT SE";
            Log.d("WebServiceManager", "SocketException "+ e.getMessage());
        } catch (IOException e) {
            respuesta = "TIME_OUT IOE";
            Log.d("WebServiceManager", "IOException "+ e.getMessage());
        } catch (Exception e) {
            respuesta = "TIME_OUT EX";
            Log.d("WebServiceManager", "IOException "+ e.getMessage());
            e.printStackTrace();
        }
        // Reached after success and after every caught failure, so the connection is always
        // released.
        conMgr.shutdown();

        // An answer with no body (such as 204) is handed on as an empty response.
        return respuesta != null ? respuesta : "";
    }
    
    @Override
    protected void onPostExecute(String response) {
        details.response = response;

        // Any response beginning with TIME_OUT, even a server body, is routed as a failure; an
        // empty response counts as success.
        if (response.startsWith("TIME_OUT"))
            eMMaBaseSDK.onRemoteCallFailed(this);
        else
            eMMaBaseSDK.onRemoteCallComplete(context, this);
    }
    
    @Override
    public String toString() {
        
        // Identifies the request by webservice id and tag only.
        return "Request (ID=" + details.idws + ") (TAG=" + details.tag + ")";
    }
}
