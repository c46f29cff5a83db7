// Stand-in for httpclientandroidlib's HttpClientBuilder: builds an org.apache.http client.
package ch.boye.httpclientandroidlib.impl.client;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.config.SocketConfig;

public class HttpClientBuilder {

	private final org.apache.http.impl.client.HttpClientBuilder b = org.apache.http.impl.client.HttpClientBuilder.create();

	public static HttpClientBuilder create() {
		return new HttpClientBuilder();
	}

	public HttpClientBuilder setDefaultRequestConfig(RequestConfig config) {
		b.setDefaultRequestConfig(config.config);
		return this;
	}

	public HttpClientBuilder setDefaultSocketConfig(SocketConfig config) {
		b.setDefaultSocketConfig(config.config);
		return this;
	}

	public HttpClient build() {
		final CloseableHttpClient client = b.build();
		return new HttpClient() {
			@Override
			public HttpResponse execute(HttpUriRequest request) throws IOException {
				return new HttpResponse(client.execute(request));
			}
		};
	}
}
