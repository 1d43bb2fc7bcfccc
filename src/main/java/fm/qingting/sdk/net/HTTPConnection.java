/*
 * Sends HTTP requests through the Apache HttpClient and returns the response body as a string.
 * Callers pick the request kind in getData: a URL-encoded form POST, a GET with a query string, or
 * a multipart body built by hand. Each of these builds its request and passes it to connect.
 * connect adds the common headers, reuses cookies per host from a static map shared by every
 * instance, runs the request with 60-second timeouts, unpacks gzip and decodes the bytes with the
 * instance charset. The status line and headers of the last call are kept on the instance for
 * reading after getData returns.
 */
package fm.qingting.sdk.net;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class HTTPConnection {
	private static final String Tag = "HTTPConnection";
	/**
	 * When true, connect logs each request URI before sending it.
	 */
	private static boolean DEBUG = false;
	
	private static String If_Modified_Since = "If-Modified-Since";
	private static String Last_Modified = "Last-Modified";

	/**
	 * Used both in the multipart Content-Type and in every part delimiter. It is public and
	 * mutable, so changing it affects all later uploads.
	 */
	public static String BOUNDARY = "--------------et567zaspoq3234nkv12hgasdf";

	/**
	 * getData maps its type string onto these names without regard to case; BOUNDARY selects the
	 * multipart upload.
	 */
	enum METHOD {
		POST, GET, BOUNDARY
	}

	public static void setDebugMode(boolean b) {
		DEBUG = b;
	}

	public static final String UseTimeStampCache = "use_time_stamp_cache";
	/**
	 * Keyed by host name and shared by all instances. connect reads an entry before executing a
	 * request and replaces it after each response.
	 */
	private static Map<String, CookieStore> COOKIE_STORE = new HashMap<String, CookieStore>();
	private boolean useTimeStampCache = false;
	/**
	 * Decodes response bodies. getData overwrites it only with a non-null argument, so a charset
	 * passed once stays in force for later calls on the same instance.
	 */
	private String charset = "utf-8";
	/**
	 * This and mHeaders are cleared at the start of each connect and filled only when a response
	 * arrives, so both are null after a failed call.
	 */
	private StatusLine mStatusLine = null;
	private Header[] mHeaders = null;
	/**
	 * Sent as the Authorization header on every request while it is non-empty.
	 */
	private static String mToken = null;
	/**
	 * Only stored and returned by the two accessors below; connect does not read it.
	 */
	private static boolean isViaWoProxy = false;
	public static void setToken(String token){
		mToken = token;
	}
	public void enableTimeStampCache() {
		useTimeStampCache = true;
	}
	public static boolean getIsViaWoProxy(){
		return isViaWoProxy;
	}
	public static void setIsViaWoProxy(boolean b){
		isViaWoProxy = b;
	}

	/**
	 * Substitutes each "{key}" in apiPath with String.valueOf of its value, unencoded. For
	 * example, "/channels/{id}/programs" with {id: 42} becomes serverAddr +
	 * "/channels/42/programs". Keys missing from the path are ignored, and a null serverAddr or
	 * apiPath gives null.
	 */
	public static String getUrl(String serverAddr, String apiPath,
			Map<String, Object> params) {
		String url = null;
		if (serverAddr != null && apiPath != null) {
			if (params != null) {
				// replace "{key}" placeholders in the path with the parameter values
				Iterator<Map.Entry<String, Object>> iter = params.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					key = "{" + key + "}";
					if (apiPath.contains(key)) {
						apiPath = apiPath.replace(key,
								String.valueOf(entry.getValue()));
					}
				}
			}
			url = serverAddr + apiPath;
		}
		return url;
	}

	public String getData(String url) {
		return getData(url, null, "get", null);
	}

	public String getData(String url, Map<String, Object> param) {
		return getData(url, param, "post", null);
	}

	public String getData(String url, Map<String, Object> param, String type) {
		return getData(url, param, type, null);
	}
	
	public String getData(String url, Map<String, Object> param, String type,
			String charset) {
		return getData(url, param, type, charset, null);
	}

	/**
	 * getType returns null for a null or unknown type, and that falls back to POST; "Get" selects
	 * GET. The headers are forwarded only through the three named cases.
	 */
	public String getData(String url, Map<String, Object> param, String type,
			String charset, Map<String, String> headers) {
		if (charset != null) {
			this.charset = charset;
		}
		METHOD t = this.getType(METHOD.class, type);
		if (t == null) {
			t = METHOD.POST;
		}
		String result = "";
		switch (t) {
		case POST:
			result = post(url, param, headers);
			break;
		case GET:
			result = get(url, param, headers);
			break;
		case BOUNDARY:
			result = boundary(url, param, headers);
			break;
		default:
			if (param == null) {
				result = get(url, param);
			} else {
				result = post(url, param);
			}
			break;
		}
		return result;

	}

	private String post(String url, Map<String, Object> param) {
		return post(url, param, null);
	}

	@SuppressWarnings("unchecked")
	private String post(String url, Map<String, Object> param,
			Map<String, String> headers) {
		String result = "";
		try {
			HttpPost httppost = new HttpPost(url);
			List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
			List<BasicNameValuePair> sendData = new ArrayList<BasicNameValuePair>();
			if (param != null) {
				if(param.containsKey("postdata")){
					Map<String, Object> sendata = (Map<String, Object>) param.get("postdata");
					if(sendata!=null){
						for (Map.Entry<String, Object> entry: sendata.entrySet()) {
							postData.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
						}
					}
				}else{
					for (Map.Entry<String, Object> entry: param.entrySet()) {
						postData.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
					}
				}	
			}
			UrlEncodedFormEntity entiry = null;
			try {
				// The form body is always UTF-8, whatever the charset field holds; that field only
				// affects decoding of the response.
				entiry = new UrlEncodedFormEntity(postData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (headers != null) {
				for (Iterator<String> it = headers.keySet().iterator(); it
						.hasNext();) {
					String key = it.next();
					String value = headers.get(key);
					httppost.setHeader(key, value);
				}
			}
			
			httppost.setEntity(entiry);
			
			try {
				// connect can also return null, "timeout" or "UnknownHost", and these are passed
				// straight back to the caller.
				result = connect(httppost);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {

		}
		return result;
	}

	private String get(String url, Map<String, Object> param) {
		return get(url, param, null);
	}

	private String get(String url, Map<String, Object> param,Map<String, String> headers) {
		String formatedParam = this.buildParamString(param);
		String result = "";
		try {

			if (!formatedParam.equalsIgnoreCase("")) {
				if (url.indexOf("?") >= 0) {
					url = url + "&" + formatedParam;
				} else {
					url += "?" + formatedParam;
				}
			}
			HttpGet httpGet = new HttpGet(url);
			
			if (headers != null) {
				for (Iterator<String> it = headers.keySet().iterator(); it
						.hasNext();) {
					String key = it.next();
					if (key.equalsIgnoreCase(HTTPConnection.If_Modified_Since)) {
					}
					String value = headers.get(key);
					httpGet.setHeader(key, value);
				}
			}
			result = connect(httpGet);
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	private static String getUrlExceptHost(URI uri) {
		String tmp = uri.getPath();
		if (uri.getQuery() != null && uri.getQuery().length() > 0) {
			tmp += "?" + uri.getQuery();
		}
		if (uri.getFragment() != null && uri.getFragment().length() > 0) {
			tmp += "#" + uri.getFragment();
		}
		return tmp;
	}

	private String boundary(String url, Map<String, Object> param) {
		return boundary(url, param, null);
	}

	/**
	 * Builds the whole multipart body in memory. Each part starts with CRLF--BOUNDARY CRLF, String
	 * values become plain form-data parts named by their key, byte[] values become file parts, and
	 * other value types are skipped. Text is converted with the platform default charset.
	 */
	private String boundary(String url, Map<String, Object> param,
			Map<String, String> headers) {
		HttpPost httppost = new HttpPost(url);
		BasicHttpEntity httpEntity = new BasicHttpEntity();
		httpEntity.setContentType("multipart/form-data;boundary=" + BOUNDARY);
		ByteArrayBuffer ba = new ByteArrayBuffer(0);
		String split = "\r\n--" + BOUNDARY + "\r\n";
		byte[] splitData = split.getBytes();

		String end = "\r\n--" + BOUNDARY + "--\r\n";
		byte[] endData = end.getBytes();

		String value;
		byte[] data;
		String key;
		if (param != null) {
			Iterator<Map.Entry<String, Object>> iter = param.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				Object objValue = entry.getValue();
				key = entry.getKey();
				if (objValue instanceof String) {
					ba.append(splitData, 0, splitData.length);
					value = "Content-Disposition: form-data;name=\"" + key
							+ "\"\r\n\r\n" + objValue;
					data = value.getBytes();
					ba.append(data, 0, data.length);
				} else if (objValue instanceof byte[]) {
					ba.append(splitData, 0, splitData.length);
					String fileName = "abc.jpg";
					// The map key is replaced, so every byte[] entry is sent under the same field
					// name and fixed filename.
					key = "upfile";
					value = "Content-Disposition:form-data;name=\"" + key
							+ "\"; filename=\"" + fileName
							+ "\"\r\nContent-Type:application/octet-stream"
							+ "\r\nContent-Transfer-Encoding:binary\r\n\r\n";
					data = value.getBytes();
					byte[] temp = (byte[]) objValue;
					ba.append(data, 0, data.length);
					ba.append(temp, 0, temp.length);
				}
			}
		}
		// The closing delimiter is always written, so a null param still yields a body made of
		// just that delimiter.
		ba.append(endData, 0, endData.length);
		httpEntity.setContent(new ByteArrayInputStream(ba.toByteArray()));
		if (headers != null) {
			for (Iterator<String> it = headers.keySet().iterator(); it
					.hasNext();) {
				String keyhead = it.next();
				String valuehead = headers.get(keyhead);
				httppost.setHeader(keyhead, valuehead);
			}
		}
		httppost.setEntity(httpEntity);
		String result = "";
		try {
			result = connect(httppost);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only String values are included, each URL-encoded as UTF-8 while the keys are left as they
	 * are. Pairs follow the map's iteration order, and the result is "" when nothing qualifies.
	 */
	private String buildParamString(Map<String, Object> param) {
		String formatedParam = "";
		if (param != null) {
			Iterator<Map.Entry<String, Object>> iter = param.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				Object objValue = entry.getValue();
				if (objValue instanceof String) {
					if (!formatedParam.equalsIgnoreCase("")) {
						formatedParam += "&";
					}
					String value = (String) objValue;
					try {
						value = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {

						e.printStackTrace();
					}
					formatedParam += entry.getKey() + "=" + value;
				}
			}
		}
		return formatedParam;
	}

	public Header[] getmHeaders() {
		return mHeaders;
	}

	@SuppressWarnings("deprecation")
	private String connect(HttpUriRequest request) throws IOException {
		mStatusLine = null;
		mHeaders = null;
		if (DEBUG) {
			Log.e(Tag, request.getURI().toString());
		}
		request.setHeader(
						"User-Agent",
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:22.0) QingTingFM-Android");
		if (mToken != null && !mToken.equalsIgnoreCase("")) {
			request.setHeader("Authorization", mToken);
		}
		// Because gzip is offered here, the body reading below must unwrap gzip responses.
		request.addHeader("Accept-Encoding", "gzip, deflate");

		// Only the host name keys the cookie map, so all paths and ports on one host share a
		// cookie store.
		String path = request.getURI().getHost();
		
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		CookieStore storedCookies = getCookie(path);
		if (storedCookies != null) {
			httpClient.setCookieStore(storedCookies);
		}

		HttpResponse response = null;
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// The exception class is matched by name. A connect timeout returns "timeout" and an
			// unknown host returns "UnknownHost", both of which look like bodies to callers; any
			// other failure leaves response null and returns null.
			if(e.getClass().toString().indexOf("ConnectTimeoutException") != -1){
				httpClient.getConnectionManager().shutdown();
				return "timeout"; 
			}else if(e.getClass().toString().indexOf("UnknownHostException") != -1){
				httpClient.getConnectionManager().shutdown();
				return "UnknownHost";
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (response == null) {
			httpClient.getConnectionManager().shutdown();
			return null;
		}

		mStatusLine = response.getStatusLine();
		mHeaders = response.getAllHeaders();

		if (request.getMethod().equalsIgnoreCase("get")
				&& useTimeStampCache) {
			Header h_last_modified = response
					.getFirstHeader(Last_Modified);
			Header h_date = response.getFirstHeader("Date");
			Header h = null;
			if (h_date != null) {
				h = h_date;
			} else {
				h = h_last_modified;
			}

			if (h != null) {
				if (mStatusLine.getStatusCode() != HttpStatus.SC_NOT_MODIFIED
						&& mStatusLine.getStatusCode() >= HttpStatus.SC_OK) {
					mStatusLine.getStatusCode();
				}
			}
		}

		// Saved before the body is read, so cookies set by the server are reused on the next
		// request to the same host even when the entity turns out empty.
		setCookie(path, httpClient.getCookieStore());

		HttpEntity httpEntity = response.getEntity();
		InputStream httpIs = null;
		if (httpEntity == null) {
			httpClient.getConnectionManager().shutdown();
			return "";
		}
		try {
			httpIs = httpEntity.getContent();
			Header contentEncoding = response
					.getFirstHeader("Content-Encoding");
			// Only a Content-Encoding of exactly "gzip", in any case, is unwrapped.
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				httpIs = new GZIPInputStream(httpIs);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len = -1;
			// Reads the whole body into memory in 1024-byte chunks before decoding.
			while ((len = httpIs.read(b, 0, b.length)) != -1) {
				baos.write(b, 0, len);
			}
			byte[] buffer = baos.toByteArray();
			// An empty charset passed to getData makes decoding use the platform default.
			if (charset != null && !charset.equalsIgnoreCase("")) {
				return new String(buffer, charset);
			} else {
				return new String(buffer);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();

			return "";
		} catch (OutOfMemoryError e) {

			System.gc();
			return "";
		} finally {
			try {
				if (httpIs != null) {
					httpIs.close();
				}
				httpEntity.consumeContent();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return "";

	}

	/**
	 * Upper-cases the string and looks it up by constant name: "boundary" gives BOUNDARY and "put"
	 * gives null, as does a null string.
	 */
	protected <T extends Enum<T>> T getType(Class<T> c, String string) {
		if (string == null) {
			return null;
		}
		T t = null;
		try {
			t = Enum.valueOf(c, string.toUpperCase());
		} catch (IllegalArgumentException e) {

		}
		return t;
	}

	private static CookieStore getCookie(String path) {
		return COOKIE_STORE.get(path);
	}

	private static void setCookie(String path, CookieStore cs) {
		COOKIE_STORE.put(path, cs);
	}

	/**
	 * Holds the status of the last response, or null if the last call got none.
	 */
	public StatusLine getmStatusLine() {
		return mStatusLine;
	}
}
