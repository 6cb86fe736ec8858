/*
 * Runs one API request on a worker thread and reports it by broadcast. execute() tags the result
 * with the built URL, checks the network, fetches the response body, parses it into the request's
 * response class, copies the error state onto the result, calls prepare, and broadcasts the result
 * under action 3 as extra_object. Each stage after the network check runs only while error is
 * still ErrorType.NONE, so the first failure decides the reported error. Interrupt checks use
 * Thread.interrupted(), which clears the flag, so an interrupt seen at one check skips that step
 * and later checks see it cleared.
 */
package cn.raltelio.market.util.result;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltelio.market.R;
import cn.raltelio.market.util.broadcast.BroadcastReceiverHelper;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.RequestTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ServerRequestTask extends TaskThread {
    private Context context;
    private ApiRequest request;
    private RequestTask result;

    public ServerRequestTask(Context context, ApiRequest request, RequestTask result) {
        this.context = context;
        this.request = request;
        this.result = result;
    }

    /**
     * Skips the broadcast if the thread was interrupted; this check also clears the flag.
     */
    private void sendResult(RequestTask result) {
        if (!Thread.interrupted()) {
            Intent intent = new Intent(BroadcastReceiverHelper.buildAction(context, 3));
            intent.putExtra("extra_object", result);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Opens the connection with 30-second connect and read timeouts, no redirect following and no
     * caching; for request type 2 it sends the form-encoded query as a UTF-8 POST body. Any status
     * other than 200, including a redirect that is not followed, throws IOException. The body is
     * read line by line and each line gets a trailing newline, so a CRLF-separated body comes back
     * with LF separators and a final LF. The stream and connection are closed in finally on every
     * path.
     */
    private String fetchResponse() throws IOException {
        String urlStr = buildUrl();
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // Request type 2 posts the query to the base URL
            if (request.getRequestType() == 2) {
                urlStr = request.getBaseUrl() + request.getPath();
            }

            Log.e("urlStr", urlStr + "");

            URL apiUrl = new URL(urlStr);
            connection = (HttpURLConnection) apiUrl.openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (request.getRequestType() == 2) {
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            connection.connect();

            if (request.getRequestType() == 2) {
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                String data = request.buildQuery();
                writer.write(data);
                writer.flush();
                writer.close();
            }

            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                inputStream = connection.getInputStream();
            } else {
                throw new IOException();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String line = null;
            StringBuffer sb = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            return sb.toString();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String buildUrl() throws UnsupportedEncodingException {
        return request.buildUrl(context);
    }

    @Override
    protected void execute() {
        String url = "";
        // If building the URL throws, the tag stays unset and execution goes on; fetchResponse
        // builds it again, and since UnsupportedEncodingException is an IOException, that failure
        // is reported as SERVER_NO_RESPONSE.
        try {
            url = request.buildUrl(context);
            result.setTag(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (!DeviceUtils.isNetworkAvailable(context)) {
            error = ErrorType.NETWORK_NOT_OPEN;
            errorMessage = context.getString(R.string.unavailable_network);
        }

        String response = "";
        if (error == ErrorType.NONE) {
            try {
                if (!Thread.interrupted()) {
                    response = fetchResponse();
                    Log.e("response", response + "$$");
                    result.setBody(response);
                }
            } catch (IOException e) {
                error = ErrorType.SERVER_NO_RESPONSE;
                errorMessage = context.getString(R.string.service_exception);
                e.printStackTrace();
            }
        }

        if (error == ErrorType.NONE) {
            // Any exception from parsing, not only an IO failure, maps to SERVER_DATA_EXCEPTION.
            try {
                if (!Thread.interrupted()) {
                    result.parseResponse(request.getResponseClass(), response);
                }
            } catch (Exception e) {
                error = ErrorType.SERVER_DATA_EXCEPTION;
                errorMessage = context.getString(R.string.service_data_exception);
                e.printStackTrace();
            }
        }
        // The error and its message are set on every path, including success.
        result.setError(error);
        result.setErrorMessage(errorMessage);

        // Failures in prepare are only logged and do not change the error already copied to the
        // result.
        try {
            if (!Thread.interrupted()) {
                result.prepare(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendResult(result);
    }

    /**
     * Returns the same object that execute() fills, so its contents are complete only after
     * execute() has run.
     */
    public RequestTask getResult() {
        return result;
    }
}
