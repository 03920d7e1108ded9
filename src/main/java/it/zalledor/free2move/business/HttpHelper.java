/*
 * Sends requests to web services over Apache HttpClient and returns the raw response text or
 * parsed JSON. send either POSTs the JSON parameters to a derived "...Post" endpoint, or does a
 * GET with the parameters URL-encoded in the query string. postJson posts to the given URL as it
 * is and parses the reply. Both paths read the body through readStream, and most failures come
 * back as a null result, except that lost connectivity on GET is rethrown as NoNetworkException.
 * Each request uses a fresh client, so no state is shared between calls.
 */
package it.zalledor.free2move.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

	/**
	 * Reads the whole stream line by line through a 16384-char buffer and rejoins the lines with
	 * \n, so every line ending becomes \n and a non-empty result always ends with one. An
	 * IOException stops reading and returns what was read so far, and the stream is closed in
	 * every case.
	 */
	private static String readStream(InputStream inputstream) {
		BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputstream), 16384);
		StringBuilder stringbuilder = new StringBuilder();
		String s = null;
		try {
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append((new StringBuilder()).append(s).append("\n").toString());
			}
		} catch(IOException e) {
		} finally {
			try {
				inputstream.close();
			} catch (IOException e) {
			}
		}

		return stringbuilder.toString();
	}
	
	@SuppressWarnings("unused")
	private static String httpGet(String url) {
		HttpClient client = new DefaultHttpClient();
		String result = null;
		HttpGet request = new HttpGet(url);
		// Returns null when the response has no entity or on a protocol or I/O error; unknown-host
		// and socket errors instead end the call with NoNetworkException.
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				result = readStream(instream);
				instream.close();
			}
		} catch (ClientProtocolException e) {
		} catch (UnknownHostException e) {
			// sneakyThrow lets the exception leave this method without being declared. The throw
			// keyword only satisfies the compiler, since sneakyThrow never returns.
			throw HttpHelper.<RuntimeException>sneakyThrow(new NoNetworkException());
		} catch (SocketException e) {
			throw HttpHelper.<RuntimeException>sneakyThrow(new NoNetworkException());
		} catch (IOException e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Invia una richiesta HTTP al servizio
	 * 
	 * @param url
	 *            : URL dell'endpoint
	 * @param params
	 *            : lista dei parametri GET della richiesta
	 * @param usePost
	 *            : true se dobbiamo usare METHOD POST, altrimenti usa GET con i
	 *            parametri
	 * @return stringa di risposta
	 */
	public static String send(String url, JSONObject params, boolean usePost) {

		String result = null;

		// The POST endpoint name is the URL with one trailing slash removed and Post appended, so
		// "svc/" and "svc" both become "svcPost".
		if (usePost) {

			// Costruisci il nome del servizio per i dati POST
			String url_ = url.endsWith("/")?url.substring(0, url.length() - 1)+"Post":url+"Post";

			// Invoca il servizio con POST
			result = doPost(url_, params);

		} else {

			StringBuilder sb = new StringBuilder();

			// Builds key=value& pairs in which only the values are URL-encoded as UTF-8 and the
			// keys go in as they are. A value that fails to read is skipped. For example, {a:1,
			// b:"x y"} gives "a=1&b=x+y&".
			for (Iterator<String> iterator = params.keys(); iterator.hasNext();) {
				String key = iterator.next();
				try {
					Object value = params.get(key);

					sb.append(String.format("%s=%s&", key,
							URLEncoder.encode(String.format("%s", value),
									"UTF-8")));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			url = String.format("%s?%s", url, sb.toString());

			// Removes the trailing & left by the loop.
			if (url.endsWith("&"))
				url = url.substring(0, url.length() - 1);

			result = httpGet(url);
		}

		return result;
	}

	/**
	 * Invoca un webservice (con il metodo POST) che restituisca un dato in
	 * formato json, convertendolo nel relativo oggetto
	 * 
	 * @param url
	 *            : indirizzo del servizio
	 * @param params
	 *            : parametri della richiesta
	 * @return oggetto JSON corrispondente alla risposta ricevuta
	 */
	public static JSONObject postJson(String url, JSONObject params) {

		JSONObject result = null;


		try {
			// Returns null if doPost returned null or if the body is not valid JSON.
			String response = doPost(url, params);
			if (response != null)
				result = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Posts the JSON text as the body with JSON Accept and Content-type headers and returns the
	 * body text. Any exception, including a network failure, gives null.
	 */
	private static String doPost(String url, JSONObject jsonObj) {

		String result = null;

		HttpClient client = new DefaultHttpClient();
		try {
			jsonObj.toString();
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(jsonObj.toString());
			post.setEntity(entity);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json");

			long startTime = System.currentTimeMillis();
			HttpResponse response = client.execute(post);
			new StringBuilder("HTTPResponse received in [").append(
					(System.currentTimeMillis() - startTime)).append("ms]");

			HttpEntity analyzeEntity = response.getEntity();
			if (analyzeEntity != null) {
				InputStream instream = analyzeEntity.getContent();
				result = readStream(instream);
				instream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	// Rilancia l'eccezione senza doverla dichiarare nella firma del metodo
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts the throw
		// without a checked declaration. Erasure makes the cast a no-op at run time, so the
		// original throwable propagates unchanged.
		throw (T) thrown;
	}
}
