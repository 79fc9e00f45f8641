/*
 * Runs one HTTP request on a background thread and reports its progress and result back through an
 * Android Handler. Calling get, post, put or delete stores the request in the fields and queues
 * this object with the ConnectionManager singleton, which later starts a thread that calls run.
 * That method sends DID_START, executes the request, and then sends either DID_SUCCEED, carrying
 * the body string with status code and content type in a Bundle, or DID_ERROR, carrying the
 * exception. Afterwards it reports itself completed so that the next queued request can start.
 */
package com.zendelia.sdk.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpConnection implements Runnable
{
  public static final int DID_START = 0;
  public static final int DID_ERROR = 1;
  public static final int DID_SUCCEED = 2;
  public static final String KEY_STATUSCODE = "statuscode_key";
  public static final String KEY_CONTENTTYPE = "contenttype_key";

  /**
   * Read timeout in milliseconds, applied through setSoTimeout.
   */
  public static final int SOCKET_TIMEOUT = 25000;
  private final Handler handler;
  private HttpClient client;
  private String url;
  private int method;
  private String data;

	/**
	 * A Handler built with no arguments is bound to the looper of the calling thread, so the
	 * messages are delivered back on that thread.
	 */
	public HttpConnection() {
		this(new Handler());
	}

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The fields must be set before push, because push may start the thread that reads them at
	 * once.
	 */
	public void create(int method, String url, String data) {
		this.method = method;
		this.url = url;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	public void get(String url) {
		create(0, url, null);
	}

	public void post(String url, String data) {
		create(1, url, data);
	}

	public void put(String url, String data) {
		create(2, url, data);
	}

	public void delete(String url) {
		create(3, url, null);
	}

	@Override
	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		client = new DefaultHttpClient();
		client.getParams().setParameter("http.protocol.handle-redirects", true);
		HttpConnectionParams.setSoTimeout(client.getParams(), SOCKET_TIMEOUT);
		try {
			HttpResponse response = null;
			// 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
			switch (method) {
				// An unknown method code leaves response null, so handleResponse throws and the
				// catch reports DID_ERROR.
				case 1:
					HttpPost post = new HttpPost(url);
					post.setEntity(new StringEntity(data));
					response = client.execute(post);
					break;
				case 2:
					HttpPut put = new HttpPut(url);
					put.setEntity(new StringEntity(data));
					response = client.execute(put);
					break;
				case 3:
					response = client.execute(new HttpDelete(url));
					break;
				case 0:
					response = client.execute(new HttpGet(url));
					break;
			}
			handleResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}
		// Both steps run after success and after error alike, so the ConnectionManager slot is
		// always freed for the next pending task.
		client.getConnectionManager().shutdown();
		ConnectionManager.getInstance().markTaskCompleted(this);
	}

	private void handleResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		String responseString = "";
		Bundle bundle = new Bundle();

		// With no entity the body stays "" and the bundle gets no content type.
		if (entity != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),
					"UTF-8"), 8);
			// read as it came, line breaks included
			char[] buffer = new char[8192];
			int count;
			try {
				while ((count = reader.read(buffer)) != -1) {
					responseString += new String(buffer, 0, count);
				}
			} finally {
				reader.close();
			}

			// Store the content type
			if (entity.getContentType() != null) {
				bundle.putString(KEY_CONTENTTYPE, entity.getContentType().getValue());
			}
		}

		// send handler message

		Message msg = Message.obtain(handler, DID_SUCCEED, responseString);

		// set a bundle with the status code
		if (response.getStatusLine() != null) {
			// Without a status line the bundle carries no status code key.
			bundle.putInt(KEY_STATUSCODE, response.getStatusLine().getStatusCode());
		}
		msg.setData(bundle);

		handler.sendMessage(msg);
	}
}
