package com.melratia.fullsongwalkeraladin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host and port, and
 * hands the parsed status to its Listener; null when the server does not answer with one.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        try {
            URL statusUrl = new URL(new URL(streamUrls[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // The servers answer browsers with the page; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1 && body.size() < 16384) {
                    body.write(buffer, 0, count);
                }
                return ShoutcastInfo.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfoLoaded(info);
    }
}
