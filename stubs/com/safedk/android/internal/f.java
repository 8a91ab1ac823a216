// Stand-in for the monitoring runtime's stream wrapper: follows a response body stream and its connection.
package com.safedk.android.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class f extends FilterInputStream {
    private HttpURLConnection connection;
    private boolean released;

    public f(InputStream in) {
        super(in);
    }

    /** Ties the stream to its connection. */
    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** Releases the stream when its connection is dropped. */
    public void a() throws IOException {
        released = true;
        connection = null;
        close();
    }

    public boolean isReleased() {
        return released;
    }
}
