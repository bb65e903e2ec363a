/*
 * Loads objects from the travel API over HttpURLConnection, one request per call. The URL is built
 * from the base URL, the schema's path for the request's class, an optional id segment, the
 * caller's query, then the config's credentials and codes. A request with a body sends it as UTF-8
 * JSON with the request's method. The status decides between the input and error stream. Answers
 * of 400 or more, and any I/O, JSON or runtime failure, come back as a SyncError carrying the
 * status (0 if none was read). A good answer is parsed as a JSON array, one object per element.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.nortavel.ormsync.error.SyncError;
import me.nortavel.ormsync.model.OrmObject;
import me.nortavel.ormsync.source.DataSource;
import me.nortavel.ormsync.sync.Request;
import nl.selvoto.travelguide.R;

/**
 * The travel API over HTTP. The base URL is the string resource api_url unless the default
 * preferences hold "api_url"; each request carries the config's client, secret, version, agency
 * and operator. Answers are JSON arrays of the request's class.
 */
public class TravelguideSource implements DataSource {

    private final Context context;
    private final TravelguideConfig config;

    public TravelguideSource(Context context, TravelguideConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public <T extends OrmObject> List<T> load(Request<T> request) throws SyncError {
        // Read on every call, so a changed "api_url" preference takes effect on the next request
        // without a restart.
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_url", context.getString(R.string.api_url));
        Uri.Builder uri = Uri.parse(baseUrl).buildUpon()
                .appendEncodedPath(config.getSchema(context).getPath(request.getObjectClass()));
        // A negative id means no id segment; for example id 42 with path "stops" gives
        // <base>/stops/42.
        if (request.getObjectId() >= 0) {
            uri.appendPath(String.valueOf(request.getObjectId()));
        }
        // A null query adds nothing; otherwise its pairs come before the fixed parameters and are
        // encoded by Uri.Builder.
        if (request.getQuery() != null) {
            for (Map.Entry<String, String> parameter : request.getQuery().entrySet()) {
                uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        uri.appendQueryParameter("api", config.getApi())
                .appendQueryParameter("api_secret", config.getApiSecret())
                .appendQueryParameter("api_version", config.getApiVersion())
                .appendQueryParameter("agency", config.getAgencyCode())
                .appendQueryParameter("operator", config.getOperatorCode());

        // Stays 0 if the failure happens before a response code is read, such as a connect
        // timeout.
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            // 15 seconds each for connecting and for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(request.getMethod());
            // Only requests with a body switch to output mode; the body is the object's JSON text
            // encoded as UTF-8.
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(request.getBody().toJson().toString().getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            // Statuses of 400 or more are read from the error stream, since the input stream
            // throws for them.
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // The error body is kept in the SyncError with its status.
            if (status >= 400) {
                throw new SyncError(status, body);
            }
            // The body must be a JSON array; an object or empty text throws JSONException and so
            // becomes a SyncError.
            JSONArray array = new JSONArray(body);
            List<T> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(OrmObject.fromJson(array.getJSONObject(i), request.getObjectClass()));
            }
            return result;
        } catch (IOException | JSONException | RuntimeException e) {
            throw new SyncError(status, e.toString());
        }
    }

    /**
     * Reads the whole stream in 8 KB chunks and decodes it as UTF-8; a null stream, which
     * getErrorStream can return, gives an empty string.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
