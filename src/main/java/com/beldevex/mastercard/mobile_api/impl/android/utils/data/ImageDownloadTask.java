/*
 * Fetches one URI over HTTP and stores the response body in the manager's cache under the given
 * key. It reports success as a Boolean, so AndroidDataManager can wait on it as a Future. Each
 * task builds and shuts down its own client.
 */
package com.beldevex.mastercard.mobile_api.impl.android.utils.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class ImageDownloadTask implements Callable<Boolean> {

	final AndroidDataManager manager;

	final URI uri;

	final String cacheKey;

	ImageDownloadTask(AndroidDataManager manager, URI uri, String cacheKey) {
		this.manager = manager;
		this.uri = uri;
		this.cacheKey = cacheKey;
	}

	private Boolean download() throws Exception {
		HttpClient httpClient = null;
		try {
			HttpGet request = new HttpGet(this.uri);

		    httpClient = new DefaultHttpClient();
		    HttpParams httpParameters = httpClient.getParams();
		    // Both the connect and the socket read timeouts are 13000 ms, so each step fails after
		    // 13 seconds without progress.
		    HttpConnectionParams.setConnectionTimeout(httpParameters, 13000);
		    HttpConnectionParams.setSoTimeout(httpParameters, 13000);
		    HttpResponse response = httpClient.execute(request);
		    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    // The buffered entity holds the whole body in memory before it is copied again
			    // into imageData.
			    BufferedHttpEntity physicalResponse = new BufferedHttpEntity(response.getEntity());

			    InputStream imageStream = physicalResponse.getContent();

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte buf[] = new byte[512];
				int c;
				while ((c = imageStream.read(buf)) != -1) {
					out.write(buf, 0, c);
				}
				byte[] imageData = out.toByteArray();

				this.manager.storeData(cacheKey, imageData);

				imageStream.close();
				physicalResponse.consumeContent();
				return true;
		    } else {
				// Only a 200 status counts; other responses are drained and the task returns
				// false.
				response.getEntity().consumeContent();
		    }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Shutting down in finally releases the client's connections on every path,
				// including thrown exceptions.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return false;
	}

	@Override
	public Boolean call() throws Exception {
		return this.download();
	}
}
