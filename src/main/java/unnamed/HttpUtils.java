/*
 * Network helpers that report the active connection type, normalize URLs, extract hosts and fetch
 * text over HTTP. fetchString opens its connection through openConnectionFollowRedirects, which
 * applies the shared user agent and timeout to each hop and follows redirects itself.
 * installPlatformSslContext replaces the process-wide default SSLContext with one that hands trust
 * decisions to PlatformTrustManager, which wraps the system trust store's X509 manager.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class HttpUtils {

	/**
	 * Result codes of getConnectionType.
	 */
	public static int NETWORK_WIFI = 1;
	public static int NETWORK_MOBILE = 2;
	public static int NETWORK_NONE = 3;

	/**
	 * User agent sent with every request instead of the system one
	 */
	private static volatile String userAgent =
			"Mozilla/5.0 (compatible) AppleWebKit Chrome Safari";

	/** Таймаут соединения и чтения, мс **/
	private static volatile int timeout = 30000;

	/**
	 * @return Текущий тип соединения пользователя с интернетом
	 */
	public static int getConnectionType(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is not specified");
		}

		int result = NETWORK_NONE;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeConnection = manager != null ? manager.getActiveNetworkInfo() : null;
		// NETWORK_NONE stays when there is no manager or no active network, or when the active
		// network is not yet CONNECTED. Any connected type other than TYPE_WIFI, such as Ethernet,
		// is reported as NETWORK_MOBILE.
		if (activeConnection != null && activeConnection.getState() == NetworkInfo.State.CONNECTED)
			result = activeConnection.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;

		return result;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public static void useDefaultHostnameVerifier(HttpURLConnection connection) {
		// Only HTTPS connections carry a hostname verifier; plain HTTP ones are left untouched.
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setHostnameVerifier(
					HttpsURLConnection.getDefaultHostnameVerifier());
		}
	}

	/**
	 * Only 301, 302 and 303 count as redirects here; any other 3xx ends the redirect loop and is
	 * returned as the final response.
	 */
	private static boolean isRedirect(int httpStatus) {
		return (httpStatus == HttpURLConnection.HTTP_MOVED_TEMP
				|| httpStatus == HttpURLConnection.HTTP_MOVED_PERM
				|| httpStatus == HttpURLConnection.HTTP_SEE_OTHER);
	}

	/**
	 * Является ли данные строка ссылкой то ли нет
	 */
	public static boolean isUrl(String value) {
		// This is a loose check: the string must be non-blank, contain a dot or slash and have no
		// space, so "a.b" passes while "hello" and "a b.c" fail.
		return !StringUtils.isBlank(value)
				&& (value.contains(".") || value.contains("/"))
				&& !value.contains(" ");
	}

	/**
	 * Возвращает текущий настроенный таймаут сетевых операций
	 * @return Таймаут в милисекундах
	 */
	public static int getTimeout() {
		return timeout;
	}

	/** Добавляет протокол http, если его нет **/
	public static String normalizeUrl(String url) {
		if(url != null) {
			final String httpProtocol =
					url.length() >= 6
							? url.substring(0, 6)
							: null;
			final String lqProtocol = httpProtocol != null ? httpProtocol.toLowerCase() : null;

			if(lqProtocol == null
					|| !(lqProtocol.contains("http:") || lqProtocol.contains("https:"))) {
				if(lqProtocol != null) {
					int i = 0;
					for(; i < url.length(); i++) {
						char c = url.charAt(i);
						if(c != '/' && c != ':') {
							break;
						}
					}
					if(i != url.length()) {
						url = "http://" + url.substring(i);
					}
				} else {
					url = "http://" + url;
				}
			}
		}

		return url;
	}

	/** Возвращает host любого переданного адреса (включая относительные) **/
	public static String getHost(String url) {
		// The original string stays the result when the normalized form has no later slash, so
		// "example.com" comes back without a scheme.
		String result = url;
		if(!StringUtils.isBlank(url)) {
			url = normalizeUrl(url);
			int i = url.indexOf('/', 8);
			if(i > -1) {
				result = url.substring(0, i);
			}
		}

		return result;
	}

	public static void clearUserAgentProperty() {
		System.setProperty("http.agent", "");
	}

	/**
	 * Запрашивает данны по ссылке
	 * @param url Исходный урл
	 * @return Ответ в виде строки
	 */
	public static String fetchString(String url) throws IOException {
		if(!StringUtils.isBlank(url)) {
			HttpURLConnection connection = null;
			try {
				connection = openConnectionFollowRedirects(url);
				BufferedReader reader =
						new BufferedReader(
								new InputStreamReader(connection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				// readLine strips line terminators, so the lines of a multi-line body are joined
				// with no separator.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				url = builder.toString();
			} finally {
				if(connection != null) {
					// This disconnect runs even when reading throws, releasing the connection left
					// open by the redirect loop.
					connection.disconnect();
				}
			}
		}
		return url;
	}

	/**
	 * Устанавливает SSL-контекст по умолчанию, проверяющий сертификаты системным хранилищем
	 */
	public static void installPlatformSslContext() {
		try {
			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLS");

			// No key managers are given, so no client certificate is offered. Any failure is only
			// logged and leaves the previous default context in place.
			sslContext.init(new KeyManager[0], new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
			SSLContext.setDefault(sslContext);

		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Получает конечное соединение с редиректами
	 * @param url Исходный урл
	 * @return Конечное соединение
	 */
	public static HttpURLConnection openConnectionFollowRedirects(String url) throws IOException {
		int status;
		// This set holds URLs already requested; a redirect back to one of them, or a blank
		// Location, aborts with RuntimeException instead of looping forever.
		final Set<String> visited = new HashSet<>();
		HttpURLConnection connection = null;
		do {
			visited.add(url);
			if(connection != null) {
				// The previous hop's connection is released before the next one opens, so only the
				// returned connection stays open, and the caller must disconnect it.
				connection.disconnect();
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			HttpUtils.useDefaultHostnameVerifier(connection);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setRequestProperty("User-agent", HttpUtils.getUserAgent());
			connection.setRequestProperty("content-charset", "UTF-8");
			connection.setConnectTimeout(HttpUtils.getTimeout());
			connection.setReadTimeout(HttpUtils.getTimeout());
			connection.setUseCaches(false);
			// Automatic redirects are turned off so that every hop passes through this loop and
			// its visited check.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("accept", "*/*");
			connection.connect();
			status = connection.getResponseCode();
			if(isRedirect(status)) {
				url = connection.getHeaderField("Location");
				if(StringUtils.isBlank(url) || visited.contains(url)) {
					throw new RuntimeException("Redirect linking unresolvable");
				}
			}
		} while (isRedirect(status));
		return connection;
	}

	/**
	 * Hands both trust checks to the first X509TrustManager of the platform's default
	 * TrustManagerFactory.
	 */
	static class PlatformTrustManager implements X509TrustManager {
		private final X509TrustManager platform;

		private PlatformTrustManager() {
			X509TrustManager found = null;
			try {
				TrustManagerFactory factory =
						TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager each : factory.getTrustManagers()) {
					if (each instanceof X509TrustManager) {
						found = (X509TrustManager) each;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				Logger.error(e);
			}
			// This stays null if the factory fails or yields no X509 manager; both checks then
			// throw CertificateException, and getAcceptedIssuers returns an empty array.
			platform = found;
		}

		private X509TrustManager platform() throws CertificateException {
			if (platform == null) {
				throw new CertificateException("No X509TrustManager available");
			}
			return platform;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform().checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platform().checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
		}
	}
}
